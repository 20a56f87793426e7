/*
 * Holds one page of rectangles and texts. clear nulls both arrays, sets index to -1 and count to
 * 0, and needs both arrays to be allocated first.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Rect;

import com.baidu.input.pub.CoreString;

class PageBuffer {

    Rect[] rects;

    boolean isLast;

    int index;

    int count;

    CoreString[] texts;

    public void clear() {
        index = -1;

        for (int i = 0; i < rects.length; ++i) {
            rects[i] = null;
        }

        count = 0;

        for (int i = 0; i < texts.length; ++i) {
            texts[i] = null;
        }

        isLast = false;
    }
}
