package com.baidu.input.ime;

import com.baidu.input_spec.ImeService;

// The shortcut menu of function keys 21 and 24.
public final class ShortcutMenu {
    public ShortcutMenu(ImeService imeService) {
    }

    public void showAt(byte type, boolean shifted) {
        throw new UnsupportedOperationException("gap");
    }

    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
