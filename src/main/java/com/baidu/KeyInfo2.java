package com.baidu;

import android.graphics.Rect;

/**
 * One key of a keymap: its code (bits 16-23 the key class, the low 16 bits the key), its bounds,
 * and the characters it types in turn.
 */
public final class KeyInfo2 {
    public int code;
    public Rect rect;
    /** Above 65535 when the key has no characters to cycle through. */
    public int codeLength;
    /** Characters of the key, in cycle order. */
    public int[] codes;
    /** Text drawn on the key. */
    public String label;

    /** The i-th character code of the key, or 0 past its end. */
    public final int getCode(byte i) {
        return codes != null && i >= 0 && i < codes.length ? codes[i] : 0;
    }

    public final char[] toChars(boolean cycle) {
        throw new UnsupportedOperationException("gap");
    }
}
