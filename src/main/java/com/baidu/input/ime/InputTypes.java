package com.baidu.input.ime;

import com.baidu.input.ime.keymap.KeyMap;

public final class InputTypes {
    // Whether the keyboard of that input type is the alternative layout (its tip key is '7', not '3').
    public static boolean isAltLayout(int type) {
        // Keymap type 8 is the alternative number pad; key group 48 (the number keys) has it when it shows.
        return type == 8 || type == 48 && KeyMap.current != null && KeyMap.current.type == 8;
    }
}
