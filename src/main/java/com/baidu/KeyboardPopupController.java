package com.baidu;

import android.graphics.Canvas;

import com.baidu.input.ime.editor.KeymapPopupView;

/**
 * Popup type 8 of KeymapPopupView: the handwriting popup SoftKeyboardView.showHWPopupWindow shows
 * (pref 1924 off) and a PopupDismisser closes 31 ms later. What it draws is not shown by the tree.
 */
public final class KeyboardPopupController extends PopupLayout {
    public KeyboardPopupController(KeymapPopupView view) {
        super(view);
    }

    @Override
    protected void onLayout() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected int measureHeight(int width) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onShown() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onHide() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onDown(int x, int y) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onMove(int x, int y) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onUp(int x, int y) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected void onPrepare() {
        throw new UnsupportedOperationException("gap");
    }
}
