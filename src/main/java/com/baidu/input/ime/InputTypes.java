package com.baidu.input.ime;

public final class InputTypes {
    // Whether the keyboard of that input type is the alternative layout (its tip key is '7', not '3').
    public static boolean isAltLayout(int type) {
        throw new UnsupportedOperationException("gap");
    }
}
