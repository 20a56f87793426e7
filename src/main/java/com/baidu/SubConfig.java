/*
 * Style whose level and data path start from the current BitmapLoader's sub-config, so a new
 * instance inherits them; applyProperty overrides them, and init builds a ConfigLoader from the
 * path when one is set.
 */
package com.baidu;

public final class SubConfig extends StyleBase {
    public byte level;
    public ConfigLoader subConfig;
    private String dataPath;

    public SubConfig() {
        if (BitmapLoader.current != null) {
            SubConfig config =
                    BitmapLoader.current.subConfig;
            if (config != null) {
                level = config.level;
                dataPath = config.dataPath;
            }
        }
    }

    /**
     * Only keys 4 and 62 are used; other keys are ignored.
     */
    public final void applyProperty(int key, byte[] data, int len) {
        switch (key) {
            case 4:
                level = (byte) readInt(data, len);
                break;
            case 62:
                dataPath = new String(data, 0, len);
        }
    }

    public final void init() {
        if (dataPath != null) {
            subConfig = ConfigLoader.create(dataPath);
            subConfig.init();
        }
    }
}
