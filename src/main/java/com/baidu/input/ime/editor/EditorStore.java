/*
 * Keeps one text list per language type in a single byte buffer, read from a file on first use and
 * rewritten on every save. Each record is a type byte, a two-byte big-endian length and that many
 * UTF-8 bytes. loadText finds one type's record and splits it into lines. saveText writes the new
 * record first and then copies every other type's record after it.
 */
package com.baidu.input.ime.editor;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;

public final class EditorStore {
    private static byte[] data;
    private static boolean loaded = false;

    public static final void saveText(byte langType, String str) {
        // The stored records are read first if no call has read them, so the other types' lists
        // are kept.
        loadText(langType);
        int strLength = 0;
        byte[] strBytes = null;
        if (str != null && str.length() > 0) {// record format: lang type (1 byte), text length (2 bytes), text
            try {
                strBytes = str.getBytes("UTF-8");
                strLength = strBytes.length;
            } catch (Exception ex) {
            }
        }
        int dataLen = (data != null) ? data.length : 0;
        // Sized for the new record's header and text plus all old bytes; the old record of the
        // same type is dropped, so fewer bytes may be used, and the buffer is trimmed below.
        byte[] dt = new byte[strLength + dataLen + 3];
        int dataIndex = 0;
        // A null or empty string writes no record, so saving it only deletes this type's list.
        if (strLength > 0) {
            dt[dataIndex++] = langType;
            // The length is stored high byte first, so 300 bytes are written as 0x01 then 0x2C.
            dt[dataIndex++] = (byte) (strLength >> 8);
            dt[dataIndex++] = (byte) strLength;
            System.arraycopy(strBytes, 0, dt, dataIndex, strLength);
            dataIndex += strLength;
        }
        int i = 0;
        while (i < dataLen) {
            byte b = data[i++];
            int tl = data[i] << 8 | data[i + 1] & 0xFF;
            if (langType == b) {// skip the old record of this lang type
                i += 2 + tl;
                continue;
            }
            dt[dataIndex++] = b;
            dt[dataIndex++] = data[i++];
            dt[dataIndex++] = data[i++];
            System.arraycopy(data, i, dt, dataIndex, tl);
            i += tl;
            dataIndex += tl;
        }
        data = new byte[dataIndex];
        System.arraycopy(dt, 0, data, 0, dataIndex);

        AssetUtil.writeFile(ImeState.baseDir + ResourceStrings.fileNames[30], data);
    }

    public static final String[] loadText(byte type) {
        String str = null;
        // The file is read on the first call only; later calls use the in-memory buffer, which
        // saveText keeps up to date.
        if (!loaded) {
            loaded = true;
            data = AssetUtil.readFile(ImeState.baseDir + ResourceStrings.fileNames[30], false);
        }
        if (data != null && data.length != 0) {
            for (int i = 0, len = data.length; i < len; ) {
                byte lt = data[i++];
                int tl = data[i++] << 8 | data[i++] & 0xFF;//text length
                if (type == lt) {
                    try {
                        str = new String(data, i, tl, "UTF-8");
                    } catch (Exception ex) {
                    }
                    break;
                }
                i += tl;
            }
        }
        return (str == null) ? null : str.split("\n");
    }
}
