package com.baidu;

/**
 * One button region of the candidate bar, as the skin's bar layout describes it. The region is
 * placed at a 1..9 grid anchor of the bar, moved by offset and sized by size.
 */
public final class CandButton {
    public int key;
    public boolean hasAlternate;
    public short bgStyleId;
    public short fgStyleId;
    public int anchor;
    public int[] offset = new int[2];
    public int[] size = new int[2];
    short alternateId; // set by the skin loader with the other fields
    /** 0 shows always, 1 only while the keymap's list has words, 2 only while it has none. */
    public byte visibility;

    public final short getAlternateId() {
        return alternateId;
    }

    public final boolean isVisible(boolean panelVisible) {
        return visibility == 0 || (visibility == 1) == panelVisible;
    }
}
