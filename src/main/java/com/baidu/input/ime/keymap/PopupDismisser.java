package com.baidu.input.ime.keymap;

import com.baidu.input.pub.ImeState;

/**
 * Posted by SoftKeyboardView.showHWPopupWindow shortly after the keymap popup opens over the
 * view: closes that popup again once it is showing.
 */
final class PopupDismisser implements Runnable {
    private final SoftKeyboardView view;

    PopupDismisser(SoftKeyboardView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (ImeState.keymapPopup != null && ImeState.keymapPopup.isShowing()) {
            ImeState.keymapPopup.dismiss();
        }
        view.invalidate();
    }
}
