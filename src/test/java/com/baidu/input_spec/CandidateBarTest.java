package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.cand.CandidateBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The candidate bar of the started keyboard: its slide and its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandidateBarTest {
    private ImeService ime;

    private static void send(View view, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String... labels) {
        for (String label : labels) {
            for (KeyInfo2 key : ime.mainView.currentMap.keys) {
                if (key != null && label.equals(key.label)) {
                    send(ime.mainView, MotionEvent.ACTION_DOWN, key.rect.centerX(), key.rect.centerY());
                    send(ime.mainView, MotionEvent.ACTION_UP, key.rect.centerX(), key.rect.centerY());
                }
            }
        }
    }

    /** Starts the keyboard on a text field and types pinyin, so that the bar shows words and buttons. */
    private CandidateBar compose() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        type("n", "i");
        StartHost.draw(ime.mainView);
        return ime.inputView.renderer;
    }

    @Test
    public void aSidewaysDragOfTheStripSlidesToTheNextPage() throws Exception {
        CandidateBar bar = compose();
        List<String> firstPage = new ArrayList<String>();
        for (int i = 0; i < bar.candCount; i++) {
            firstPage.add(bar.candidates[i].value);
        }
        Rect strip = ReflectionHelpers.getField(bar, "candRect");
        int y = strip.centerY();
        send(ime.mainView, MotionEvent.ACTION_DOWN, strip.right - 4, y);
        for (int x = strip.right - 24; x > strip.left; x -= 20) {
            send(ime.mainView, MotionEvent.ACTION_MOVE, x, y);
        }
        send(ime.mainView, MotionEvent.ACTION_UP, strip.left + 1, y);
        // The keyboard view draws the slide frame by frame until it ends.
        for (int i = 0; i < 100 && (ime.imeConfig.flags & 2) != 0; i++) {
            StartHost.draw(ime.mainView);
            Thread.sleep(10);
        }
        assertEquals(0, ime.imeConfig.flags & 2);
        assertTrue(bar.candCount > 0);
        assertFalse(firstPage.contains(bar.candidates[0].value));
    }
}
