package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

/**
 * Base of the keyboard view (kind 1) and the candidate panel (kind 3). It tracks the pointers of
 * each touch before the subclass sees it, animates the bound candidate list, and runs itself as
 * the long-press action of a list item.
 */
public abstract class AbsSoftView extends View implements Runnable {
    public final byte viewKind;
    public final ImeKeyHandler imeCore;
    public final ImeConfig hostState;
    public final KeyState2 keyState;
    public final TouchState touch = new TouchState();
    /** 0-2: resize zones under the finger; 3: resizing is on. */
    public boolean[] hoverFlags = new boolean[4];
    public Rect[] hoverRects = new Rect[3];
    private static final String[] MINI_CTRL_LABELS = {"⇄", "+", "−"};
    public CandidateList candidateList;
    public CandidateView tipsView;
    public CandidateView parentView;
    public WordActionDialog wordDialog;
    public boolean candidateVisible;
    /** Attached to a window. */
    public boolean ready;
    public boolean initialized;
    public boolean firstLoad;
    public boolean longPressPending;
    public boolean stateChanged;
    public boolean popupShown;
    public boolean sublistShown;
    public int touchPhase;
    public int touchStep;
    private AudioManager audio;
    private Vibrator vibrator;
    /** Key whose feedback plays next (startMedia), 0 or -1 for none. */
    private int mediaKey;
    private Runnable holdRepeat;

    /** Pointers of the current touch, numbered from 1 in pointer-index order. */
    public static final class TouchState {
        /** ACTION_DOWN, ACTION_UP or ACTION_MOVE; a second finger counts as a down or up. */
        public int action;
        /** The number of the pointer that acted. */
        public int pointerNumber;
        /** Pointers in this event and in the previous one. */
        public int pointerSize;
        public int historySize;
        /** The whole gesture is over (last finger up, or cancelled). */
        public boolean touchEnded;
        private Point[] points = new Point[0];
        private Point[] history = new Point[0];

        public final Point pointerAt(int n) {
            return n >= 1 && n <= points.length ? points[n - 1] : null;
        }

        public final Point historyAt(int n) {
            return n >= 1 && n <= history.length ? history[n - 1] : null;
        }

