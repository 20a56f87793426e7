package com.baidu.input.ime;

/**
 * Collects the strokes written on a HandWritingView and hands them to the recogniser.
 */
public final class HandWritingController {
    /** No stroke point is waiting for recognition. */
    public final boolean hasNoPoints() {
        throw new UnsupportedOperationException("gap");
    }
}
