package com.baidu.input.ime;

/**
 * The key code a candidate pick produces (class bits 16-23, index in the low bits); 0 is none.
 */
public final class InputResult {
    public int action;

    public final void reset() {
        action = 0;
    }
}
