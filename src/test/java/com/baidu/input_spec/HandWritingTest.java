/*
 * Exercises the handwriting keyboard chosen in the setup guide. start() clears
 * ImeState.handWriting, builds the service, and picks handwriting plus a half- or full-screen
 * layout in the guide. It then starts input and draws a frame. Touches are sent as synthetic
 * MotionEvents: tap() turns screen coordinates into the writing area's or the keyboard's own.
 * type() and pick() find a key or a candidate and tap its centre. write() drags each stroke in ten
 * moves, then lets a second pass so recognition can finish.
 */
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
import android.widget.EditText;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.pub.ImeState;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandWritingTest {
    private ImeService ime;
    private EditText field;

    /** Chooses handwriting, half- or full-screen, in the setup guide, then starts input on a text field. */
    private void start(int layout) {
        ImeState.handWriting = null; // made with its data files in this test's app folder, as in a new process
        ime = Robolectric.buildService(ImeService.class).create().get();
        ImeGuiderActivity guide = Robolectric.buildActivity(ImeGuiderActivity.class).setup().get();
        guide.findViewById(R.id.button_hdwrite).performClick();
        guide.findViewById(layout).performClick();
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        frame();
    }

    /** The keyboard draws a frame (which shows the writing area) and its popups settle. */
    private void frame() {
        StartHost.draw(ime.mainView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void backToPinyin() {
        // Writes 33 to int preference 158 after each test, whatever the test left there.
        ImeState.prefs.setInt(158, 33);
    }

    /** A touch at a point of the screen, on the writing area where it covers the keyboard. */
    private void tap(int x, int y) {
        // The writing area gets the touch while attached. Only its right and bottom edges are
        // checked, so a point beyond them goes to the keyboard view. For example, with the area at
        // y 300 and 400 high, y 900 gives 600 ≥ 400, so the main view takes it.
        View view = ime.mainView.handView.isAttachedToWindow() ? ime.mainView.handView : ime.mainView;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (x - at[0] >= view.getWidth() || y - at[1] >= view.getHeight()) {
            view = ime.mainView;
            view.getLocationOnScreen(at);
        }
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one down time, and UP is stamped 50 ms later, so the pair is a short
        // tap. The idle after them runs whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key with the label. */
    private void type(String label) {
        int[] keyboard = new int[2];
        ime.mainView.getLocationOnScreen(keyboard);
        // Null slots in the key list are skipped. A key's rect is treated as relative to the
        // keyboard view, so the view's screen position is added before tap() subtracts the
        // target's.
        for (KeyInfo2 key : ime.mainView.currentMap.keys) {
            if (key != null && label.equals(key.label)) {
                tap(keyboard[0] + key.rect.centerX(), keyboard[1] + key.rect.centerY());
                // Drawing after each key shows the swapped map and writing area before the next
                // assertion reads them.
                frame();

                return;
            }
        }
        // An unknown label fails the test with the label as the message.
        throw new AssertionError(label);
    }

    /** Taps the candidate on the bar. */
    private void pick(String candidate) {
        CandidateBar bar = ime.candidateBarView.renderer;
        // Drawn first so the bar's bounds are laid out for the candidates it shows now.
        StartHost.draw(ime.mainView);
        // layoutBounds holds five ints per candidate. Candidate i's x centre is the mean of
        // entries 5i and 5i+1 plus the strip's left; for i = 2 that reads bounds[10] and
        // bounds[11].
        int[] bounds = ReflectionHelpers.getField(bar, "layoutBounds");
        Rect strip = ReflectionHelpers.getField(bar, "candRect");
        int[] keyboard = new int[2];
        ime.mainView.getLocationOnScreen(keyboard);
        for (int i = 0; i < bar.candCount; i++) {
            if (candidate.equals(bar.candidates[i].value)) {
                tap(keyboard[0] + strip.left + (bounds[5 * i] + bounds[5 * i + 1]) / 2, keyboard[1] + strip.centerY());
                return;
            }
        }
        throw new AssertionError(candidate + " not on the bar");
    }

    /** Draws the strokes on the writing area, each from (x0, y0) to (x1, y1), then waits out the pause. */
    private void write(int... lines) {
        View pad = ime.mainView.handView;
        long t = SystemClock.uptimeMillis();
        // Every four ints form one stroke, and each move is 1 ms after the last. Integer division
        // places the points; for (20,100)→(220,100), step 5 lands at (120,100).
        for (int i = 0; i < lines.length; i += 4) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lines[i], lines[i + 1], 0));
            for (int step = 1; step <= 10; step++) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE,
                        lines[i] + (lines[i + 2] - lines[i]) * step / 10, lines[i + 1] + (lines[i + 3] - lines[i + 1]) * step / 10, 0));
            }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, lines[i + 2], lines[i + 3], 0));
        }
        // One second on the looper's clock passes the recognition pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theGuidesChoiceOpensAHandwritingKeyboardWhoseKeysSwapAndLeaveIt() {
        start(R.id.button_halfor9);
        // The map type goes 12 → 13 → 6 → 13 → 12 as 全屏, 英, 中 and 半屏 are tapped. The writing area
        // is detached only while type 6 is showing.
        assertEquals(12, ime.mainView.currentMap.type);
        type("全屏");
        assertEquals(13, ime.mainView.currentMap.type);
        type("英");
        assertEquals(6, ime.mainView.currentMap.type);
        assertFalse(ime.mainView.handView.isAttachedToWindow());
        type("中");
        assertEquals(13, ime.mainView.currentMap.type);
        assertTrue(ime.mainView.handView.isAttachedToWindow());
        type("半屏");
        assertEquals(12, ime.mainView.currentMap.type);
    }

    @Test
    public void strokesWrittenGiveCharactersOnTheBarAndATapCommitsOne() {
        start(R.id.button_fullor26);
        CandidateBar bar = ime.candidateBarView.renderer;

        // 十: across, then down, from above the keyboard into its pad
        write(20, 100, 220, 100, 120, 20, 120, 200);
        assertEquals("十", bar.candidates[0].value);
        pick("十");
        assertEquals("十", field.getText().toString());
        // 人 and 八 are written alike
        write(120, 80, 40, 240, 120, 160, 200, 240);
        pick("八");
        assertEquals("十八", field.getText().toString());

        int[] pad = new int[2];
        ime.mainView.handView.getLocationOnScreen(pad);
        // A plain tap on the writing area, a second after the picks, empties the bar and adds
        // nothing to the field.
        tap(pad[0] + 100, pad[1] + 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, bar.candCount);
        assertEquals("十八", field.getText().toString());
    }

    @Test
    public void withAdaptiveRecognitionThePickedCharacterComesFirstNextTime() {
        // Written to the default preference file before start(), so the value is in place when the
        // service and guide are built.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.baidu.input_spec_preferences", 0).edit()
                .putBoolean("zishiying", true).commit();
        start(R.id.button_halfor9);
        CandidateBar bar = ime.candidateBarView.renderer;
        write(120, 20, 40, 180, 120, 100, 200, 180);
        assertEquals("人", bar.candidates[0].value);
        pick("八");
        // The same strokes as before; after 八 was picked once, it must now come first.
        write(120, 20, 40, 180, 120, 100, 200, 180);
        assertEquals("八", bar.candidates[0].value);
    }

    @Test
    public void aCharacterWrittenAfterAResultBeginsAnewAndTheResultGoesToTheField() {
        start(R.id.button_halfor9);
        // 二, then 人: written as one character they would be 天
        write(40, 60, 200, 60, 40, 140, 200, 140);
        // After the pause, 二 is already in the field, so the following strokes start a new
        // character.
        assertEquals("二", field.getText().toString());
        write(120, 20, 40, 180, 120, 100, 200, 180);
        assertEquals("人", ime.candidateBarView.renderer.candidates[0].value);
        assertEquals("二人", field.getText().toString());
    }
}
