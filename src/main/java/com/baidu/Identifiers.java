package com.baidu;

import android.content.Context;
import android.provider.Settings;

public final class Identifiers {
    // The client's unique id: the device's Android id.
    public static String getCuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
