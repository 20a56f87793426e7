package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The skin store: the active skin's level, theme colours, style table, images and sub
 * configuration, plus the loaders kept per slot (slot 16 holds the candidate panel's skin).
 */
public final class BitmapLoader {
    /** 0 is the default skin; above 1 the theme colours apply. */
    public static int skinType;
    public static Theme theme = new Theme();
    public static SkinTable skinTable;
    /** Drawn on the margins beside a narrowed keyboard. */
    public static Bitmap background;
    public static int panelColor;
    public static final BitmapLoader[] loaders = new BitmapLoader[17];
    /** The loader whose skin is in use. */
    public static BitmapLoader current;
    /** 0 when no theme download or change is in progress. */
    public static int status;
    public static final Cache cache = new Cache();

    public SubConfig subConfig;

    /** Colours and feature bits of the active theme. */
    public static final class Theme {
        public int flags;
        public int textColor;
        public int highlightColor;
        public int selectedTextColor;
        public int selectFillColor;
        public int selectStrokeColor;
        public int dividerColor;
        public int borderColor;
        public int firstTextColor;
        public int highlightTextColor;
        public int normalColor;
        public int pressedColor;
        public int selectedColor;

        public final boolean hasFeature(int mask) {
            return (flags & mask) != 0;
        }
    }

    /** Theme images downloaded and waiting to be applied. */
    public static final class Cache {
        public final int count(boolean pending) {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static final void setContext(Context context) {
        ConfigParser.setContext(context);
    }

    /** Skin image by id (0 flag, 1 more, 7 association, 8 prediction, 23 emoji strip, ...). */
    public static final Bitmap getBitmap(byte id) {
        throw new UnsupportedOperationException("gap");
    }

    /** The scroll-bar thumb, tinted with the given colour. */
    public static final NinePatch getNinePatch(int color) {
        throw new UnsupportedOperationException("gap");
    }

    public static final byte getScrollbarWidth() {
        throw new UnsupportedOperationException("gap");
    }

    /** count keyboard heights in pixels, ascending. */
    public static final int[] getHeights(int count) {
        throw new UnsupportedOperationException("gap");
    }

    /** Runs a skin command from a "Z+" key or label. */
    public static final void handleCommand(String command) {
        throw new UnsupportedOperationException("gap");
    }

    /** Brightness 0-255 of a colour, weighted (2R + 5G + B) / 8 as ThemeKeyMap weighs it. */
    public static final int luminance(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return ((r << 1) + g * 5 + b) >> 3;
    }

    /** Mean colour of the part of the bitmap inside rect; 0 when nothing of it is inside. */
    public static final int averageColor(Bitmap bitmap, Rect rect) {
        if (bitmap == null || rect == null) {
            return 0;
        }
        Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!area.intersect(rect)) {
            return 0;
        }
        int w = area.width();
        int h = area.height();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, area.left, area.top, w, h);
        long a = 0, r = 0, g = 0, b = 0;
        for (int p : pixels) {
            a += (p >>> 24);
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
        }
        int n = pixels.length;
        return (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /** Background of a bar region drawn in the theme's colours instead of the style's images. */
    public static final void drawThemedBackground(Canvas canvas, Paint paint, Rect rect,
            boolean pressed, CandidateStyle style) {
        throw new UnsupportedOperationException("gap");
    }

    public static final void drawThemedButton(Canvas canvas, Paint paint, Rect rect,
            CandidateStyle style, boolean pressed) {
        throw new UnsupportedOperationException("gap");
    }

    /** Draws the theme's icon of the given key, centred in rect, with the paint's colour. */
    public static final void drawThemedIcon(Canvas canvas, Paint paint, Rect rect, Bitmap icon,
            int key) {
        throw new UnsupportedOperationException("gap");
    }

    /** Height of the theme's key icons. */
    public static final int iconHeight() {
        throw new UnsupportedOperationException("gap");
    }

    /** Badge image (64 left badge, 65 badge, 67 extra mark). */
    public static final Bitmap getBadge(byte id) {
        throw new UnsupportedOperationException("gap");
    }

    /** Loads the skin of the given name into this loader's slot. */
    public final void load(byte slot, String name, boolean apply) {
        throw new UnsupportedOperationException("gap");
    }

    public final void clean() {
        subConfig = null;
    }
}
