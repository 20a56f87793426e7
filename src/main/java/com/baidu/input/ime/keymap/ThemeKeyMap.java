/*
 * Key map whose prepare step builds the pinyin mask state on first use. It picks a highlight
 * colour that contrasts with the theme colour and dims it in night mode.
 */
package com.baidu.input.ime.keymap;

import com.baidu.CandidateStyle;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeState;

public final class ThemeKeyMap extends KeyMap {

    public ThemeKeyMap(byte type) {
        super(type);
    }

    @Override
    protected final void prepare() {
        if (!pyMaskEnabled) {
            return;
        }

        if (ImeState.isNumericMode) {
            ImeState.isNumericMode = false;
            refreshPyMask();
            pyMaskEnabled = true;
        }

        if (maskedKeys == null) {
            maskDirty = true;
            maskedKeys = new byte[27];
            themeColor = 0;

            fillTheme((byte) 3);

            int red = (themeColor >> 16) & 0xFF;
            int green = (themeColor >> 8) & 0xFF;
            int blue = themeColor & 0xFF;

            if (themeColor == 0) {
                themeColor = 0xFFE5DF8A;
            } else {
                // Brightness is (2R + 5G + B) / 8. Grey 0x808080 gives 128, below 170, so the
                // first constant; white gives 255 and the second. Alpha is masked out and does not
                // count.
                if (((red << 1) + (green * 5) + blue) >> 3 < 170) {
                    themeColor = 0xFFE5DF8A;
                } else {
                    themeColor = 0xFF3C6BAF;
                }
            }

            if (ImeSettings.nightMode) {
                themeColor = CandidateStyle.halveColorChannels(themeColor);
            }
        }

        // The first build sets maskDirty, so the mask is cleared at least once.
        if (maskDirty) {
            clearPyMask();
        }
    }
}
