package com.baidu;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;

/**
 * One patch of a skin image page: its window in the page image and, when it stretches, the
 * stretch area. NinePatchImage cuts it into a bitmap, or a nine-patch when it stretches.
 */
public final class ImageResource {
    public Rect bounds;
    public Rect stretchRect;
    public Bitmap bitmap;
    public NinePatch ninePatch;
    // pixel at the centre of the stretch area
    public int centerColor;

    /**
     * Applies one [IMG n] entry; the codes of the window and stretch entries are not known.
     */
    public void setProperty(int code, byte[] buf, int len) {
        throw new UnsupportedOperationException("gap");
    }

    public void setPressed(boolean pressed) {
        throw new UnsupportedOperationException("gap");
    }

    public int getAlpha() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Width and height of the window.
     */
    public int[] getSize() {
        return new int[] {bounds.width(), bounds.height()};
    }

    public void clean() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        ninePatch = null;
    }
}
