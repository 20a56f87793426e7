package com.baidu.input.ime;

// Keyboard state shared by the service, the key handler and the views (ImeService.imeConfig).
public final class ImeConfig {
    // Set when the keyboard must be reloaded and redrawn; the service's runner acts on it.
    public boolean needsUpdate;
    // Popup request from the key handler: 17 opens the candidate panel, 18 closes it; bit 0x10 marks it pending.
    public int popupFlags;
    // View state bits, set and cleared by setFlag.
    public int flags;
    public byte keyCategory;
    public int keymapAnim;
    public boolean holdActive;
    public boolean suggestEnabled;
    public boolean useSettingsSection;
    public boolean barEnabled;
    public boolean barVisible;
    public boolean candidateEnabled;
    public boolean inputBarMode;
    // 1 list mode, 2 floating keyboard.
    public byte mode;
    // Action the keyboard view dispatches on its next frame (2); consume() clears it.
    public byte pending;
    public boolean hwLoaded;
    public boolean hwEnabled;
    public boolean hwAllowed;
    public byte keymapIndex;
    // No keyboard redraw while set.
    public boolean locked;
    // Bit 1: the candidate panel's skin is loading; touches wait until it is 0.
    public int loadFlags;
    // Skin slot the candidate panel reads (16, or 14 for split keyboards).
    public int readIndex;

    public void consume() {
        pending = 0;
    }

    public boolean isReady() {
        return loadFlags == 0;
    }

    // The keyboard slide animation (flag bit 2) is running.
    public boolean isPlaying() {
        return (flags & 1 << 2) != 0;
    }

    public void setFlag(byte bit, boolean on) {
        if (on) {
            flags |= 1 << bit;
        } else {
            flags &= ~(1 << bit);
        }
    }
}
