package com.baidu.input.pub;

// One candidate or text item as the engine and the handwriting recogniser hand it out.
public final class CoreString {
    // Flag bits; 1 (association or contact) and 2 (show pinyin) are also set by callers.
    static final short ASSOC = 1;
    static final short PINYIN = 2;
    static final short USER = 4;
    static final short PHRASE = 8;
    static final short EN = 16;
    static final short LX = 32;
    static final short SYMLX = 64;
    static final short TOPPRED = 128;
    static final short GRAMCJ = 256;
    static final short BW_OLDDEF = 512;
    static final short LIMIT = 1024;
    static final short LISTLOCK = 2048;

    public String value;
    public int index;
    public byte emojiIndex = -1;
    public boolean multiLines;
    private short flags;
    private byte[] pinyin;

    // A null source clears the record.
    public void copy(CoreString src) {
        if (src == null) {
            value = null;
            index = 0;
            emojiIndex = -1;
            multiLines = false;
            flags = 0;
            pinyin = null;
        } else {
            value = src.value;
            index = src.index;
            emojiIndex = src.emojiIndex;
            multiLines = src.multiLines;
            flags = src.flags;
            pinyin = src.pinyin;
        }
    }

    public boolean isAvailable() {
        return value != null && value.length() > 0;
    }

    // Index -14 is the icon row, laid out without text.
    public boolean isOccupted() {
        return isAvailable() || index == -14;
    }

    public boolean isEmoji() {
        return emojiIndex >= 0;
    }

    public boolean hasFlag(short flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(short flag) {
        flags |= flag;
    }

    // Letters in [0..9], their count in [10], the tone in [11] and the toned letter in [12].
    public byte[] getPinyin() {
        return pinyin;
    }

    public void setPinyin(byte[] p) {
        pinyin = p;
        if (p != null) {
            flags |= PINYIN;
        }
    }

    public boolean canDel() {
        return hasFlag(USER);
    }

    public boolean isPhrase() {
        return hasFlag(PHRASE);
    }

    public boolean isEn() {
        return hasFlag(EN);
    }

    public boolean isLX() {
        return hasFlag(LX);
    }

    public boolean isSymLX() {
        return hasFlag(SYMLX);
    }

    public boolean isTopPred() {
        return hasFlag(TOPPRED);
    }

    public boolean isGramCJ() {
        return hasFlag(GRAMCJ);
    }

    public boolean isBW_OldDef() {
        return hasFlag(BW_OLDDEF);
    }

    public boolean canLimit() {
        return hasFlag(LIMIT);
    }

    public boolean isListItemLock() {
        return hasFlag(LISTLOCK);
    }
}
