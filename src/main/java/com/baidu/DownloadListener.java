package com.baidu;

import android.content.Intent;

/**
 * Callbacks of a DownloadTask. Status 1 = started, 2 = progress, 3 = finished.
 */
public interface DownloadListener {
    void onPrepareDialog(DownloadTask task, DialogMessage dialog);

    /**
     * Returns true to let the task show the status in its notification.
     */
    boolean onStatusChanged(DownloadTask task, int status);

    /**
     * The Intent the notification opens for this status, or null.
     */
    Intent getStatusIntent(DownloadTask task, int status);
}
