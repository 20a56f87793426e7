/*
 * Offers report(kind), which throws UnsupportedOperationException for every kind value.
 */
package com.baidu.input.multimedia;

public final class AudioPlayer {
    public void report(int kind) {
        throw new UnsupportedOperationException("gap");
    }
}
