package com.baidu.input.ime;

public final class ThemeManager {
    public void refresh() {
        throw new UnsupportedOperationException("gap");
    }

    public void append(int candIndex) {
        throw new UnsupportedOperationException("gap");
    }
}
