package com.baidu;

/**
 * Value readers for the entries of a skin config section (see ConfigParser); the value is
 * buf[0..len).
 */
public abstract class StyleBase {

    /**
     * Decimal number; other bytes are skipped, a '-' negates.
     */
    protected static int readShort(byte[] buf, int len) {
        int value = 0;
        boolean negative = false;
        for (int i = 0; i < len; i++) {
            if (buf[i] == '-') {
                negative = true;
            } else if (buf[i] >= '0' && buf[i] <= '9') {
                value = value * 10 + (buf[i] - '0');
            }
        }
        return negative ? -value : value;
    }

    /**
     * Hexadecimal number such as an ARGB colour, read like ConfigParser.parseHexColor: it stops at
     * the first non-hex byte, and a zero alpha byte is made opaque.
     */
    protected static int readInt(byte[] buf, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            int digit = Character.digit(buf[i], 16);
            if (digit < 0) {
                break;
            }
            value = (value << 4) + digit;
        }
        if ((value & 0xFF000000) == 0) {
            value |= 0xFF000000;
        }
        return value;
    }
}
