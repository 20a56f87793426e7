package com.baidu.util;

import android.content.Context;

public final class SettingsUtil {
    // Run by the main settings screen on resume (SDK 5 and up); what it checks is not visible.
    public static void check(Context context) {
        throw new UnsupportedOperationException("gap");
    }
}
