package com.baidu;

import android.graphics.Canvas;

import com.baidu.input.ime.editor.KeymapPopupView;

/**
 * Popup type 4 of KeymapPopupView: the menu ImeKeyHandler.showCandidateMenu opens (function key
 * 73) when no media item is set. Its items are not shown by the tree.
 */
public final class EmojiPopupController extends PopupLayout {
    public EmojiPopupController(KeymapPopupView view) {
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
