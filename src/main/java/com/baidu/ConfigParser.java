/*
 * Reads a byte buffer of bracketed sections and feeds each one to subclass hooks. load splits the
 * buffer at '[' bytes that start a line and passes each span to parseSection. parseSection decodes
 * a three-byte id and a decimal index from the header, calls onKey, then turns each key=value line
 * into an onEntry call with the value left in lineBuffer. Keys become numeric codes by lookup in a
 * shared length-prefixed name table, read once from the params asset. Values must be read inside
 * onEntry, because load clears lineBuffer when it finishes.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

/**
 * Parses sections of the form [id number] followed by key=value lines.
 * Keys are resolved against the "params" table.
 */
public abstract class ConfigParser {
    /**
     * Holds key bytes while a key is scanned, then the value bytes; it is reallocated at 64 bytes
     * for each section and set to null at the end of load.
     */
    protected byte[] lineBuffer;

    /**
     * Shared by all instances and loaded only by the first constructor that finds it null.
     */
    private static byte[] paramTable;
    /**
     * Decimal number from the current section header; load sets it to -1 before the first section.
     */
    protected int sectionIndex;
    /**
     * Buffer being parsed; it is kept after load unless releaseSource is true.
     */
    protected byte[] sourceBytes;
    protected boolean loaded;
    protected static Context appContext;

    /**
     * Reads appContext when loading the name table, so setContext must have run before the first
     * instance is created.
     */
    protected ConfigParser() {
        if (paramTable == null) {
            paramTable = AssetUtil.readAsset(appContext, "params");
        }
        loaded = false;
    }

    /**
     * Uses the asset path when a skin is applied and the file path otherwise; both names come from
     * ResourceStrings.buildPath.
     */
    public static final byte[] loadResource(String resName, byte resType) {
        return ImeState.isSkinApplied ?
                AssetUtil.readAsset(appContext, ResourceStrings.buildPath(resName, resType)) :
                AssetUtil.readFile(ResourceStrings.buildPath(resName, resType),
                        false);
    }

