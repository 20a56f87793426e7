package com.baidu.input.ime.keymap;

/**
 * Keymap of types 1, 2, 4, 5 and 10, whose keys show a popup of their characters.
 */
public final class PopupKeyMap extends KeyMap {
    public PopupKeyMap(byte type) {
        super(type);
    }
}
