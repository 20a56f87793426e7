package com.baidu.input.ime.cand;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

/**
 * The input view: the candidate bar (CandidateBar) with the candidate list below it while a list
 * is shown. It takes the number keys and D-pad keys of a hardware keyboard for the bar.
 */
public final class CandidateView extends View {
    /** The last edit position set: 0 shows no list. */
    public static byte editMode;

    public CandidateBar renderer;
    /** Up and down move through the list rather than the bar's pages (ImeService.switchCandHandler). */
    public boolean dpadToList;
    public WordActionDialog wordDialog;
    /** Set to 1 when the panel below changed size; updateSize then measures the view again. */
    public int sizeFlag;
    private final ImeService service;
    private CandidateList sublist;
    private int lastX;

    public CandidateView(ImeService service) {
        super(service);
        this.service = service;
        renderer = new CandidateBar();
        wordDialog = WordActionDialog.getInstance(service);
    }

    public final void setSublist(CandidateList list) {
        sublist = list;
    }

    /** Clears the list before another one is set. */
    public final void resetList() {
        if (sublist != null) {
            sublist.reset();
        }
    }

    public final void updateSize() {
        if (sizeFlag != 0) {
            sizeFlag = 0;
            requestLayout();
        }
    }

    public final void setListItems(String[] items) {
        if (sublist != null) {
            sublist.setCandidatesWithMode(service.keyboardState, items);
        }
    }

    public final void setEditPos(byte pos, boolean redraw) {
        editMode = pos;
        if (redraw) {
            requestLayout();
            invalidate();
        }
    }

    /** Reloads the bar from the first page of the current candidates. */
    public final void setStrings() {
        renderer.firstPage();
        invalidate();
    }

    /** Runs the bar's pending action (a page turn queued by its slide) and redraws. */
    public final void update() {
        renderer.runPendingAction();
        invalidate();
    }

    /** The notice slides over the tab region, so there is none without it. */
    public final void setNotiAni() {
        if (renderer.slideEnabled) {
            renderer.setNotiAni();
            invalidate();
        }
    }

    /** Copies the first text candidate into ImeState.titleString (cleared when there is none). */
    public final void copyFirstWord() {
        ImeState.titleString.copy(renderer.getFirstTextCandidate());
    }

    /** Commits candidate index of the page through the key handler. */
    public final void submit(int index) {
        if (index >= 0 && index < renderer.candCount) {
            ImeState.titleString.copy(renderer.candidates[index]);
            service.keyHandler.handleCandidateItem(ImeState.titleString);
        }
    }

    /** Digits 1..9 and 0 pick the candidates numbered so on the bar. */
    public final boolean handleNumInput(int code) {
        int index = code == '0' ? 9 : code - '1';
        if (index < 0 || index >= renderer.candCount) {
            return false;
        }
        submit(index);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = renderer.barRect.height();
        if (editMode != 0 && sublist != null) {
            height += sublist.height;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer.barRect.height() <= 0) {
            return;
        }
        renderer.draw(canvas, sublist != null ? sublist.isVisible() : true);
        if (editMode != 0 && sublist != null) {
            sublist.draw(canvas, renderer.barRect.bottom);
        }
        if (renderer.stepAnimation()) {
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean handled;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            handled = renderer.onTouchDown(x, y);
            break;
        case MotionEvent.ACTION_UP:
            handled = renderer.onTouchUp(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            handled = renderer.onTouchMove(x, y, lastX);
            break;
        default:
            handled = renderer.onTouchUp(-1, -1);
            break;
        }
        lastX = x;
        invalidate();
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the D-pad on the list, up and down move through it and the bar shows the item
        // reached, as a tap on it does in the panel (KeymapCandidateView.setSelection).
        if (dpadToList && sublist != null && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (sublist.moveSelection(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)) {
                ImeState.caretPosition = sublist.getSelectedIndex();
                ImeService.candidateManager.loadSpecialList();
                setStrings();
            }
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER
                && renderer.handleKey(keyCode) != 0) {
            invalidate();
            return true;
        }
        // The key handler forwards keys without an event.
        return event != null && super.onKeyDown(keyCode, event);
    }
}
