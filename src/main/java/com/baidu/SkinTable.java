/*
 * Loads the skin table that describes candidate styles and the image pages they draw from. init
 * reads the table, and load parses it through onKey and onEntry into 1-based CandidateStyle
 * entries. addKeyString turns each STY image name into an id whose high 16 bits select a page and
 * whose low 16 bits select a patch. The distinct page names are kept as a length-prefixed list
 * written over the front of sourceBytes. init then reads that list back and loads one
 * NinePatchImage per name in the same order, so getPatch can resolve the ids.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.ImeState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ResourceStrings;

public final class SkinTable extends ConfigParser {
    /**
     * Codes of the GLO entries that give the entry count and the flags.
     */
    public static final int TMX = 28;
    public static final byte NSTYLE = 55;
    
    private int entryCount = 0;
    private int pageCount;
    private NinePatchImage[] pages;
    public CandidateStyle[] entries;
    public short flags;
    
    /**
     * Example: id 0x00020005 selects patch 5 of page 2; id 0 or any out-of-range part gives null.
     */
    public final ImageResource getPatch(int id) {
        if (id != 0 && entryCount > 0) {
            int n = id >> 16;
            if (pages != null && n >= 0 && n < pages.length &&
                pages[n] != null && pages[n].patches != null) {
                id = id & 0xFFFF;
                if (id <= pages[n].patchCount &&
                    id < pages[n].patches.length) return pages[n].patches[id];
            }
        }
        return null;
    }
    
    /**
     * Entries are 1-based, so id 0 returns null.
     */
    public final CandidateStyle getEntry(int id) {
        if (entries != null) {
            if (id > 0 && id < entries.length)
                return entries[id];
        }
        return null;
    }
    
    // registers an image name; returns its page index in the high word
    private final int addKeyString(int v) {
        // Reads the patch number from the digits after the last comma, least significant first.
        // For the line "keys,12" (v = 7), patch becomes 12 and v becomes 4, leaving "keys" as the
        // name. Index 0 is never examined, and without a comma every digit from index 1 on counts.
        int patch = 0;
        int multi = 1;
        for (int n = v - 1; n > 0; n --) {
            byte b = lineBuffer[n];
            if (b == ',') { // END MARK
                v = n;
                break;
            }
            if (b >= '0' && b <= '9') {
                patch += (b & 0x0F) * multi;
                multi *= 10;
            }
        }
        int match = 0;
        int offset = 0;
        int len = sourceBytes.length;
        // Walks the pageCount names already stored; on a match the loop breaks with match as that
        // name's index.
        while (offset < len && match < pageCount) {
            if (v == sourceBytes[offset]) { // length of the name
                offset ++;
                int l = 0; // internal string search
                while (l < v) {
                    if (lineBuffer[l] != sourceBytes[offset]) break;
                    l ++;
                    offset ++;
                }
                if (l >= v) break;
                // Skips the rest of a name that began matching: l bytes were compared, and the
                // offset++ below passes the last one.
                offset += (v - l - 1);
            } else offset += sourceBytes[offset];
            match ++;
            offset ++;
        }
        // A new name is appended after the last stored one and becomes page pageCount; if it would
        // not fit in sourceBytes, 0 is returned, which getPatch treats as no image.
        if (match >= pageCount) {
            if (offset < 0 || v < 0 || offset + 1 + v > len) return 0;
            sourceBytes[offset] = (byte) v;
            offset ++;
            System.arraycopy(lineBuffer, 0, sourceBytes, offset, v);
            pageCount ++;
        }
        return patch | (match << 16);
    }
    
    /**
     * Expects entries to have been allocated from the GLO entry count; null slots are skipped.
     */
    public final void scaleEntries(float density) {
        int len = entries.length;
        for (int n = 0; n < len; n ++) {
            if (entries[n] != null)
                entries[n].scale(density);
        }
    }
    
    public final void clean() {
        entries = null;
        if (pages != null) {
            for (int n = 0; n < pageCount; n ++) {
                if (pages[n] == null) continue;
                pages[n].clean();
                pages[n] = null;
            }
            pages = null;
        }
        flags = 0;
        loaded = false;
    }

    @Override
    protected final void onKey(int id) {
        switch (id) {
            // Only sections numbered within the allocated entry count get a style object.
            case 0x535459: // "STY"
                if (entries != null && sectionIndex >= 0 &&
                    sectionIndex <= entryCount && sectionIndex < entries.length)
                    entries[sectionIndex] = new CandidateStyle();
                break;
        }
    }
        
    @Override
    protected final void onEntry(int id, int code, int len) {
        switch (id) {
            case 0x474C4F: // "GLO"
                switch (code) {
                    case TMX:
                        // With no skin applied, the count comes from the findMaxForKey scan in
                        // init and this line's value is ignored; either way the array gets one
                        // extra slot for 1-based numbering.
                        if (ImeState.isSkinApplied) entryCount = parseDecimal(len);
                        if (entryCount < 0) entryCount = 0;
                        entries = new CandidateStyle[entryCount + 1]; // 1 based
                        break;
                        
                    case NSTYLE:
                        flags = (short) parseDecimal(len);
                        break;
                }
                break;
            case 0x535459: // "STY"
                if (entries != null && sectionIndex >= 0 &&
                    sectionIndex <= entryCount && sectionIndex < entries.length &&
                    entries[sectionIndex] != null) {
                    // Codes 1 and 2 carry image names and are stored as page and patch ids; every
                    // other code goes to the style itself.
                    switch (code) {
                        case 0x01:
                            entries[sectionIndex].normalImageId =
                                addKeyString(len);
                            break;
                        case 0x02:
                            entries[sectionIndex].pressedImageId =
                                addKeyString(len);
                            break;
                        default:
                            entries[sectionIndex].applyProperty(
                                code, lineBuffer, len);
                            break;
                    }
                }
                break;
        }
    }

    public final void init() {
        String bin = ResourceStrings.resolveName(ResourceStrings.fileNames[22], !ImeState.isSkinApplied);
        sourceBytes = loadResource(bin, (byte)0);
        // Without a table, the saved skin choice is removed and entries stay null.
        if (sourceBytes == null) { // NO RESOURCE AVAILABLE
            SharedPreferences.Editor se = appContext.getSharedPreferences(
                appContext.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).edit();
            se.remove("SKT1"); // RESET SKIN SETTING DATA
            se.commit();
            return;
        }
        // addKeyString appends page names counting from this value, so it must be zero before
        // parsing.
        pageCount = 0;
        if (!ImeState.isSkinApplied) {
            entryCount = findMaxForKey(sourceBytes, 0x535459);
        }
        load(sourceBytes, false);
        String str;
        if (pageCount > 0) {
            pages = new NinePatchImage[pageCount]; // LOAD IMAGES
            int offset = 0;
            // Reads names in the order addKeyString stored them, so pages[n] matches page index n
            // in the ids; a malformed length stops the loop, and a name that cannot be decoded
            // leaves that page null.
            for (byte n = 0; n < pageCount; n ++) {
                if (offset >= sourceBytes.length) break;
                byte byteLen = sourceBytes[offset ++];
                if (byteLen < 0 || offset + byteLen > sourceBytes.length) break;
                str = null;
                try {
                    str = new String(sourceBytes, offset, byteLen, "UTF-8");
                } catch (Exception e) {}
                offset += byteLen;
                if (str == null) continue;
                pages[n] = new NinePatchImage();
                pages[n].loadFromFile(str);
            }
            // Every page has been loaded by this point, so the shared night-mode pixel buffer is
            // released.
            if (ImeSettings.nightMode) NinePatchImage.nightPixels = null;
        }
        sourceBytes = null;
    }
}
