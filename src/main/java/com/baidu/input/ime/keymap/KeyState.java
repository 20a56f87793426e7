/*
 * Holds one key's state: two byte counts, an eight-byte data buffer and an int value. copyFrom
 * overwrites all four from another state, and reset zeroes them. host is never changed.
 */
package com.baidu.input.ime.keymap;

import java.util.Arrays;

class KeyState {

    final KeyLayoutCache host;

    byte itemCount;

    byte usedCells;

    byte[] data;

    int value;

    KeyState(KeyLayoutCache cache) {
        host = cache;
        data = new byte[8];
    }

    void copyFrom(KeyState other) {
        itemCount = other.itemCount;
        usedCells = other.usedCells;
        value = other.value;
        System.arraycopy(other.data, 0, data, 0, 8);
    }

    void reset() {
        Arrays.fill(data, (byte) 0);
        itemCount = 0;
        usedCells = 0;
        value = 0;
    }
}
