package com.baidu;

import com.baidu.input.ime.ImeKeyHandler;

// The editing tool panel opened by function key 72.
public final class ToolPanel {
    public ToolPanel(ImeKeyHandler keyHandler) {
    }

    // Shows the panel with its current state.
    public void refresh() {
        throw new UnsupportedOperationException("gap");
    }
}
