/*
 * Classifies the active network for callers that need a connection kind or the mobile APN name.
 * Both public methods go through activeNetwork, so a missing connectivity service or no active
 * network reads as no connection (0) or a null APN.
 */
package com.baidu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    // 0 no connection, 1 mobile 2G, 2 other mobile, 3 Wi-Fi or any other direct link.
    public static byte getNetworkType(Context context) {
        NetworkInfo ni = activeNetwork(context);
        if (ni == null || !ni.isConnected()) {
            return 0;
        }
        // Any type other than mobile, such as Wi-Fi or Ethernet, returns 3 without looking at the
        // subtype.
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 3;
        }
        // The listed subtypes are the older 2G radios; every other mobile subtype, 3G and LTE
        // among them, falls to 2.
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            default:
                return 2;
        }
    }

    // The active network's extra info (the APN name on mobile), or null.
    public static String getApnName(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni == null ? null : ni.getExtraInfo();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
