package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.baidu.input_spec.R;

import java.util.HashMap;

/**
 * A download-like job registered under a slot number, which is also its notification id. The
 * listener is asked before each notification update and when the job ends.
 */
public abstract class DownloadTask implements TaskHost {
    private static final String CHANNEL = "download";
    private static final HashMap<Integer, DownloadTask> tasks = new HashMap<Integer, DownloadTask>();

    protected final Context context;
    protected final DownloadListener listener;
    protected String title;
    protected volatile boolean cancelled;
    private int slot;
    private Notification.Builder notification;
    private boolean finished;
    private boolean result;
    private String message;

    protected DownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Registers the task under slot, replacing any task there, and starts it.
     */
    public static void startTask(int slot, DownloadTask task) {
        synchronized (tasks) {
            tasks.put(slot, task);
        }
        task.slot = slot;
        if (task.listener.onStatusChanged(task, 1)) {
            task.offerCancelDialog();
            task.setStatus(1);
        }
        task.start();
    }

    /**
     * Unregisters the task of slot and cancels it.
     */
    public static void removeTask(int slot) {
        DownloadTask task;
        synchronized (tasks) {
            task = tasks.remove(slot);
        }
        if (task != null) {
            task.cancel();
        }
    }

    public static boolean isTaskActive(int slot) {
        synchronized (tasks) {
            return tasks.containsKey(slot);
        }
    }

    /**
     * Shows this task in the notification of slot; a null notification starts a new one.
     */
    public void bindNotification(int slot, Notification.Builder notification) {
        this.slot = slot;
        this.notification = notification;
    }

    public Notification.Builder getNotification() {
        return notification;
    }

    public boolean isSuccessful() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Stops the work; an unfinished task also drops its notification.
     */
    public void cancel() {
        cancelled = true;
        if (!finished) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(slot);
        }
    }

    /**
     * Starts the work, which ends with finish().
     */
    protected abstract void start();

    /**
     * A task that runs an HttpTask ends with its reply.
     */
    @Override
    public void toUI(int type, String[] result) {
        finish(result != null);
    }

    /**
     * Ends the work with its result; the listener is told on the main thread.
     */
    protected final void finish(final boolean ok) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finished = true;
                result = ok;
                if (!cancelled && listener.onStatusChanged(DownloadTask.this, 3)) {
                    setStatus(3);
                }
            }
        });
    }

    /**
     * Reports progress in percent, if the listener lets it show.
     */
    protected final void progress(int percent) {
        if (listener.onStatusChanged(this, 2)) {
            Notification.Builder n = builder();
            n.setOngoing(true);
            n.setProgress(100, percent, false);
            post(n);
        }
    }

    /**
     * Shows the status in the notification: running, or finished with the message.
     */
    public void setStatus(int status) {
        Notification.Builder n = builder();
        if (status == 3) {
            finished = true;
            n.setSmallIcon(android.R.drawable.stat_sys_download_done);
            n.setProgress(0, 0, false);
            n.setOngoing(false);
            n.setAutoCancel(true);
            n.setContentText(message);
            n.setContentIntent(null);
            Intent intent = listener.getStatusIntent(this, status);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                n.setContentIntent(PendingIntent.getActivity(context, slot, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } else {
            n.setOngoing(true);
            n.setProgress(100, 0, true);
        }
        post(n);
    }

    private Notification.Builder builder() {
        if (notification == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(context, CHANNEL);
        }
        notification.setContentTitle(title).setSmallIcon(android.R.drawable.stat_sys_download);
        return notification;
    }

    private void post(Notification.Builder n) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(slot, n.build());
    }

    /**
     * When started from an activity, offers the listener's dialog, whose positive button cancels.
     */
    private void offerCancelDialog() {
        DialogMessage dialog = new DialogMessage();
        listener.onPrepareDialog(this, dialog);
        if (dialog.text != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(dialog.text)
                    .setPositiveButton(android.R.string.cancel, dialog.listener)
                    .show();
        }
    }
}
