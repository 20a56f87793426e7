/*
 * Posts a long toast to the main looper from its own thread.
 */
package com.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// Shows a message as a toast; started by screens that finish right after.
public class MessageThread extends Thread {
    private final Context context;
    private final String message;

    public MessageThread(Context context, String message) {
        // The application context outlives the screen that finishes right after, so the toast can
        // still show.
        this.context = context.getApplicationContext();
        this.message = message;
    }

    @Override
    public void run() {
        // Toast needs a looper thread, so this thread only posts the toast and then ends.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
