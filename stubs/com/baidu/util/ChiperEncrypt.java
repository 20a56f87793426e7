// Stand-in for the cipher applied to outgoing data: AES/CBC on the JDK with the stand-in's own
// key, a fresh IV ahead of each result, so the receiving side can reverse it.
package com.baidu.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ChiperEncrypt {
    private static final byte[] KEY = "ImeSpecStandKey1".getBytes();
    private SecretKeySpec key;
    private SecureRandom random;

    public void open() {
        key = new SecretKeySpec(KEY, "AES");
        random = new SecureRandom();
    }

    public void close() {
        key = null;
        random = null;
    }

    // IV (16 bytes) followed by the AES/CBC/PKCS5 cipher text.
    public byte[] encrypt(byte[] data) {
        if (key == null) {
            throw new IllegalStateException("cipher not open");
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = c.doFinal(data);
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // The encrypted text as URL-safe Base64 without padding, fit for a query string; null when the
    // charset is unknown.
    public String encode(String text, String charset) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypt(text.getBytes(charset)));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
