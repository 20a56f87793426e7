package com.baidu.util;

import android.content.Context;

import com.baidu.util.account.LoginShareListener;

// Stand-in for the sign-in SDK's check of the account settings (outside code), run by the main settings
// screen on resume. No sign-in service runs here, so the check finds nobody signed in and tells the
// registered account listeners so.
public final class SettingsUtil {
    public static void check(Context context) {
        synchronized (LoginShareListener.LISTENERS) {
            for (LoginShareListener listener : LoginShareListener.LISTENERS) {
                listener.onLoginShare(null);
            }
        }
    }
}
