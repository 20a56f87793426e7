package com.baidu;

import android.graphics.Canvas;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.SoftKeyboardView;

/**
 * Popup type 8 of KeymapPopupView: the handwriting popup SoftKeyboardView.showHWPopupWindow shows
 * (pref 1924 off) and a PopupDismisser closes 31 ms later. It has no panel of its own
 * (height 0, nothing to draw or touch): showing it shows the keyboard's writing area, and showing
 * and dismissing it runs KeymapPopupView's own steps.
 */
public final class KeyboardPopupController extends PopupLayout {
    public KeyboardPopupController(KeymapPopupView view) {
        super(view);
    }

    @Override
    protected void onLayout() {
    }

    @Override
    protected int measureHeight(int width) {
        return 0;
    }

    @Override
    protected void onShown() {
        SoftKeyboardView keyboard = imeService.mainView;
        if (keyboard.handView != null) {
            keyboard.handView.showPopWin(keyboard.getStat().keyTrait, true);
        }
    }

    @Override
    protected void onHide() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    protected void onDown(int x, int y) {
    }

    @Override
    protected void onMove(int x, int y) {
    }

    @Override
    protected void onUp(int x, int y) {
    }

    @Override
    protected void onPrepare() {
    }
}
