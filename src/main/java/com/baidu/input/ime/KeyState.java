/*
 * Mutable record of one key event's code, text, cursor and flags, with helpers to copy, set a
 * function code and reset.
 */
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

    public final void copyFrom(KeyState other) {
        this.kind = other.kind;
        this.code = other.code;
        this.committed = other.committed;
        // Copies every field except visible, and clears dirty instead of copying it.
        this.dirty = false;
        this.mode = other.mode;
        this.cursor = other.cursor;
        this.text = other.text;
        this.extra = other.extra;
        this.tag = other.tag;
    }

    public final void setCode(int fnCode) {
        // ORs 0xf0000 into the code and marks it uncommitted: fnCode 5 gives 0xf0005.
        this.code = (0xf0000 | fnCode);
        this.committed = false;
    }

    /**
     * Leaves dirty untouched and sets mode to 2 rather than 0.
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