    public static final void setContext(Context context) {
        // A null context is ignored, so any earlier context stays; the application context is
        // stored so it outlives an Activity.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * offset is the byte after '[' and size is the exclusive end of the section; headers shorter
     * than five bytes are skipped with no callbacks.
     */
    protected final void parseSection(int offset, int size) {
        if (offset + 5 > size) {
            return;
        }
        // The first three header bytes form the id, most significant first: bytes 1, 2, 3 give
        // 0x010203 (66051).
        int sectionId = (sourceBytes[offset + 0] << 16) |
                (sourceBytes[offset + 1] << 8) |
                sourceBytes[offset + 2];
        sectionIndex = 0;
        int cursor = offset + 3;
        // Collects every digit up to ']' as one decimal number and ignores other bytes, so ' 12]'
        // yields 12 for onKey to read.
        while (cursor < size) {
            byte ch = sourceBytes[cursor];
            if (ch == 93) {
                break;
            }
            if (48 <= ch && ch <= 57) {
                sectionIndex *= 10;
                sectionIndex += ch & 15;
            }
            cursor++;
        }

        onKey(sectionId);

        // Steps past ']' and an optional CR LF, so the first key starts on the next line.
        cursor++;

        if (cursor < size && sourceBytes[cursor] == 13) {
            cursor++;
        }
        if (cursor < size && sourceBytes[cursor] == 10) {
            cursor++;
        }
        // readingLine is true while a key is scanned and false once '=' is seen; paramCode holds
        // the matched key code for the current line.
        boolean readingLine = true;
        int bufferLen = 0;
        int paramCode = 0;
        lineBuffer = new byte[64];
        int i = 0;
        int remaining = 0;
        int tableLen = paramTable.length;
        while (cursor < size) {
            byte ch = sourceBytes[cursor];
            // A line ends at LF or at the last byte of the section; that last byte is still kept
            // as value text, while a key with no '=' is dropped by clearing paramCode.
            if ((ch == 10) || (cursor + 1 >= size)) {
                if (cursor + 1 >= size) {
                    if (readingLine) {
                        paramCode = 0;
                    }
                    else if ((ch > 32) || (ch < 0)) {
                        if (bufferLen < 64) {
                            lineBuffer[bufferLen] = ch;
                            bufferLen++;
                        }
                    }
                }
                // Only lines with a known key and a non-empty value reach onEntry.
                if ((paramCode > 0) && (bufferLen > 0)) {
                    onEntry(sectionId, paramCode, bufferLen);
                }
                paramCode = 0;
                bufferLen = 0;
                readingLine = true;
            }
            else if ((ch == 61) && (readingLine)) {
                // The table holds length-prefixed key names from offset 3; a key's code is its 1-based position.
                int code = 0;
                int idx = 3;
                while (true) {
                    // End of table without a match; paramCode is still 0 here.
                    if (idx >= tableLen) {
                        code = paramCode;
                        break;
                    }
                    if (remaining == 0) {
                        remaining = paramTable[idx];
                        code++;
                        // Only names whose length equals the key length are compared byte by byte;
                        // with names 'abc' then 'xy' and key 'xy', 'abc' is skipped as code 1 and
                        // 'xy' matches as code 2.
                        if (bufferLen == remaining) {
                            i = 0;
                        }
                        else {
                            idx += remaining;
                            remaining = 0;
                        }
                    }
                    else {
                        remaining--;
                        if (paramTable[idx] == lineBuffer[i]) {
                            i++;
                            if (remaining == 0) {
                                break;
                            }
                        }
                        else {
                            // A mismatch skips the rest of this name, so idx++ lands on the next
                            // length byte.
                            idx += remaining;
                            remaining = 0;
                        }
                    }
                    idx++;
                }
                bufferLen = 0;
                readingLine = false;
                paramCode = code;
            }
            else if (readingLine) {
                // Key bytes at or below space, and bytes with the high bit set, are dropped.
                if ((ch > 32) && (bufferLen < 64)) {
                    lineBuffer[bufferLen] = ch;
                    bufferLen++;
                }
            }
            else if (ch == 32) {
                // In a value, spaces are kept only after the first value byte, so leading spaces
                // vanish while inner and trailing ones stay.
                if ((bufferLen > 0) && (bufferLen < 64)) {
                    lineBuffer[bufferLen] = ch;
                    bufferLen++;
                }
            }
            else if (((ch > 32) || (ch < 0)) && (bufferLen < 64)) {
                lineBuffer[bufferLen] = ch;
                bufferLen++;
            }
            cursor++;
        }
    }

    /**
     * Called once per section after sectionIndex is set and before any onEntry for that section.
     */
    protected abstract void onKey(int key);

    /**
     * Receives the section id, the 1-based code of the key in the name table and the value length;
     * the value is lineBuffer[0..length).
     */
    protected abstract void onEntry(int key, int paramCode, int length);

    /**
     * Splits the value at commas into an array of pSize ints, ignoring other non-digit bytes; a
     * '-' anywhere in an item negates it, so '12,-3,4' gives {12, -3, 4}. pSize must be at least
     * the item count, and unused slots stay 0.
     */
    protected final int[] parseIntList(int size, int pSize) {
        int[] numb = new int[pSize];
        int cur = 0;
        int pCur = 0;
        boolean negative = false;
        for (int i = 0; i < size; i++) {
            if (lineBuffer[i] == 45) {
                negative = true;
            }
            if (lineBuffer[i] == 44) {
                if (negative) {
                    cur = -cur;
                    negative = false;
                }
                numb[pCur] = cur;
                pCur++;
                cur = 0;
            }
            else if ((48 <= lineBuffer[i]) && (lineBuffer[i] <= 57)) {
                cur = cur * 10 + lineBuffer[i] - 48;
            }
        }
        numb[pCur] = negative ? -cur : cur;
        return numb;
    }

    /**
     * Reads all digits in order and skips other bytes, so '1a2' gives 12; a byte counter is enough
     * because values are at most 64 bytes.
     */
    protected final int parseDecimal(int size) {
        int cur = 0;

        for (byte i = 0; i < size; i = (byte) (i + 1)) {
            if ((48 <= lineBuffer[i]) && (lineBuffer[i] <= 57))
                cur = cur * 10 + (lineBuffer[i] & 15);
        }
        return cur;
    }

    /**
     * Reads hex digits until the first other byte; 'A' & 15 is 1, and adding 9 gives 10.
     */
    protected final int parseHexColor(int size) {
        int cur = 0;

        for (byte i = 0; i < size; i = (byte) (i + 1)) {
            if ((65 <= lineBuffer[i]) && (lineBuffer[i] <= 70))
                cur = (cur << 4) + 9 + (lineBuffer[i] & 15);
            else if ((97 <= lineBuffer[i]) && (lineBuffer[i] <= 102))
                cur = (cur << 4) + 9 + (lineBuffer[i] & 15);
            else if ((48 <= lineBuffer[i]) && (lineBuffer[i] <= 57))
                cur = (cur << 4) + (lineBuffer[i] & 15);
            else
                break;
        }
        // A color with no alpha byte becomes opaque: 'FF0000' gives 0x00FF0000 and then
        // 0xFFFF0000, while '80FF0000' keeps alpha 0x80.
        if ((cur & 0xFF000000) == 0) {
            cur |= -16777216;
        }
        return cur;
    }

    /**
     * Sets loaded to true, or to false if parsing or a callback throws; lineBuffer is cleared in
     * both cases.
     */
    public final void load(byte[] bytes, boolean releaseSource) {
        boolean firstSection = true;
        try {
            sourceBytes = bytes;
            int bytesLen = bytes.length;
            sectionIndex = -1;
            int beginIdx = 0;
            for (int cursor = 0; cursor < bytesLen; cursor++) {
                // The first '[' always opens a section, but later ones count only after a byte of
                // 10 or less such as LF, so a '[' inside a value does not split it.
                if (bytes[cursor] == 91) {
                    if (firstSection) {
                        beginIdx = cursor + 1;
                        firstSection = false;
                    }
                    else if (bytes[cursor - 1] <= 10) {

                        if (cursor > beginIdx) {
                            parseSection(beginIdx, cursor);
                        }
                        beginIdx = cursor + 1;
                    }
                }
            }
            // Parses the last section up to the end of the buffer; with no '[' at all, the whole
            // buffer is parsed as one section from offset 0.
            if (bytesLen > beginIdx) {
                parseSection(beginIdx, bytesLen);
            }
            loaded = true;
        }
        catch (Exception exception) {
            loaded = false;
        }
        lineBuffer = null;
        if (releaseSource) {
            sourceBytes = null;
        }
    }

    /**
     * Scans headers at the buffer start or after LF and returns the largest section number among
     * those whose id equals key, or 0 if none match. Up to three non-digit bytes before ']' build
     * the id, and once three are read a different id abandons the header; numbers 2 and 7 for a
     * matching id give 7.
     */
    protected final int findMaxForKey(byte[] bytes, int key) {

        boolean readingId = false;
        int i = 0;
        int id = 0;
        int number = 0;
        int maxNumber = 0;
        int idSize = 3;
        for (int cursor = 0; cursor < bytes.length; cursor++) {
            byte ch = bytes[cursor];

            if (readingId) {
                if ((48 <= ch) && (ch <= 57)) {
                    number = number * 10 + (ch & 15);
                }
                else if (93 == ch) {
                    if ((key == id) && (number > maxNumber)) {
                        maxNumber = number;
                        readingId = false;
                    }
                    else {
                        readingId = false;
                    }
                }
                else {
                    if ((i < 3)) {
                        id = (id << 8) + ch;
                        i++;
                    }
                    if (i >= idSize) {
                        if (key != id) {
                            readingId = false;
                        }
                    }
                }
            }
            else if (91 == ch) {
                if ((cursor == 0) || (10 == bytes[cursor - 1])) {
                    number = 0;
                    id = 0;
                    i = 0;
                    readingId = true;
                }
            }
        }

        return maxNumber;
    }
}
