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

    /**
     * The characters for a multi-tap cycle (ImeKeyHandler.processHardKey): slots 0-14, the count in
     * slot 15. With cycle the first character sits at slot 5, where the cycle starts, and those past
     * slot 14 go round to slot 0; without it they fill the slots from 0.
     */
    public final char[] toChars(boolean cycle) {
        char[] chars = new char[16];
        int count = codes == null ? 0 : Math.min(codes.length, 15);
        for (int i = 0; i < count; i++) {
            chars[((cycle ? 5 : 0) + i) % 15] = (char) codes[i];
        }
        chars[15] = (char) count;
        return chars;
    }
}