        final void track(MotionEvent e) {
            history = points;
            historySize = pointerSize;
            pointerSize = e.getPointerCount();
            points = new Point[pointerSize];
            for (int i = 0; i < pointerSize; i++) {
                points[i] = new Point((int) e.getX(i), (int) e.getY(i));
            }
            int masked = e.getActionMasked();
            switch (masked) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    action = MotionEvent.ACTION_DOWN;
                    pointerNumber = e.getActionIndex() + 1;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    action = MotionEvent.ACTION_UP;
                    pointerNumber = e.getActionIndex() + 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    action = MotionEvent.ACTION_UP;
                    pointerNumber = pointerSize;
                    break;
                default:
                    action = masked;
                    pointerNumber = masked == MotionEvent.ACTION_MOVE ? pointerSize : e.getActionIndex() + 1;
                    break;
            }
            touchEnded = masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL;
        }
    }

    protected AbsSoftView(ImeService ime, byte kind) {
        super(ime);
        viewKind = kind;
        imeCore = ime.keyHandler;
        hostState = ime.imeConfig;
        keyState = ime.keyboardState;
        tipsView = ime.candidateBarView;
        parentView = ime.candidateBarView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touch.track(event);
        // A cancelled gesture is offered to the subclass first; when it cannot go on, the event
        // is consumed here.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                && cantGoon((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /** The key under the pressed pointer, or null. */
    protected abstract KeyInfo2 getHoldKey();

    /** Called when a gesture is cancelled; true when the view cannot go on with it. */
    protected abstract boolean cantGoon(int x, int y);

    /** Drops what the view holds once it is hidden. */
    protected abstract void onRelease();

    public final void setSublist(CandidateList list) {
        candidateList = list;
        sublistShown = list != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ready = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        ready = false;
        super.onDetachedFromWindow();
    }

    public final void resetSubList() {
        if (candidateList != null) {
            candidateList.reset();
        }
    }

    public final void setFirstLoad(boolean first) {
        firstLoad = first;
    }

    /** A freshly shown list that is longer than a page keeps its scroll bar shown for a while. */
    public final boolean isListNeedStick() {
        return firstLoad && candidateList != null && candidateList.hasOverflow();
    }

    public final void setNeedStickScrollBar(boolean stick) {
        if (candidateList != null) {
            candidateList.setNeedStickScrollBar(stick);
        }
    }

    /** Advances a fling of the list by one frame; true while it runs. */
    public final boolean needScroll() {
        if (candidateList != null && candidateList.needScroll()) {
            candidateList.continueFling();
            return true;
        }
        return false;
    }

    /** Advances the spring-back past either end of the list by one frame; true while it runs. */
    public final boolean needScrollBack() {
        if (candidateList != null && candidateList.needScrollBack()) {
            candidateList.settleScroll();
            return true;
        }
        return false;
    }

    /** Advances a page scroll of the list by one frame; true while it runs. */
    public final boolean needPageChange() {
        return candidateList != null && candidateList.applyPendingScroll();
    }

    public final boolean needStickScrollBar() {
        return candidateList != null && candidateList.needStickScrollBar();
    }

    public final void release() {
        longPressPending = false;
        removeCallbacks(this);
        onRelease();
    }

    /** Long press on a list item: opens the word menu for it. */
    @Override
    public void run() {
        if (longPressPending) {
            longPressPending = false;
            wordDialog.showWordMenu();
        }
    }

    /** Prepares key feedback (sound, vibration). */
    public final void initMedia() {
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (ImeSettings.keyWavVolume > 0) {
            audio.loadSoundEffects();
        }
        mediaKey = 0;
    }

    /** Starts feedback for the given key index; -1 for none. */
    public final void startMedia(int keyIndex) {
        mediaKey = keyIndex;
    }

    /** Plays the started feedback once: a key click at 0.05 per volume step, 10 ms per vibration step. */
    public final void playMedia() {
        if (mediaKey > 0) {
            if (ImeSettings.keyWavVolume > 0) {
                audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.05f * ImeSettings.keyWavVolume);
            }
            if (ImeSettings.vibrateLevel > 0) {
                vibrator.vibrate(10 * ImeSettings.vibrateLevel);
            }
        }
        mediaKey = 0;
    }

    /**
     * Starts the long-press or repeat timer of the key; null for none. The delete function key
     * (class 983040, key 36) repeats every 50 ms after 400 ms held, as the handler counts repeated
     * deletes as a long press; other keys do not repeat.
     */
    public final void startHold(final KeyInfo2 key) {
        endHold();
        if (key != null && key.code == (983040 | 36)) {
            holdRepeat = new Runnable() {
                @Override
                public void run() {
                    imeCore.currentKey.code = key.code;
                    imeCore.update();
                    postDelayed(this, 50L);
                }
            };
            postDelayed(holdRepeat, 400L);
        }
    }

    public final void endHold() {
        if (holdRepeat != null) {
            removeCallbacks(holdRepeat);
            holdRepeat = null;
        }
    }

    /**
     * Lays out the resize control drawn while layoutMode is above 0: three squares in the margin beside
     * the narrowed keys, from the top: move to the other side, wider, narrower. Each of hoverRects holds
     * its x range and, as top and bottom, its distances above the keyboard's bottom (ImeState.keymapHeight).
     */
    public final void initMiniCtrl() {
        // Without a layout mode there is no control: resizing stays off.
        hoverFlags[3] = ImeState.layoutMode > 0;
        if (hoverFlags[3]) {
            int left = ImeState.keysLeft > 0 ? 0 : ImeState.keysRight;
            int right = ImeState.keysLeft > 0 ? ImeState.keysLeft : ImeState.keyboardViewWidth;
            int size = Math.min(right - left, ImeState.keymapHeight / 4);
            int x = (left + right - size) / 2;
            for (int i = 0; i < 3; i++) {
                hoverRects[i] = new Rect(x, size * (3 - i), x + size, size * (2 - i));
            }
        }
    }

    /** Draws the resize control with its bottom at height; on the keyboard a zone under the finger is lit. */
    public final void drawMiniCtrl(Canvas canvas, Paint paint, int height, boolean keyboard) {
        AbsSoftView owner = keyboard ? this : ImeState.keyboardView;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 3 && owner.hoverRects[i] != null; i++) {
            Rect r = owner.hoverRects[i];
            int inset = r.width() / 8;
            paint.setColor(keyboard && hoverFlags[i] ? 0xFF3C6BAF : 0xFF606060);
            canvas.drawRect(r.left + inset, height - r.top + inset, r.right - inset, height - r.bottom - inset, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(r.width() / 2);
            canvas.drawText(MINI_CTRL_LABELS[i], r.centerX(), height - (r.top + r.bottom) / 2 + r.width() / 6, paint);
        }
    }
}
