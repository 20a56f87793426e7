package com.baidu.input.ime;

import android.content.Context;
import android.view.View;

/**
 * Writing area laid over the keyboard in handwriting mode, with its popup of results.
 */
public final class HandWritingView extends View {
    private final HandWritingController eventHandler = new HandWritingController();
    public boolean popupShown;

    public HandWritingView(Context context, boolean night) {
        super(context);
    }

    public final HandWritingController getEventHandler() {
        return eventHandler;
    }

    /** false lets touches fall through to the keys beneath. */
    public final void setTouchable(boolean touchable) {
        setClickable(touchable);
    }

    /** Closes the handwriting panel and its popup. */
    public final void dismissPanel() {
        throw new UnsupportedOperationException("gap");
    }

    public final void clean() {
        throw new UnsupportedOperationException("gap");
    }

    /** Fits the writing area to the keyboard's current size. */
    public final void resize() {
        throw new UnsupportedOperationException("gap");
    }

    /** Shows the handwriting popup for the given key trait. */
    public final void showPopWin(byte keyTrait, boolean show) {
        throw new UnsupportedOperationException("gap");
    }

    /** Closes the handwriting popup; the writing area stays shown only when visible. */
    public final void resetPopWin(boolean visible) {
        popupShown = false;
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
