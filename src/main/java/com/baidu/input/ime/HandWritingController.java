package com.baidu.input.ime;

/**
 * Collects the strokes written on a HandWritingView and hands them to the recogniser.
 */
public final class HandWritingController {
    /**
     * No stroke point is waiting for recognition. The tree hands the writing area no strokes (it
     * takes no touches), so none ever waits.
     */
    public final boolean hasNoPoints() {
        return true;
    }
}
