/*
 * Popup type 6 of KeymapPopupView, built as a PopupLayout with no state of its own. All nine
 * overridden callbacks (layout, measure, shown, hide, draw, down, move, up and prepare) throw
 * UnsupportedOperationException, so whichever of them is called first ends in that exception.
 */
package com.baidu;

import android.graphics.Canvas;

import com.baidu.input.ime.editor.KeymapPopupView;

/**
 * Popup type 6 of KeymapPopupView. No caller opens it.
 */
public final class SymbolPopupController extends PopupLayout {
    /**
     * Construction succeeds, because it only passes the popup view to PopupLayout.
     */
    public SymbolPopupController(KeymapPopupView view) {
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
