/*
 * Drives the keyboard service under Robolectric with native graphics. compose starts input on a
 * text field and types pinyin so the candidate bar holds words and buttons. Taps on the bar, its
 * strip and its popups are then sent as touch events to the views, and each test checks the
 * field's text, a setting or the bar's state. Private fields of the bar and of the popup handler
 * are read by reflection to find where to tap. The static helpers are also used by other tests of
 * the package.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.ImeState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The candidate bar of the started keyboard: its slide and its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandidateBarTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    /**
     * Set by the private compose(); the private helpers and the tests read them.
     */
    private ImeService ime;
    private EditText field;

    /**
     * Builds a one-pointer event whose down time equals its event time and dispatches it. It then
     * idles the main looper so that posted work, such as redraws, dialogs or popups, runs before
     * the next step.
     */
    private static void send(View view, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each label is pressed as a down and an up at the centre of every key of the current map
     * carrying it; null keys are passed over, and a label with no key types nothing.
     */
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
    static EditText compose(ImeService ime) {
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "n", "i");
        StartHost.draw(ime.mainView);
        // The first frame opens and, 31 ms on, closes the keyboard's own popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return field;
    }

    private CandidateBar compose() {
        // A new service for each test, whose field and service the other private helpers use.
        ime = Robolectric.buildService(ImeService.class).create().get();
        field = compose(ime);
        return ime.candidateBarView.renderer;
    }

    /** Taps the bar's button of that function key. */
    static void tapButton(ImeService ime, int fn) {
        CandidateBar bar = ime.candidateBarView.renderer;
        // regionRects holds one rectangle per bar region. Index 0 is skipped, so buttons are
        // looked up from region 1 on, paired with layout.getButton(i).
        Rect[] regions = ReflectionHelpers.getField(bar, "regionRects");
        for (int i = 1; i < regions.length; i++) {
            // A button's key is 983040 plus the function number: function 31, the logo menu, is
            // key 983071.
            if (bar.candidateState.layout.getButton(i).key == 983040 + fn) {
                tap(ime.mainView, regions[i].centerX(), regions[i].centerY());
                return;
            }
        }
        // With no button of that function on the bar, the test fails with the function number as
        // message.
        throw new AssertionError(fn);
    }

    private static void tap(View view, int x, int y) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        send(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The popup window spans the screen; drawing it lays out what it shows. */
    private static KeymapPopupView drawPopup() {
        KeymapPopupView popup = ImeState.keymapPopup;
        assertTrue(popup.isShowing());
        // Drawn on a bitmap of the full display, so the handler works out its cells before a tap
        // is placed.
        popup.draw(new Canvas(Bitmap.createBitmap(ImeState.displayWidth, ImeState.displayHeight, Bitmap.Config.ARGB_8888)));
        return popup;
    }

    /** Opens the logo menu from its bar button and taps its item (on the first page, cell = item). */
    static KeymapPopupView tapLogoMenuItem(ImeService ime, int item) {
        tapButton(ime, 31);
        KeymapPopupView popup = drawPopup();
        assertEquals(2, popup.getType());
        Rect bounds = ReflectionHelpers.getField(popup.handler, "bounds");
        Rect cell = ((Rect[]) ReflectionHelpers.getField(popup.handler, "cellRects"))[item];
        // Cell rects are relative to the handler's padded area, so the tap adds bounds and
        // padding: bounds.left 0, paddingLeft 12 and a cell centre of 50 tap at x 62.
        int left = bounds.left + (int) ReflectionHelpers.getField(popup.handler, "paddingLeft");
        int top = bounds.top + (int) ReflectionHelpers.getField(popup.handler, "paddingTop");
        tap(popup, left + cell.centerX(), top + cell.centerY());
        return popup;
    }

    @Test
    public void theLogoMenusKeySoundItemSetsTheVolumeOfTheKeys() {
        compose();
        tapLogoMenuItem(ime, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.candsize_seekbar)).setProgress(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ImeSettings.keyWavVolume);
    }

    @Test
    public void aWordSizeSetFromTheLogoMenuStaysAfterItsSettingsItemOpensTheLauncher() {
        CandidateBar bar = compose();
        // The size the bar was composed with, compared at the end.
        short size = ReflectionHelpers.getField(bar, "textSize");
        tapLogoMenuItem(ime, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.candsize_seekbar)).setProgress(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 设置 opens the launcher, then input starts on a field again
        StartHost.enableAsDefault();
        tapLogoMenuItem(ime, 5);
        // The intent that the settings item started is built into the main screen and set up
        // before input starts again.
        Robolectric.buildActivity(ImeMainConfigActivity.class, shadowOf(ime.getApplication()).getNextStartedActivity()).setup();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // The size chosen with progress 3 must be above the first one and survive the main screen
        // and the new input start.
        assertTrue((short) ReflectionHelpers.getField(bar, "textSize") > size);
    }

    @Test
    public void theWordSizeDialogOpensAgainOnTheSizeSavedWithTheSkinsSize() {
        compose();
        tapLogoMenuItem(ime, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.candsize_seekbar)).setProgress(2);
        // default_size is clicked after progress 2 is set; on reopening, the seek bar must still
        // show 2.
        dialog.findViewById(R.id.default_size).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tapLogoMenuItem(ime, 1);
        assertEquals(2, ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.candsize_seekbar)).getProgress());
    }

    @Test
    public void theLogoMenusHeightItemOpensThePanelWhoseDragResizesTheKeyboard() {
        compose();
        KeymapPopupView popup = tapLogoMenuItem(ime, 3);
        StartHost.draw(ime.mainView); // with the bar closed first, the keyboard's next frame shows the panel
        drawPopup();
        assertEquals(7, popup.getType());

        // The line at the keyboard's top is dragged up to the highest preset.
        int height = ImeState.keymapHeight;
        // lineY is two pixels above the keyboard's top in display coordinates: a display of 1920
        // and a keyboard of 600 give 1318.
        int lineY = ImeState.displayHeight - height - 2;
        send(popup, MotionEvent.ACTION_DOWN, 100, lineY);
        // A move of a whole keyboard height goes past the highest preset, which the asserts expect
        // as 8 in the orientation's setting (30 portrait, 31 landscape) and in SOFTH.
        send(popup, MotionEvent.ACTION_MOVE, 100, lineY - height);
        send(popup, MotionEvent.ACTION_UP, 100, lineY - height);
        assertEquals(8, ImeState.prefs.getInt(ImeState.isPortrait ? 30 : 31));
        assertEquals(8, ime.getSharedPreferences(ime.getPackageName() + "_preferences", 0).getInt("SOFTH", 0));
        assertTrue(ImeState.keymapHeight > height);
        // The current key map must already be laid out at the new height.
        assertEquals(ImeState.keymapHeight, ime.mainView.currentMap.keymapConfig.keyboardRect.height());
    }

    @Test
    public void theEmojiButtonOpensThePopupWhoseTapCommitsTheEmoji() {
        // The button shows while no pinyin is composed: here after a word is typed.
        compose();
        // Space commits the first word, which ends the pinyin so that the emoji button (function
        // 73) shows.
        type("空格");
        StartHost.draw(ime.mainView);
        tapButton(ime, 73);
        KeymapPopupView popup = drawPopup();
        assertEquals(4, popup.getType());
        Rect cell = ((Rect[]) ReflectionHelpers.getField(popup.handler, "cells"))[0];
        tap(popup, cell.centerX(), cell.centerY());
        assertFalse(popup.isShowing());
        // The field holds the word committed by space, then the text of emoji 0.
        assertEquals("你" + ImeState.emojiPanel.getEmojiText((byte) 0), field.getText().toString());
    }

    @Test
    public void theToolsButtonOffersTheWordsBeforeTheCursor() {
        CandidateBar bar = compose();
        field.setText("hello world hello ");
        field.setSelection(field.length());
        // The pinyin is typed after the text, so the tools button (function 72) reads the words
        // before the cursor.
        type("n", "i");
        StartHost.draw(ime.mainView);
        tapButton(ime, 72);
        StartHost.draw(ime.mainView);
        assertEquals("hello", bar.candidates[0].value);
        assertEquals("world", bar.candidates[1].value);
        int[] bounds = ReflectionHelpers.getField(bar, "layoutBounds");
        Rect strip = ReflectionHelpers.getField(bar, "candRect");
        // The tap lands midway between layoutBounds 5 and 6, offset by the strip's left; the test
        // expects world there.
        tap(ime.mainView, strip.left + (bounds[5] + bounds[6]) / 2, strip.centerY());
        // The picked word follows the trailing space, and the typed ni leaves nothing in the
        // field.
        assertEquals("hello world hello world", field.getText().toString());
    }

    @Test
    public void theShortcutButtonOpensTheMenuWhoseSymbolIsTyped() {
        compose();
        tapButton(ime, 21);
        // The popup window is reached by reflection through the key handler's shortcutMenu.
        PopupWindow window = ReflectionHelpers.getField(ReflectionHelpers.getField(ime.keyHandler, "shortcutMenu"), "window");
        assertTrue(window.isShowing());
        GridView grid = (GridView) window.getContentView();
        // Grid position 1 must type 。 and close the menu.
        grid.performItemClick(null, 1, 1);
        assertFalse(window.isShowing());
        assertEquals("。", field.getText().toString());
    }

    /** Taps the more button (function 9), then row i of the word list that it opens. */
    static void pickFromMore(ImeService ime, int i) {
        tapButton(ime, 9);
        assertTrue(ime.candidateView.isShowing());
        StartHost.draw(ime.candidateView); // as its window draws it
        // keys[1] is the list area, taken as four rows: row i's centre is at top plus height times
        // (2i+1)/8, so a height of 400 and row 1 give top+150.
        Rect list = ime.candidateView.getCurrentKeyMap().keys[1].rect;
        SymbolPanelTest.touch(ime.candidateView, list.centerX(), list.top + list.height() * (2 * i + 1) / 8);
        assertFalse(ime.candidateView.isShowing());
    }

    @Test
    public void theMoreButtonOpensTheWordListWhosePickIsCommitted() {
        CandidateBar bar = compose();
        String second = bar.candidates[1].value;
        pickFromMore(ime, 1);
        assertEquals(second, field.getText().toString());
        // Opened again, the list loads anew and the keys go on typing.
        type("x", "i", "a", "n", "g");
        StartHost.draw(ime.mainView);
        String first = bar.candidates[0].value;
        pickFromMore(ime, 0);
        type("n", "i");
        // Both picks in order, then the ni typed after them, with nothing left composed between.
        assertEquals(second + first + "ni", field.getText().toString());
    }

    @Test
    public void theWordListsBackKeyLeavesTheBarsWordsForSpace() {
        CandidateBar bar = compose();
        String first = bar.candidates[0].value;
        tapButton(ime, 9);
        // The list's 返回 key closes it; the bar keeps its words, so space then commits the first
        // one.
        Rect back = SymbolPanelTest.key(ime.candidateView.getCurrentKeyMap(), "返回");
        SymbolPanelTest.touch(ime.candidateView, back.centerX(), back.centerY());
        type("空格");
        assertEquals(first, field.getText().toString());
    }

    @Test
    public void aPickFromTheWordListLeavesTheBarWithTheNextWords() {
        CandidateBar bar = compose();
        pickFromMore(ime, 0); // 你 whole: the words that follow it
        assertTrue(bar.candCount > 0);
        type("x", "i", "a", "n", "g");
        StartHost.draw(ime.mainView);
        pickFromMore(ime, 3); // 现 of xian: the words of the g left
        assertTrue(bar.candCount > 0);
    }

    @Test
    public void aLongPressOnAWordOpensItsMenuWhoseResumeForgetsItsUse() {
        // the keyboard is started again after an earlier one was destroyed
        Robolectric.buildService(ImeService.class).create().destroy();
        CandidateBar bar = compose();
        // a pick on the bar is learned at the next key; the first may join a word an earlier test left
        // pending, so the second is learned alone
        type("空格", "n", "i");
        // Commits word 0 of the second ni; the later ni makes it learned.
        StartHost.tapCandidate(ime, 0);
        String committed = field.getText().toString();
        type("n", "i");
        StartHost.draw(ime.mainView);
        String word = bar.candidates[0].value;
        // The word is deletable before the menu; its resume must make it not so.
        assertTrue(bar.candidates[0].canDel());
        int[] bounds = ReflectionHelpers.getField(bar, "layoutBounds");
        Rect strip = ReflectionHelpers.getField(bar, "candRect");
        // A down without an up at word 0's middle; 800 ms of looper time make it a long press.
        send(ime.mainView, MotionEvent.ACTION_DOWN, strip.left + (bounds[0] + bounds[1]) / 2, strip.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // the menu ends the pinyin typed on this keyboard
        assertEquals(committed, field.getText().toString());
        // Item 0 of the word's menu, then the positive button of the dialog that follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type("n", "i");
        StartHost.draw(ime.mainView);
        // The word is searched again because its place may change once its use is forgotten; if it
        // is missing, the loop fails the test with an exception.
        int i = 0;
        while (!word.equals(bar.candidates[i].value)) {
            i++;
        }
        assertFalse(bar.candidates[i].canDel());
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
        // The drag starts 4 px inside the right edge and moves left in 20 px steps to just past
        // the left edge.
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
        // After the slide, the first word shown must come from a page other than the first.
        assertFalse(firstPage.contains(bar.candidates[0].value));
    }

    @Test
    public void aPinyinWhoseFirstWordIsWiderThanTheBarStillShowsAndCommitsIt() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // This long pinyin leaves one word, wider than the bar, as the bar's only candidate.
        StartHost.type(ime, "k", "a", "i", "x", "i", "n", "h", "a", "o", "y", "u", "n", "k", "a", "i", "x");
        CandidateBar bar = ime.candidateBarView.renderer;
        String first = bar.candidates[0].value;
        assertEquals(1, bar.candCount);
        // Space commits that one word even though it is wider than the bar.
        StartHost.type(ime, "空格");
        assertEquals(first, field.getText().toString());
    }
}
