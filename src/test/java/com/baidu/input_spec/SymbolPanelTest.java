/*
 * Checks the symbol panel from end to end. The 符 key on the main keyboard opens the panel in the
 * candidate view, a tap on the grid's top-left cell commits the engine's first symbol and closes
 * the panel, and the 返回 key closes it again once reopened. touch and key are shared helpers that
 * SettingsTest uses for the candidate view as well.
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
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolPanelTest {
    /**
     * Sends a down and an up 50 ms apart at one point to any view, then runs the main looper so
     * that the work the tap posts is done before the caller checks it.
     */
    static void touch(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the rect of the first key with that label and skips null slots. A label that matches
     * no key fails the test, with the label as the message.
     */
    static Rect key(KeyMap map, String label) {
        for (KeyInfo2 key : map.keys) {
            if (key != null && label.equals(key.label)) {
                return key.rect;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void theSymbolKeyOpensThePanelWhoseCellsCommitTheirSymbol() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        Rect symbols = key(ime.mainView.currentMap, "符");
        touch(ime.mainView, symbols.centerX(), symbols.centerY());
        assertTrue(ime.candidateView.isShowing());

        // The grid's first cell holds the engine's first symbol; its tab is not locked, so the
        // pick closes the panel. Opened again, the back key closes it.
        CoreString first = new CoreString();
        ImeState.engine.PlGetStr(first, 0, 0);
        KeyMap panel = ime.candidateView.getCurrentKeyMap();
        Rect grid = panel.keys[1].rect;
        int[] rowsColumns = panel.keymapConfig.gridSize;
        // keys[1] spans the whole grid. Its width divided by the column count and its height
        // divided by the row count, both halved, give the centre of the top-left cell; for
        // example, 300 px over 6 columns gives left + 25.
        touch(ime.candidateView, grid.left + grid.width() / rowsColumns[1] / 2, grid.top + grid.height() / rowsColumns[0] / 2);
        assertEquals(first.value, field.getText().toString());
        assertFalse(ime.candidateView.isShowing());
        touch(ime.mainView, symbols.centerX(), symbols.centerY());
        assertTrue(ime.candidateView.isShowing());
        // The keymap captured before the first pick is used again, so the back key is looked up in
        // the same map once the panel reopens.
        Rect back = key(panel, "返回");
        touch(ime.candidateView, back.centerX(), back.centerY());
        assertFalse(ime.candidateView.isShowing());
    }
}
