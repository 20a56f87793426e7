/*
 * Fills the PopupLayout hooks for laying out, measuring, showing, hiding, drawing and touch
 * handling of the candidate-bar menu, and adds updateRects as its one public entry point beyond
 * those hooks.
 */
package com.baidu;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.baidu.input.ime.editor.KeymapPopupView;

/**
 * Popup type 3 of KeymapPopupView: the menu ImeKeyHandler.showPopupMenu opens over the candidate
 * bar, given the bar's slide and commit areas.
 */
public final class CandidatePopupController extends PopupLayout {
    /**
     * The view goes to PopupLayout, whose view field the popups use to redraw and dismiss
     * themselves.
     */
    public CandidatePopupController(KeymapPopupView view) {
        super(view);
    }

    /**
     * The slide area comes first and the commit area second.
     */
    public void updateRects(Rect slideRect, Rect commitRect) {
        throw new UnsupportedOperationException("gap");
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
