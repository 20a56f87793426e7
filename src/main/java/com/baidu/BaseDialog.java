package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress and message dialog driven by worker results: a worker calls onResult and then posts
 * this object, whose run() handles the result on the main thread.
 */
public class BaseDialog implements Runnable {
    protected final Context context;
    protected String dialogTitle;
    protected int status;
    protected boolean active = true;
    private ProgressDialog progress;

    public BaseDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the progress dialog with this title and message; cancelling it ends the dialog.
     */
    protected void buildProgress(String title, String message) {
        if (progress == null) {
            progress = new ProgressDialog(context);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        progress.setTitle(title);
        progress.setMessage(message);
        progress.show();
    }

    protected void showProgress(boolean show) {
        if (progress != null) {
            if (show) {
                progress.show();
            } else {
                progress.dismiss();
            }
        }
    }

    /**
     * Shows a message and returns it; a button whose text id is 0 is left out, and both buttons call
     * listener.
     */
    protected AlertDialog showMessage(String title, String message, DialogInterface.OnClickListener listener,
            int iconId, int negativeId, int positiveId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, listener);
        }
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, listener);
        }
        return builder.show();
    }

    /**
     * Called on the worker thread with the worker's step and outcome.
     */
    protected void onResult(int step, int size) {
        status = step;
    }

    /**
     * A result the subclass does not handle ends the dialog.
     */
    @Override
    public void run() {
        finish();
    }

    /**
     * Closes the dialog and, when it belongs to an activity, that activity.
     */
    public void finish() {
        active = false;
        showProgress(false);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
