package com.baidu;

/**
 * One key of the skin's sub-config layout, as ConfigLoader.findKey returns it.
 */
public final class KeyInfo {
    // left, top, right, bottom
    public int[] padding;
    // width, height
    public int[] size;
    // x, bottom y
    public int[] position;
    public int textStyleId;
    public int backgroundStyleId;
}
