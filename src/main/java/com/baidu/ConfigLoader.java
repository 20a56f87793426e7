package com.baidu;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

/**
 * The key layout of a skin's sub-config, loaded from the data path a SubConfig names.
 */
public final class ConfigLoader {
    public int currentKeyId;
    public int hintKeyId;
    public int secondaryHintKeyId;
    public int barKeyId;
    public int barSecondaryKeyId;
    public int barCellStyleId;
    // per hint mode 0..4
    public int[] modeHintKeyIds;
    public int[] modeSecondaryHintKeyIds;

    private final String path;
    private KeyInfo[] keys;

    private ConfigLoader(String path) {
        this.path = path;
    }

    public static ConfigLoader create(String path) {
        return new ConfigLoader(path);
    }

    /**
     * Reads the layout file at path, a skin config: [GLO] the key count and the ids of the hint,
     * bar and current keys (the mode hint ids a list of five, one per hint mode), [KEY n] key n:
     * padding, size, position (x, bottom y) and styles (text, background). Lengths are at density
     * scale 1 and are scaled to the screen here.
     */
    public void init() {
        new ConfigParser() {
            private int[] readLengths(int len, int count) {
                int[] v = parseIntList(len, count);
                for (int i = 0; i < count; i++) {
                    v[i] = (int) (v[i] * ImeState.densityScale);
                }
                return v;
            }

            @Override
            protected void onKey(int id) {
                if (id == 0x4B4559 && keys != null && sectionIndex < keys.length) { // "KEY"
                    keys[sectionIndex] = new KeyInfo();
                }
            }

            @Override
            protected void onEntry(int id, int code, int len) {
                if (id == 0x474C4F) { // "GLO"
                    switch (code) {
                        case 28: keys = new KeyInfo[parseDecimal(len) + 1]; break;
                        case 14: hintKeyId = parseDecimal(len); break;
                        case 15: secondaryHintKeyId = parseDecimal(len); break;
                        case 16: barKeyId = parseDecimal(len); break;
                        case 17: barSecondaryKeyId = parseDecimal(len); break;
                        case 18: barCellStyleId = parseDecimal(len); break;
                        case 19: currentKeyId = parseDecimal(len); break;
                        case 20: modeHintKeyIds = parseIntList(len, 5); break;
                        case 21: modeSecondaryHintKeyIds = parseIntList(len, 5); break;
                    }
                } else if (id == 0x4B4559 && keys != null && sectionIndex < keys.length) {
                    KeyInfo key = keys[sectionIndex];
                    switch (code) {
                        case 12: key.padding = readLengths(len, 4); break;
                        case 30: key.size = readLengths(len, 2); break;
                        case 13: key.position = readLengths(len, 2); break;
                        case 10:
                            int[] styles = parseIntList(len, 2);
                            key.textStyleId = styles[0];
                            key.backgroundStyleId = styles[1];
                            break;
                    }
                }
            }
        }.load(ConfigParser.loadResource(ResourceStrings.resolveName(path, !ImeState.isSkinApplied), (byte) 2), true);
    }

    /**
     * The key with this id (from 1), or null.
     */
    public KeyInfo findKey(int id) {
        if (keys != null && id > 0 && id < keys.length) {
            return keys[id];
        }
        return null;
    }
}
