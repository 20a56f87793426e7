package com.baidu;

import android.os.Handler;

/**
 * Runs execute() on its own thread; when a handler is given, it gets message `what` afterwards.
 */
public abstract class BackgroundTask extends Thread {
    private final Handler handler;
    private final int what;

    public BackgroundTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    protected abstract void execute();

    @Override
    public final void run() {
        execute();
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
