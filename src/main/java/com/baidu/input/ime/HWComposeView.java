package com.baidu.input.ime;

import android.view.View;

import com.baidu.input.ime.keymap.SoftKeyboardView;

/**
 * Shows the text being composed from handwriting above the keyboard view.
 */
public final class HWComposeView extends View {
    public HWComposeView(SoftKeyboardView host) {
        super(host.getContext());
    }
}
