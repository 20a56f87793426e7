package com.baidu;

import android.content.Context;

// Checks for a new version of the input method and downloads it in the background; the constructor starts it.
public final class UpdateTask {
    public UpdateTask(Context context, boolean background, boolean showResult, Object callback) {
        throw new UnsupportedOperationException("gap");
    }
}
