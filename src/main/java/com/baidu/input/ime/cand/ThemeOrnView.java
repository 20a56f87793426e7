package com.baidu.input.ime.cand;

import android.widget.PopupWindow;

// The window of a theme ornament shown over the keyboard.
public final class ThemeOrnView extends PopupWindow {
}
