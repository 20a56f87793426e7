package com.baidu;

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
     * Reads the layout file at path; its format is not known.
     */
    public void init() {
        throw new UnsupportedOperationException("gap");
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
