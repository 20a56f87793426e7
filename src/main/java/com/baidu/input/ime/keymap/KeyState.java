package com.baidu.input.ime.keymap;

import java.util.Arrays;

class KeyState {

    final KeyLayoutCache host;

    byte flagA;

    byte flagB;

    byte[] data;

    int value;

    KeyState(KeyLayoutCache cache) {
        host = cache;
        data = new byte[8];
    }

    /**
     * Copies all eight data bytes into this object's own array, so the two states never share
     * storage. Both arrays must hold at least 8 bytes.
     */
    void copyFrom(KeyState aKeyState) {
        flagA = aKeyState.flagA;
        flagB = aKeyState.flagB;
        value = aKeyState.value;
        System.arraycopy(aKeyState.data, 0, data, 0, 8);
    }

    void reset() {
        Arrays.fill(data, (byte) 0);
        flagA = 0;
        flagB = 0;
        value = 0;
    }
}
