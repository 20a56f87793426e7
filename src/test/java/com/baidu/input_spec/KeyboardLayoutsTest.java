/*
 * Exercises the keyboard maps of ImeService: nine-key pinyin, shifted, number, stroke, wubi,
 * English and editing maps, the input chooser activity that picks among them, and a hardware
 * keyboard whose keys and dpad compose, pick candidates and move through the symbol list. Each
 * test creates a fresh service into ime and starts input on a text field through StartHost, then
 * presses soft keys by label or feeds KeyEvents, checking the field's text, the candidate bar and
 * the type that mainView.currentMap reports. Hardware tests first mark the hard keyboard open and
 * input as requested, and pickKeyHand sets the hardware layout through the settings chooser
 * dialog.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.pub.ImeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardLayoutsTest {
    /**
     * Set by start or startHardware; the helpers and tests read the current service from here, so
     * one of those must run first.
     */
    private ImeService ime;

    private void type(String... labels) {
        StartHost.type(ime, labels);
    }

    /**
     * Each call builds a new service, replacing ime, and returns the plain text field input was
     * started on.
     */
    private EditText start() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void nineKeyPinyinSpellsWordsFromDigitsAndItsNumberPadTypesDigits() {
        EditText field = start();
        CandidateBar bar = ime.candidateBarView.renderer;
        type("9键");
        // After 9键 the current map reports type 10, the value the later tests check for the
        // nine-key pinyin map.
        assertEquals(10, ime.mainView.currentMap.type);
        // wxyz and mno stand for the digits 9 and 6, which must give 我 as the first candidate.
        type("wxyz", "mno");
        assertEquals("我", bar.candidates[0].value);
        // Space commits 我 and 123 opens the number map, type 8; 7 types a digit and 返回 returns to
        // type 10, so the field reads 我7.
        type("空格", "123");
        assertEquals(8, ime.mainView.currentMap.type);
        type("7", "返回");
        assertEquals("我7", field.getText().toString());
        assertEquals(10, ime.mainView.currentMap.type);
    }

    @Test
    public void shiftOnTheChineseKeyboardsShowsTheirShiftedMapWhoseLettersAreTypedAsTheyAre() {
        EditText field = start();
        // Shift while ni is composing must show map 15; shift, space (committing 你), 9键 and shift
        // again reach map 15 too, where O and K are typed as capitals, and the last shift returns
        // to type 10.
        type("n", "i", "⇧");
        assertEquals(15, ime.mainView.currentMap.type);
        type("⇧", "空格", "9键", "⇧");
        assertEquals(15, ime.mainView.currentMap.type);
        type("O", "K", "⇧");
        assertEquals("你OK", field.getText().toString());
        assertEquals(10, ime.mainView.currentMap.type);
    }

    @Test
    public void theKeyboardKeepsTheFormItsUserChoseThroughNumbersEnglishAndTheNextField() {
        start();
        type("9键", "123", "中");
        // 中 after 123 must bring back the nine-key form, type 10; the same form must survive a
        // round trip through English and the start of input on a new field.
        assertEquals(10, ime.mainView.currentMap.type);
        type("英", "中");
        assertEquals(10, ime.mainView.currentMap.type);
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        assertEquals(10, ime.mainView.currentMap.type);
    }

    /** The first view under root of that type whose text starts with the given one. */
    private static Button find(View root, Class<? extends Button> type, String text) {
        // Pre-order search: root is tested before its children and children in index order, so the
        // first match found is returned, or null if there is none.
        if (type.isInstance(root) && ((Button) root).getText().toString().startsWith(text)) {
            return (Button) root;
        }
        // The loop condition also checks that root is a ViewGroup, so a leaf view ends the search
        // at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(View root, Class<? extends Button> type, String text) {
        // find gives null when no button matches, so a wrong label fails here with a
        // NullPointerException rather than an assertion.
        find(root, type, text).performClick();
    }

    /** Picks the keyboard of that label in the input chooser, then starts input on a new field. */
    private EditText choose(String label) {
        // A service must exist before the chooser opens; the pick is checked on the field started
        // afterwards, not on the one start made.
        start();
        Activity chooser = Robolectric.buildActivity(ImeInputChooserActivity.class).setup().get();
        View root = chooser.getWindow().getDecorView();
        click(root, CheckBox.class, label);
        click(root, Button.class, "确定");
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void theChoosersFormOfAKeyboardTakesEffectOnTheNextField() {
        start();
        Activity chooser = Robolectric.buildActivity(ImeInputChooserActivity.class).setup().get();
        View root = chooser.getWindow().getDecorView();
        // The form switch beside the check box: 九键 is its left half.
        View form = ((ViewGroup) find(root, CheckBox.class, "拼音").getParent()).getChildAt(1);
        // A single ACTION_UP at x=1, with equal down and event times and no ACTION_DOWN before it,
        // lands in the switch's left half.
        long t = SystemClock.uptimeMillis();
        form.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        click(root, Button.class, "确定");
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // Type 10 on the next field shows that the nine-key form chosen in the chooser took
        // effect.
        assertEquals(10, ime.mainView.currentMap.type);
    }

    @Test
    public void theChooserOpensTheStrokeKeyboardItNamesWhereStrokesSpellWords() {
        EditText field = choose("笔画");
        // The stroke keyboard reports type 1; 丿 then 丶 must give 人 as first candidate, which space
        // commits.
        assertEquals(1, ime.mainView.currentMap.type);
        type("丿", "丶");
        assertEquals("人", ime.candidateBarView.renderer.candidates[0].value);
        type("空格");
        assertEquals("人", field.getText().toString());
    }

    @Test
    public void wubiTypesZoneKeysOnNineKeysAndLettersOnTheFullKeyboard() {
        EditText field = choose("五笔");
        // Wubi opens on its zone map, type 2, where 折 折 横 and space commit 好; 全键 switches to the
        // letter map, type 3, where khlg commits 中国 without a space.
        assertEquals(2, ime.mainView.currentMap.type);
        type("折", "折", "横", "空格", "全键");
        assertEquals(3, ime.mainView.currentMap.type);
        // A full code of one word commits it at once.
        type("k", "h", "l", "g");
        assertEquals("好中国", field.getText().toString());
    }

    @Test
    public void englishOnTheNineKeyKeyboardsSwitchesToEnglishAndLeavesPredictionAsItWas() {
        start();
        // keyFlag == 1 is read as the prediction state before switching, so the final check holds
        // whatever the default was.
        boolean prediction = ime.keyboardState.keyFlag == 1;
        type("9键", "英");
        // 英 from the nine-key map gives type 6, and after 中 a second 英 must return to type 6
        // again.
        assertEquals(6, ime.mainView.currentMap.type);
        type("中", "英");
        assertEquals(6, ime.mainView.currentMap.type);
        assertEquals(prediction, ime.keyboardState.keyFlag == 1);
    }

    @Test
    public void theEditingKeysMoveSelectCopyPasteAndClear() {
        EditText field = start();
        type("9键", "编辑");
        // The editing map reports type 0.
        assertEquals(0, ime.mainView.currentMap.type);
        // The field in a focused window, where the key events that the keys send arrive.
        ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
        window.get().setContentView(field);
        window.windowFocusChanged(true);
        field.requestFocus();
        field.setText("abc");
        type("首");
        assertEquals(0, field.getSelectionStart());
        // → moves the cursor from 0 to 1, 选择 starts a selection that the next → extends to 1..2,
        // the letter b, and 复制 copies it.
        type("→", "选择", "→", "复制");
        assertEquals(1, field.getSelectionStart());
        assertEquals(2, field.getSelectionEnd());
        // 尾 jumps to the end and 粘贴 appends b, giving abcb; ← then ↑ must leave the cursor at 0.
        type("尾", "粘贴", "←", "↑");
        assertEquals("abcb", field.getText().toString());
        assertEquals(0, field.getSelectionStart());
        // ↓ and ← then Del must remove one character, bringing the text back to abc.
        type("↓", "←", "Del");
        assertEquals("abc", field.getText().toString());
        // 全选 then 剪切 cut everything; pasting it back and 清空 must empty the field again, and 返回
        // returns to the nine-key map, type 10.
        type("全选", "剪切");
        assertEquals("", field.getText().toString());
        type("粘贴", "清空", "返回");
        assertEquals("", field.getText().toString());
        assertEquals(10, ime.mainView.currentMap.type);
    }

    private void keyEvent(int code) {
        // Each code goes through onKeyDown with a new down event, and the main looper is idled so
        // the work it posts is done before the next key or assertion.
        ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void keyEvents(int... codes) {
        for (int code : codes) {
            keyEvent(code);
        }
    }

    /** Starts input on a field with a hardware keyboard open. */
    private EditText startHardware() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        // The service's configuration is changed in place to mark the hardware keyboard open
        // before input starts.
        ime.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        ReflectionHelpers.setField(ime, "mShowInputRequested", true); // the field asked for input
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void aHardwareKeyboardComposesAndItsDpadPicksFromTheBarOrMovesThroughTheSymbolList() {
        EditText field = startHardware();
        CandidateBar bar = ime.candidateBarView.renderer;
        // With the hard keyboard the letters being composed show in the field, so n, i, delete, i
        // leave ni there.
        keyEvents(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_I);
        assertEquals("ni", field.getText().toString());
        String second = bar.candidates[1].value;
        // The first right press lands on index 0, as the later dpad test also shows, so two rights
        // and center commit candidates[1] in place of ni.
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        keyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(second, field.getText().toString());

        // The symbol key opens the list of symbol tabs: up and down pick the tab that the bar shows.
        keyEvent(KeyEvent.KEYCODE_SYM);
        String firstTab = bar.candidates[0].value;
        keyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN moves the tab list from index 0 to 1, and the bar's first candidate must change to
        // the new tab's symbols.
        assertEquals(1, ime.keyHandler.subList.getSelectedIndex());
        assertTrue(!firstTab.equals(bar.candidates[0].value));
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The symbol under the bar's cursor is read from its private short field cursorIndex after
        // one right press, then center appends it.
        String symbol = bar.candidates[(short) ReflectionHelpers.getField(bar, "cursorIndex")].value;
        keyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(second + symbol, field.getText().toString());
        // A second symbol key closes the list; neither the cursor-moving state nor the bar's
        // dpad-to-list mode may stay on.
        keyEvent(KeyEvent.KEYCODE_SYM);
        assertTrue(!ImeState.isCursorMoving && !ime.candidateBarView.dpadToList);
    }

    @Test
    public void aHardwareSpaceCommitsTheWordOfTheBarAndTheNextPinyinStartsAnew() {
        EditText field = startHardware();
        keyEvents(KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_G);
        // Space commits the first candidate for zhong, and w, o then start a new composition shown
        // as the letters wo after it.
        String word = ime.candidateBarView.renderer.candidates[0].value;
        keyEvents(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_O);
        assertEquals(word + "wo", field.getText().toString());
    }

    @Test
    public void theDpadCursorOfTheBarStartsAgainOnANewWordList() {
        EditText field = startHardware();
        CandidateBar bar = ime.candidateBarView.renderer;
        keyEvents(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I);
        String fourth = bar.candidates[3].value;
        // Four rights and center commit candidates[3]; on the new list for lai one right and
        // center must pick candidates[0], so the cursor starts again at index 0 rather than
        // staying at 3.
        keyEvents(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_A,
                KeyEvent.KEYCODE_I);
        String first = bar.candidates[0].value;
        keyEvents(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(fourth + first, field.getText().toString());
    }

    // 硬键盘设置 → 硬键盘布局: the chooser's box (九键, 全键盘) and 确定.
    private static void pickKeyHand(int box) {
        // Sub screen 3's HKChooser entry leads to the key-hand dialog; box is the radio button id
        // clicked before the positive button.
        Intent chooser = ImeUpdateActivityTest.clickSetting((byte) 3, "HKChooser");
        Robolectric.buildActivity(ImeUserExperienceActivity.class, chooser).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(box).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHardwareKeyboardsLayoutPickedOnItsScreenIsHowItsKeysType() {
        startHardware();
        CandidateBar bar = ime.candidateBarView.renderer;
        // With the half layout the hardware keys 9 and 6 spell 我 as on the soft nine-key map, and
        // the digit 1 commits the first candidate.
        pickKeyHand(R.id.half_radio);
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        keyEvent(KeyEvent.KEYCODE_9);
        keyEvent(KeyEvent.KEYCODE_6);
        assertEquals("我", bar.candidates[0].value);
        keyEvent(KeyEvent.KEYCODE_1);
        assertEquals("我", field.getText().toString());

        // The full layout reads letters instead, so w, o give the same word, which 1 commits.
        pickKeyHand(R.id.full_radio);
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        keyEvent(KeyEvent.KEYCODE_W);
        keyEvent(KeyEvent.KEYCODE_O);
        assertEquals("我", bar.candidates[0].value);
        keyEvent(KeyEvent.KEYCODE_1);
        assertEquals("我", field.getText().toString());
    }

    @Test
    public void nineKeyHardwareKeysMultiTapTheirLettersWhereNoEngineReadsThem() {
        startHardware();
        pickKeyHand(R.id.half_radio);
        // In a URI field 9 pressed three times then 6 twice multi-tap to y and n, typed straight
        // into the field.
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        keyEvents(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6);
        assertEquals("yn", field.getText().toString());
    }
}
