package com.baidu;

import com.baidu.input.ime.ImeKeyHandler;
import com.baidu.input.pub.ImeState;

// The editing tool panel opened by function key 72: the words of the text before the cursor
// (WordStore) on the candidate bar, where a tap types one again.
public final class ToolPanel {
    private final ImeKeyHandler keyHandler;

    public ToolPanel(ImeKeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    // Shows the panel with its current state: the composition gives way to the store's words.
    public void refresh() {
        keyHandler.clearComposition();
        ImeState.hintStyle = 9;
        keyHandler.imeService.candidateBarView.setStrings();
    }
}
