package com.baidu;

import android.content.Context;

import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;

// Checks in the background, when there is a network, with the server: its status (pref 1805), the
// day's usage report, the version check (notice 16 for a newer version) and, in the user experience
// plan, the upload of the input log, then the crash and input logs of the crash list.
// ImeState.isNetworkReady is set while it runs, and its readers start no second check or update
// meanwhile.
public class NetCheckThread extends Thread implements TaskHost {
    private final Context context;

    public NetCheckThread(Context context, boolean notify) {
        // no caller passes true
        if (notify) {
            throw new UnsupportedOperationException("gap");
        }
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        ImeState.isNetworkReady = true;
        DeviceUtil.updateProxySettings(context);
        if (ImeState.networkType != 0) {
            new ServerStatusHandler().run();
            DeviceUtil.reportDailyUsage((byte) 1, (short) 2440);
            new UpdateTask(context, false, false, null);
            ImeState.ensureCipher();
            new FileUploadTask(this, ImeState.versionCode, ImeState.keyboardType).run();
            new CrashLogUploader(context, this).run();
        }
        ImeState.isNetworkReady = false;
    }

    // The upload's reply has already replaced the log and reloaded the engine.
    @Override
    public void toUI(int type, String[] result) {
    }
}
