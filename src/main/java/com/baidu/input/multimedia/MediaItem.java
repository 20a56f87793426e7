package com.baidu.input.multimedia;

/**
 * A multimedia entry of the media bar: its type (the page ImeMultiMediaActivity opens), its group
 * and its sub type.
 */
public final class MediaItem {
    private final byte type;
    private final byte groupIndex;
    private final byte subType;

    public MediaItem(byte type, byte groupIndex, byte subType) {
        this.type = type;
        this.groupIndex = groupIndex;
        this.subType = subType;
    }

    public final byte getType() {
        return type;
    }

    public final byte getGroupIndex() {
        return groupIndex;
    }

    public final byte getSubType() {
        return subType;
    }
}
