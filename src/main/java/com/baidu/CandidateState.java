package com.baidu;

import android.graphics.Rect;

import com.baidu.input.pub.ImeState;

/**
 * The candidate bar's description: its bounds, its mode and the skin layout of its button regions
 * and candidate strip.
 */
public final class CandidateState {
    public Rect bounds = new Rect();
    public int mode;
    public Layout layout;

    /** The bar spans the keyboard's width (keyboardViewWidth); its top and height are the skin's. */
    public final void measure() {
        bounds.right = bounds.left + ImeState.keyboardViewWidth;
    }

    /** Button regions (1-based) and the tab styles of the bar. */
    public static final class Layout {
        public short tabTextStyleId;
        public short tabStyleId;
        public short tabBorderStyleId;
        public short activeTabStyleId;
        // Filled by the skin loader: regions by bar position, buttons by id (alternates).
        public CandButton[] regions;
        public CandButton[] buttons;
        public Config config;

        public final CandButton getButton(int index) {
            return regions != null && index >= 0 && index < regions.length ? regions[index] : null;
        }

        public final CandButton getButtonById(short id) {
            return buttons != null && id >= 0 && id < buttons.length ? buttons[id] : null;
        }

        public final Config getConfig() {
            return config;
        }
    }

    /** Strip geometry and styles; padding is left, top, right, bottom. */
    public static final class Config {
        public short maxButtonId;
        public short textStyleId;
        public short backgroundStyleId;
        public short firstTextStyleId;
        public short selectedBgStyleId;
        public short itemStyleId;
        public short itemGap;
        public int[] padding = new int[4];
        public int sidebarWidth;
        public int regionCount;
        public int candPadding;
    }
}
