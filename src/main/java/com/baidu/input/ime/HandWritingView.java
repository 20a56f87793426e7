package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.ImeState;

/**
 * Writing area laid over the keyboard in handwriting mode: a window of its own over the pad of the
 * handwriting keymap (its key of class 786432), reaching up to the top of the screen on the
 * full-screen keymap with the TRACEOPT2 setting. It takes the strokes, draws their ink (TRACEOPT1)
 * with the HWbrush width and, after the pause that HWspeed sets, hands them to the recogniser. A
 * tap with no ink is no stroke: over the keyboard's candidate bar it goes on to the keyboard.
 */
public final class HandWritingView extends View implements Runnable {
    private final HandWritingController eventHandler = new HandWritingController();
    private final PopupWindow window = new PopupWindow(this);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The window's area in the keyboard view's coordinates, and the top of the pad. */
    private final Rect area = new Rect();
    private int padTop;
    private boolean tap;
    private int downX, downY;
    public boolean popupShown;

    public HandWritingView(Context context, boolean night) {
        super(context);
        ink.setColor(night ? 0xFFE0E0E0 : 0xFF1A237E);
        ink.setStrokeCap(Paint.Cap.ROUND);
        window.setClippingEnabled(false);
    }

    public final HandWritingController getEventHandler() {
        return eventHandler;
    }

    /** false lets touches fall through to the keys beneath. */
    public final void setTouchable(boolean touchable) {
        window.setTouchable(touchable);
        window.update();
    }

    /** Closes the handwriting panel and its popup. */
    public final void dismissPanel() {
        removeCallbacks(this);
        eventHandler.count = 0;
        window.dismiss();
        popupShown = false;
    }

    public final void clean() {
        throw new UnsupportedOperationException("gap");
    }

    /** Fits the writing area to the keyboard's current size. */
    public final void resize() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows the writing area over the pad of the handwriting keymaps (keyTrait 1 half-screen, 2
     * full-screen, which reaches up to the top of the screen), creating the recogniser the first
     * time. Other keymaps close it.
     */
    public final void showPopWin(byte keyTrait, boolean show) {
        SoftKeyboardView keyboard = ImeState.imeService.mainView;
        KeyInfo2 pad = null;
        for (int i = 1; show && keyTrait < 3 && keyboard.currentMap != null && i < keyboard.currentMap.keys.length; i++) {
            if (keyboard.currentMap.keys[i] != null && keyboard.currentMap.keys[i].code == 786432) {
                pad = keyboard.currentMap.keys[i];
            }
        }
        if (pad == null || keyboard.getWindowToken() == null) {
            dismissPanel();
            return;
        }
        if (ImeState.handWriting == null) {
            ImeState.initHandWriting(true, getContext());
            ImeState.themeManager = new ThemeManager();
        }
        ink.setStrokeWidth(ImeSettings.hwBrush * 2 * ImeState.densityScale);
        int[] inWindow = new int[2];
        int[] onScreen = new int[2];
        keyboard.getLocationInWindow(inWindow);
        keyboard.getLocationOnScreen(onScreen);
        area.set(pad.rect);
        padTop = pad.rect.top;
        if (keyTrait == 2 && ImeSettings.hwFullScreen) {
            area.top = -onScreen[1];
        }
        if (window.isShowing()) {
            window.update(inWindow[0] + area.left, inWindow[1] + area.top, area.width(), area.height());
        } else {
            window.setWidth(area.width());
            window.setHeight(area.height());
            window.showAtLocation(keyboard, Gravity.LEFT | Gravity.TOP, inWindow[0] + area.left, inWindow[1] + area.top);
        }
        popupShown = true;
    }

    /** Closes the handwriting popup; the writing area stays shown only when visible. */
    public final void resetPopWin(boolean visible) {
        popupShown = false;
        setVisibility(visible ? VISIBLE : INVISIBLE);
        if (!visible) {
            window.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(this);
                tap = eventHandler.hasNoPoints();
                downX = x;
                downY = y;
                eventHandler.addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    eventHandler.addPoint((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));
                }
                eventHandler.addPoint(x, y);
                tap &= Math.abs(x - downX) <= ImeState.paddingUnit && Math.abs(y - downY) <= ImeState.paddingUnit;
                break;
            case MotionEvent.ACTION_UP:
                if (tap) {
                    eventHandler.count = 0;
                    if (y + area.top >= 0 && y + area.top < padTop) {
                        SoftKeyboardView keyboard = ImeState.imeService.mainView;
                        long time = event.getEventTime();
                        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x + area.left, y + area.top, 0));
                        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + area.left, y + area.top, 0));
                    }
                } else {
                    eventHandler.endStroke();
                    postDelayed(this, (6 - ImeSettings.hwSpeed) * 200L);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** The pause after the last stroke is over: the ink goes to the recogniser. */
    @Override
    public final void run() {
        eventHandler.recognise();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] p = eventHandler.points;
        for (int i = 2; ImeSettings.hwTrace && i + 1 < eventHandler.count; i += 2) {
            if (p[i] != -1 && p[i - 2] != -1) {
                canvas.drawLine(p[i - 2], p[i - 1], p[i], p[i + 1], ink);
            }
        }
    }
}
