/*
 * Wraps a BiwordUpdateTask as a download task: setRequest must come before start, and the lines
 * handed to toUI are kept for getResult before the base class passes them on.
 */
package com.baidu;

import android.content.Context;

/**
 * Runs a BiwordUpdateTask and keeps its reply lines as the result.
 */
public final class BiwordCheckTask extends DownloadTask {
    private BiwordUpdateTask request;
    private String[] result;

    public BiwordCheckTask(Context context, DownloadListener listener) {
        super(context, listener);
    }

    public void setRequest(BiwordUpdateTask request, String title) {
        this.request = request;
        this.title = title;
    }

    public String[] getResult() {
        return result;
    }

    @Override
    protected void start() {
        request.connect();
    }

    @Override
    public void cancel() {
        // The request is cancelled first, and then the base task's own cancel runs.
        request.cancel(true);
        super.cancel();
    }

    @Override
    public void toUI(int type, String[] result) {
        this.result = result;
        super.toUI(type, result);
    }
}
