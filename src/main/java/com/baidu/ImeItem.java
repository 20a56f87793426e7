package com.baidu;

// Candidate panels a keyboard map opens, by panel name: label for its list (function keys 1 and 7), text for its
// locked panel (function key 9).
public final class ImeItem {
    public String label;
    public String text;
}
