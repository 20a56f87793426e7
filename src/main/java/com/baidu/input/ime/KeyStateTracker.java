package com.baidu.input.ime;

import com.baidu.input.ime.keymap.KeyMap;

// Keeps the shown keyboard map's hint mode in step with the key type.
public final class KeyStateTracker {
    public static int modeMask;

    // Hint modes: 0 pinyin, 1 English, 2 handwriting (36/37), 3 wubi, 4 stroke (the inverse of KeyState2.keyTypeOf);
    // -1, no per-mode hint, for the other key types.
    public static void onKeyType(byte keyType) {
        if (KeyMap.current == null) {
            return;
        }
        byte mode;
        switch (keyType) {
            case 33:
                mode = 0;
                break;
            case 17:
                mode = 1;
                break;
            case 36:
            case 37:
                mode = 2;
                break;
            case 35:
                mode = 3;
                break;
            case 34:
                mode = 4;
                break;
            default:
                mode = -1;
                break;
        }
        KeyMap.current.mode = mode;
    }
}
