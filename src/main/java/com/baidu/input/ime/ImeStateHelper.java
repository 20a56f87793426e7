/*
 * Decides when to show one-time guidance popups through the shared keymap popup, gated by the skin
 * state, feature flag 4 and the current keyboard. checkLongPress latches after five qualifying
 * calls in a row. onKey shows hint 1 when key 4 follows a pending key 6, and maybeShowHint shows
 * hint 2 when a candidate exists. Whether each hint type has been shown is kept as bits of
 * preference 2100, read at construction and updated by markShown.
 */
package com.baidu.input.ime;

import com.baidu.BitmapLoader;
import com.baidu.HintAnimator;
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

public final class ImeStateHelper {
    private int pendingKey;
    public boolean pressLatched;
    private int pressCount;
    public boolean longPressed;
    /**
     * One flag per hint type 0..3, taken from bit i of preference 2100.
     */
    private boolean[] shownFlags;
    private ImeService imeService;

    public ImeStateHelper(ImeService imeService) {
        resetPress();
        pendingKey = -1;
        maybeShowHint(false);
        loadShownFlags();
        this.imeService = imeService;
    }

    private void loadShownFlags() {
        shownFlags = new boolean[4];
        byte flags = ImeState.prefs.getByte(2100);
        for (int i = 0; i < 4; i++) {
            // Bit i is isolated and shifted down before the comparison with 1: flags 0b0101 mark
            // types 0 and 2.
            shownFlags[i] = ((1 << i & flags) >> i == 1);
        }
    }

    /**
     * A call counts only while feature flag 4 is set and canTrigger(0) holds; any other call
     * resets the count.
     */
    public void checkLongPress() {
        if ((ImeState.featureFlags[4]) && (canTrigger((byte) 0))) {
            this.pressCount += 1;
            if (this.pressCount >= 5) {
                this.pressLatched = true;
            }
        } else {
            resetPress();
        }
    }

    public void resetPress() {
        this.pressLatched = false;
        this.pressCount = 0;
    }

    public boolean canTrigger(byte type) {
        // Returns false unless a skin is applied with skinType 0. Type 0 then passes. Type 1 needs
        // the layout to contain key 55 or 51, depending on isAltLayout. Types 2 and 3 need a
        // visible candidate bar outside keyboard types 12 and 13.
        if ((ImeState.isSkinApplied) && (BitmapLoader.skinType == 0)) {
            switch (type) {
                case 0:
                    return true;
                case 1:
                    int keyCode;
                    if (InputTypes.isAltLayout(KeyMap.current.type)) {
                        keyCode = 55;
                    } else {
                        keyCode = 51;
                    }
                    if (KeyMap.current.indexOf((byte) 0, keyCode) != -1) {
                        return true;
                    }
                    break;
                case 2:
                case 3:
                    if ((this.imeService.candidateBarView != null) && (imeService.candidateBarView.isShown()) &&
                            (KeyMap.current.type != 13)
                            && (KeyMap.current.type != 12)) {
                        return true;
                    }
            }
        }
        return false;
    }

    public void showPopup(byte hintType) {
        // Handler 5 is set first because the next line casts the popup handler to HintAnimator;
        // only type 3 passes true.
        ImeState.keymapPopup.setPopupHandler((byte) 5);
        ((HintAnimator) ImeState.keymapPopup.handler).setHint(hintType, hintType == 3);
        ImeState.keymapPopup.show(imeService.mainView, true);
    }

    public void markShown(byte hintType) {
        if (!this.shownFlags[hintType]) {
            this.shownFlags[hintType] = true;
            // The new bit is ORed onto the stored value so the bits of the other types stay.
            int flags = ImeState.prefs.getByte(2100) | 1 << hintType;
            ImeState.prefs.setInt(2100, flags);
        }
    }

    public void maybeShowHint(boolean hasCandidate) {
        if ((hasCandidate) && (canTrigger((byte) 2))) {
            showPopup((byte) 2);
        }
    }

    public void onKey(int keyCode) {
        // While feature flag 4 is off, a key 6 that passes canTrigger(1) is held as pending. A
        // following key 4 shows hint 1, keys 36, 38 and 39 keep the key pending, and any other key
        // clears it.
        if (!ImeState.featureFlags[4]) {
            if (this.pendingKey == keyCode) {
                this.pendingKey = -1;
            }
            if ((this.pendingKey == -1) && (keyCode == 6) && (canTrigger((byte) 1))) {
                this.pendingKey = keyCode;
                return;
            }
            if (this.pendingKey != -1) {
                switch (keyCode) {
                    case 4:
                        this.pendingKey = -1;
                        showPopup((byte) 1);
                        return;
                    case 36:
                    case 38:
                    case 39:
                        return;
                }
            }
        }
        this.pendingKey = -1;
    }
}
