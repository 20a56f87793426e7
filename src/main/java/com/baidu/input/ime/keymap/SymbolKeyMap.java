package com.baidu.input.ime.keymap;

/**
 * Keymap of the symbol types 12 and 13.
 */
public final class SymbolKeyMap extends KeyMap {
    public SymbolKeyMap(byte type) {
        super(type);
    }
}
