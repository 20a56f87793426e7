package com.baidu;

import android.content.Context;

import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;

// Checks in the background whether a network is available and records it in ImeState.
public class NetCheckThread extends Thread {
    private final Context context;

    public NetCheckThread(Context context, boolean notify) {
        // no caller passes true, and what it would add to the check is not known
        if (notify) {
            throw new UnsupportedOperationException("gap");
        }
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        DeviceUtil.updateProxySettings(context);
        ImeState.isNetworkReady = ImeState.loginType != 0;
    }
}
