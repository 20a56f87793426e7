package com.baidu.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

// Packs outgoing log data before it is encrypted.
public final class DataCodec {
    // gzip of the data; null when it cannot be packed.
    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
