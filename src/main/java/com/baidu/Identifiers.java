package com.baidu;

import android.content.Context;
import android.provider.Settings;

import com.baidu.input.pub.DeviceUtil;

public final class Identifiers {
    // The client's unique id: the MD5 of the device id and the Android id, which some devices lack.
    public static String getCuid(Context context) {
        return new String(DeviceUtil.md5HexOfString(DeviceUtil.getDeviceId(context)
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }
}
