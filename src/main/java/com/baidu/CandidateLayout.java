package com.baidu;

/**
 * Skin layout of one candidate list (see CandidateList.setStyle). Types 0 and 1 are placed at
 * origin in the given orientation (0 vertical, 1 horizontal); types 2 and 3 form a bar.
 */
public final class CandidateLayout {
    public int type;
    public int pageSize;
    /** left, top, right, bottom */
    public int[] padding = new int[4];
    /** width, height */
    public int[] itemSize = new int[2];
    public int orientation;
    /** x, y */
    public int[] origin = new int[2];
    /** 0 puts the scroll bar on the right (vertical) or at the bottom (horizontal). */
    public int scrollBarSide;
    public short highlightStyle;
    public int backgroundStyle;
    public int labelStyle;
}
