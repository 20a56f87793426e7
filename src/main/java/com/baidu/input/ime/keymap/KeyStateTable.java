/*
 * Builds 128 key states bound to one cache up front, so reset clears them in place instead of
 * allocating new ones.
 */
package com.baidu.input.ime.keymap;

class KeyStateTable {

    final KeyLayoutCache host;

    KeyState[] states;

    KeyStateTable(KeyLayoutCache cache) {
        host = cache;
        states = new KeyState[128];
        for (int i = 0; i < states.length; ++i) {
            states[i] = new KeyState(cache);
        }
    }

    void reset() {
        for (int i = 0; i < states.length; ++i) {
            states[i].reset();
        }
    }
}
