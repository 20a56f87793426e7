package com.baidu.input.ime;

public final class KeyState {
    public short kind;
    public int code;
    public String text;
    public int cursor;
    public byte mode;
    public String extra;
    public boolean visible;
    public boolean committed;
    public boolean dirty;
    public byte tag;

    /**
     * Copies every field except visible; dirty is always cleared.
     */
    public final void copyFrom(KeyState myKeyState) {
        this.kind = myKeyState.kind;
        this.code = myKeyState.code;
        this.committed = myKeyState.committed;
        this.dirty = false;
        this.mode = myKeyState.mode;
        this.cursor = myKeyState.cursor;
        this.text = myKeyState.text;
        this.extra = myKeyState.extra;
        this.tag = myKeyState.tag;
    }

    public final void setCode(int paramInt) {
        // Sets the 0xf0000 bits on the code: 0x41 becomes 0xF0041.
        this.code = (0xf0000 | paramInt);
        this.committed = false;
    }

    /**
     * mode returns to 2; dirty is left as it is.
     */
    public final void reset() {
        this.kind = 0;
        this.code = 0;
        this.committed = false;
        this.mode = 2;
        this.visible = false;
        this.cursor = 0;
        this.text = null;
        this.extra = null;
        this.tag = 0;
    }
}
