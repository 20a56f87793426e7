package com.baidu;

import android.content.Context;
import android.os.Handler;

import com.baidu.input.pub.ImeState;

/**
 * Imports a downloaded word file into the engine (kind as PlImportWords takes it), then reports
 * toUI(type, 1) on success or toUI(type, 0) on the main thread.
 */
public final class FileImportThread extends Thread {
    private final UiMessageReceiver receiver;
    private final int type;
    private final int kind;
    private final String path;
    private final Context context;

    public FileImportThread(UiMessageReceiver receiver, int type, int kind, String path, Context context) {
        this.receiver = receiver;
        this.type = type;
        this.kind = kind;
        this.path = path;
        this.context = context;
    }

    @Override
    public void run() {
        int count = -1;
        try {
            synchronized (ImeState.engine) {
                count = ImeState.engine.PlImportWords(path, kind);
            }
        } catch (Exception e) {
            count = -1;
        }
        final int status = count >= 0 ? 1 : 0;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.toUI(type, status);
            }
        });
    }
}
