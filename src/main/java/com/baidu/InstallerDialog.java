/*
 * Runs an app update as a chain of downloads in task slot 51. execute starts the main package
 * download; when that succeeds and the biword dictionary also needs downloading, the biword
 * download follows on the same notification. A finished biword download is imported by a
 * FileImportThread whose outcome returns through toUI. Paths that succeed or cancel the biword
 * step then install the package or just record its path, depending on showResult, and end in
 * finish. The running flag and ImeState.isEmojiMode stay true from execute until finish.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.noti.NotificationHelper;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeSubConfigActivity;
import com.baidu.input_spec.R;

import java.io.File;

public class InstallerDialog extends BackgroundTask implements DialogInterface.OnClickListener, DownloadListener, UiMessageReceiver {
    public static boolean running = false;
    private BiwordInfo mainUpdate;
    private BiwordInfo biwordUpdate;
    private BiwordDownloadTask mainTask;
    private Context context;
    private DownloadTask currentTask;
    private BiwordDownloadTask biwordTask;
    private boolean showResult;

    public InstallerDialog(BiwordInfo mainUpdate, BiwordInfo biwordUpdate, boolean showResult, Context context) {
        super(null, 0);
        this.mainUpdate = mainUpdate;
        this.biwordUpdate = biwordUpdate;
        this.context = context;
        this.showResult = showResult;
    }

    //安装apk文件.
    private void installApk(boolean showResult) {
        // Without showResult the package path is stored for later use instead of launching the
        // installer now.
        if (!showResult) {
            ImeState.pendingApkPath = mainUpdate.filePath;
            return;
        }
        File install = new File(mainUpdate.filePath);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(install), "application/vnd.android.package-archive");
        // NEW_TASK is required because context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onPrepareDialog(DownloadTask downloadTask, DialogMessage dialog) {
        // Remembered so onClick cancels the download this dialog was shown for.
        currentTask = downloadTask;
        if (downloadTask == mainTask) {
            dialog.setMessage(context.getString(R.string.installer_cancel_downloading), this);
            return;
        }
        if (downloadTask == biwordTask) {
            dialog.setMessage(context.getString(R.string.ime_upgraded), this);
        }
    }

    @Override
    public boolean onStatusChanged(DownloadTask downloadTask, int status) {
        // Only status 3 is acted on; isSuccessful then decides the next step.
        if (status == 3) {
            if (downloadTask == mainTask) {
                if (downloadTask.isSuccessful()) {
                    // Chains the biword download onto the main task's notification; finish is left
                    // to the biword branch.
                    if (biwordTask.needsDownload()) {
                        biwordTask.bindNotification(51, downloadTask.getNotification());
                        DownloadTask.startTask(51, biwordTask);
                        return false;
                    } else {
                        installApk(showResult);
                        mainTask.setStatus(3);
                        finish();
                    }
                } else {
                    // A failed main download ends the run without installing.
                    finish();
                }
            } else if (downloadTask == biwordTask) {
                if (downloadTask.isSuccessful()) {
                    // The import outcome arrives later in toUI with msgType 2, which installs and
                    // finishes.
                    new FileImportThread(this, 2, 8, biwordUpdate.filePath, context).start();
                } else {
                    installApk(showResult);
                    mainTask.setStatus(3);
                    finish();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public Intent getStatusIntent(DownloadTask downloadTask, int status) {
        // Only a failed download at status 3 gets an intent, opening ImeSubConfigActivity with
        // settype 6 and the app name as title.
        if (status == 3 && !downloadTask.isSuccessful()) {
            Intent intent = new Intent();
            intent.setClass(context, ImeSubConfigActivity.class);
            intent.putExtra("settype", (byte) 6);
            intent.putExtra("title", context.getString(R.string.app_name));
            return intent;
        }
        return null;
    }

    @Override
    protected void execute() {
        try {
            ImeState.isEmojiMode = true;
            running = true;
            mainTask = new BiwordDownloadTask(context, this);
            mainTask.setup(mainUpdate, context.getString(R.string.app_name));

            biwordTask = new BiwordDownloadTask(context, this);
            biwordTask.setup(biwordUpdate, context.getString(R.string.ciku_biword));
            // When both downloads run, the main one gets the 0–80 progress range and the biword
            // one 80–100.
            if (biwordTask.needsDownload()) {
                mainTask.setProgressRange(0, 80);
                biwordTask.setProgressRange(80, 100);
            }
            mainTask.bindNotification(51, null);
            DownloadTask.startTask(51, mainTask);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Frees task slot 51 and clears the flags that execute set.
     */
    public void finish() {
        DownloadTask.removeTask(51);
        ImeState.isEmojiMode = false;
        running = false;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Cancelling the main download installs nothing;
        // cancelling the biword download still installs.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (currentTask == mainTask) {
                mainTask.cancel();
                finish();
            } else if (currentTask == biwordTask) {
                biwordTask.cancel();
                installApk(true);
                mainTask.setStatus(3);
                finish();
            }
        }
    }

    @Override
    public void toUI(int msgType, int status) {
        // Handles the biword import outcome: status 1 also shows notification 11, creating the
        // helper on first use; in every case the downloaded file is deleted and the package
        // installed.
        if (msgType == 2) {
            if (status == 1) {
                if (ImeState.notificationManager == null) {
                    ImeState.notificationManager = new NotificationHelper(context.getApplicationContext());
                    ImeState.notificationManager.initialize();
                }
                ImeState.notificationManager.showNotification(11, 0, null);
            }
            File biwordFile = new File(biwordUpdate.filePath);
            if (biwordFile.exists()) {
                biwordFile.delete();
            }
            installApk(showResult);
            mainTask.setStatus(3);
            finish();
        }
    }
}
