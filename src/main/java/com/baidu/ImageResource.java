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
    // drawn dimmed (CandidateStyle.drawWithMode mode 1)
    private boolean pressed;

    /**
     * Applies one [IMG n] entry: 5 the window, 6 the stretch area, each "left,top,right,bottom" in
     * page pixels.
     */
    public void setProperty(int code, byte[] buf, int len) {
        if (code == 5 || code == 6) {
            String[] v = new String(buf, 0, len).split(",");
            Rect rect = new Rect(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()));
            if (code == 5) {
                bounds = rect;
            } else {
                stretchRect = rect;
            }
        }
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /** Opaque, or dimmed to 136/256 as a fill colour is in mode 1. */
    public int getAlpha() {
        return pressed ? 255 * 136 >> 8 : 255;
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
