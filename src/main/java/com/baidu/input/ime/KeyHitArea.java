package com.baidu.input.ime;

import android.graphics.Rect;

/**
 * One drawn slot of a CandidateList: where it is on screen and which label it shows.
 */
public final class KeyHitArea {
    public Rect rect;
    public int index;
    public String label;
}
