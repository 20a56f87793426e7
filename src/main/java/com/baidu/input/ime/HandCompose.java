package com.baidu.input.ime;

import com.baidu.input.ime.keymap.SoftKeyboardView;

/**
 * Buffer of the text composed by handwriting before it is committed.
 */
public final class HandCompose {
    private final StringBuilder buffer = new StringBuilder();

    public HandCompose(SoftKeyboardView host) {
    }

    /** Empties the buffer, as each handwriting pick does (ImeKeyHandler.queryMatchInfo). */
    public final void clear() {
        buffer.setLength(0);
    }

    /** Takes text from the key handler: composing (true) or committed (false). */
    public final void inputText(String text, boolean composing) {
        throw new UnsupportedOperationException("gap");
    }

    /** Delete, space, action and other special keys; true when consumed here. */
    public final boolean onSpecialKey(int code) {
        throw new UnsupportedOperationException("gap");
    }

    /** true when the function key is consumed here. */
    public final boolean onFunctionKey(int fnCode) {
        throw new UnsupportedOperationException("gap");
    }

    public final void dismiss() {
        throw new UnsupportedOperationException("gap");
    }

    /** Shows the given character labels to pick from. */
    public final void showLabels(String[] labels) {
        throw new UnsupportedOperationException("gap");
    }

    public final void hideSuggestions() {
        throw new UnsupportedOperationException("gap");
    }

    /** Finishes the composing text. */
    public final void finishInput() {
        throw new UnsupportedOperationException("gap");
    }
}
