package com.baidu.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public final class Base64Encoder {
    // Base64 of the text's bytes in the charset; null when the charset is unknown.
    public static String encode(String text, String charset) {
        try {
            return Base64.getEncoder().encodeToString(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
