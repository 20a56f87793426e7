package com.baidu.input.multimedia;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A media page hosted by ImeMultiMediaActivity; the activity forwards its buttons, results and
 * lifecycle to it.
 */
public interface MultiMediaItem {
    boolean checkMultiClick();

    Intent getMmIntent();

    boolean isLast();

    boolean onCancel();

    void onCancelShare();

    void onCancelUpload();

    String onCompelet(int viewId, byte operation, boolean isShare);

    void onConfigChanged(Configuration cfg);

    void onDestory();

    void onFinishPicPath();

    void setResultData(byte[] data, byte type);

    void setStartType(byte type);
}
