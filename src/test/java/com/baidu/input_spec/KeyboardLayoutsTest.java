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

import com.baidu.KeyInfo2;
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
    private ImeService ime;

    private void press(KeyInfo2 key, int action) {
        long t = SystemClock.uptimeMillis();
        ime.mainView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, key.rect.centerX(), key.rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String... labels) {
        StartHost.type(ime, labels);
    }

    private EditText start() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void nineKeyPinyinSpellsWordsFromDigitsAndItsNumberPadTypesDigits() {
        EditText field = start();
        CandidateBar bar = ime.inputView.renderer;
        type("9键");
        assertEquals(10, ime.mainView.currentMap.type);
        type("wxyz", "mno");
        assertEquals("我", bar.candidates[0].value);
        type("空格", "123");
        assertEquals(8, ime.mainView.currentMap.type);
        type("7", "返回");
        assertEquals("我7", field.getText().toString());
        assertEquals(10, ime.mainView.currentMap.type);
    }

    /** Clicks the first view under root of that type whose text starts with the given one. */
    private static void click(View root, Class<? extends Button> type, String text) {
        if (type.isInstance(root) && ((Button) root).getText().toString().startsWith(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), type, text);
            }
        }
    }

    /** Picks the keyboard of that label in the input chooser, then starts input on a new field. */
    private EditText choose(String label) {
        start();
        Activity chooser = Robolectric.buildActivity(ImeInputChooserActivity.class).setup().get();
        View root = chooser.getWindow().getDecorView();
        click(root, CheckBox.class, label);
        click(root, Button.class, "确定");
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    @Test
    public void theChooserOpensTheStrokeKeyboardItNamesWhereStrokesSpellWords() {
        EditText field = choose("笔画");
        assertEquals(1, ime.mainView.currentMap.type);
        type("丿", "丶");
        assertEquals("人", ime.inputView.renderer.candidates[0].value);
        type("空格");
        assertEquals("人", field.getText().toString());
    }

    @Test
    public void wubiTypesZoneKeysOnNineKeysAndLettersOnTheFullKeyboard() {
        EditText field = choose("五笔");
        assertEquals(2, ime.mainView.currentMap.type);
        type("折", "折", "横", "空格", "全键");
        assertEquals(3, ime.mainView.currentMap.type);
        // A full code of one word commits it at once.
        type("k", "h", "l", "g");
        assertEquals("好中国", field.getText().toString());
    }

    @Test
    public void nineKeyEnglishPredictsWordsOrCyclesLettersWithTheHintOnThePressedKey() {
        EditText field = start();
        type("9键", "英");
        assertEquals(4, ime.mainView.currentMap.type);
        type("ghi", "def", "jkl", "jkl", "mno");
        assertEquals("hello", ime.inputView.renderer.candidates[0].value);
        type("空格", "联想", "abc");
        KeyInfo2 abc = ime.mainView.currentMap.keys[ime.mainView.currentMap.indexOf((byte) 0, 'a')];
        press(abc, MotionEvent.ACTION_DOWN);
        assertEquals("b", ReflectionHelpers.getField(ime.keyHandler.hintView, "hintText"));
        press(abc, MotionEvent.ACTION_UP);
        type("def");
        assertEquals("hello bd", field.getText().toString());
    }

    @Test
    public void theEditingKeysMoveSelectCopyPasteAndClear() {
        EditText field = start();
        type("9键", "编辑");
        assertEquals(0, ime.mainView.currentMap.type);
        // The field in a focused window, where the key events that the keys send arrive.
        ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
        window.get().setContentView(field);
        window.windowFocusChanged(true);
        field.requestFocus();
        field.setText("abc");
        type("首");
        assertEquals(0, field.getSelectionStart());
        type("→", "选择", "→", "复制");
        assertEquals(1, field.getSelectionStart());
        assertEquals(2, field.getSelectionEnd());
        type("尾", "粘贴", "←", "↑");
        assertEquals("abcb", field.getText().toString());
        assertEquals(0, field.getSelectionStart());
        type("↓", "←", "Del");
        assertEquals("abc", field.getText().toString());
        type("全选", "剪切");
        assertEquals("", field.getText().toString());
        type("粘贴", "清空", "返回");
        assertEquals("", field.getText().toString());
        assertEquals(10, ime.mainView.currentMap.type);
    }

    private void keyEvent(int code) {
        ime.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHardwareKeyboardComposesAndItsDpadPicksFromTheBarOrMovesThroughTheSymbolList() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        ime.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        ReflectionHelpers.setField(ime, "mShowInputRequested", true); // the field asked for input
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        CandidateBar bar = ime.inputView.renderer;
        for (int code : new int[] {KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_I}) {
            keyEvent(code);
        }
        assertEquals("ni", field.getText().toString());
        String second = bar.candidates[1].value;
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        keyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(second, field.getText().toString());

        // The symbol key opens the list of symbol tabs: up and down pick the tab that the bar shows.
        keyEvent(KeyEvent.KEYCODE_SYM);
        String firstTab = bar.candidates[0].value;
        keyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, ime.keyHandler.subList.getSelectedIndex());
        assertTrue(!firstTab.equals(bar.candidates[0].value));
        keyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        String symbol = bar.candidates[(short) ReflectionHelpers.getField(bar, "cursorIndex")].value;
        keyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(second + symbol, field.getText().toString());
        keyEvent(KeyEvent.KEYCODE_SYM);
        assertTrue(!ImeState.isCursorMoving && !ime.inputView.dpadToList);
    }

    // 硬键盘设置 → 硬键盘布局: the chooser's box (九键, 全键盘) and 确定.
    private static void pickKeyHand(int box) {
        Intent chooser = ImeUpdateActivityTest.clickSetting((byte) 3, "HKChooser");
        Robolectric.buildActivity(ImeUserExperienceActivity.class, chooser).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(box).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHardwareKeyboardsLayoutPickedOnItsScreenIsHowItsKeysType() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        ime.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        ReflectionHelpers.setField(ime, "mShowInputRequested", true);
        CandidateBar bar = ime.inputView.renderer;
        pickKeyHand(R.id.half_radio);
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        keyEvent(KeyEvent.KEYCODE_9);
        keyEvent(KeyEvent.KEYCODE_6);
        assertEquals("我", bar.candidates[0].value);
        keyEvent(KeyEvent.KEYCODE_1);
        assertEquals("我", field.getText().toString());

        pickKeyHand(R.id.full_radio);
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        keyEvent(KeyEvent.KEYCODE_W);
        keyEvent(KeyEvent.KEYCODE_O);
        assertEquals("我", bar.candidates[0].value);
        keyEvent(KeyEvent.KEYCODE_1);
        assertEquals("我", field.getText().toString());
    }
}
