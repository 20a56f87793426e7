package com.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baidu.input.noti.NotificationHelper;
import com.baidu.input.noti.NotificationItem;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.R;

/**
 * The version check, started by its constructor: asks the server for a newer version than this one
 * (its version code). The reply is lines: "T", the version name, the package, then url, hash and
 * length of the package and, when one comes along, of its bigram dictionary; or "F" and the name.
 * background: a newer version is downloaded at once (InstallerDialog); showResult: the outcome is
 * shown, a newer version offered for download, and the activity it runs in ends with the dialog;
 * neither: a newer version posts notice 16.
 */
public final class UpdateTask extends HttpTask implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private final Context context;
    private final boolean background;
    private final boolean showResult;
    private BiwordInfo mainUpdate;
    private BiwordInfo biwordUpdate = new BiwordInfo();
    private String packageName;

    public UpdateTask(Context context, boolean background, boolean showResult, Object callback) {
        super(null);
        this.context = context;
        this.background = background;
        this.showResult = showResult;
        url = ResourceStrings.urls[37] + "ver=" + ImeState.versionCode;
        setContext(context);
        connect();
    }

    private static BiwordInfo info(String[] lines, int at, String filePath) {
        BiwordInfo info = new BiwordInfo();
        info.downloadUrl = lines[at];
        info.hash = lines[at + 1];
        info.length = Integer.parseInt(lines[at + 2]);
        info.filePath = filePath;
        return info;
    }

    @Override
    protected void onResponse(byte[] data) {
        String[] lines = data == null ? new String[0] : new String(data).split("\n");
        String message;
        if (lines.length >= 6 && lines[0].equals("T")) {
            mainUpdate = info(lines, 3, ImeState.logDir + lines[3].substring(lines[3].lastIndexOf('/') + 1));
            if (lines.length >= 9) {
                biwordUpdate = info(lines, 6, ImeState.logDir + ResourceStrings.fileNames[13]);
            }
            packageName = lines[2];
            message = context.getString(R.string.ime_upgraded) + " " + lines[1];
            if (background) {
                download();
            } else if (!showResult) {
                if (ImeState.notificationManager == null) {
                    ImeState.notificationManager = new NotificationHelper(context.getApplicationContext());
                    ImeState.notificationManager.initialize();
                }
                NotificationItem notice = ImeState.notificationManager.getItem(16);
                if (notice == null || notice.isDismissed) {
                    ImeState.notificationManager.showNotification(16, 0, message);
                }
            }
        } else {
            message = lines.length > 1 && lines[0].equals("F") ? ResourceStrings.texts[27] : context.getString(R.string.mm_nonet);
        }
        if (showResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(message)
                    .setPositiveButton(R.string.bt_confirm, mainUpdate != null ? this : null);
            if (mainUpdate != null) {
                builder.setNegativeButton(R.string.bt_cancel, null);
            }
            builder.show().setOnDismissListener(this);
        }
    }

    // Downloads the package and its dictionary in a notification; the package goes to the installer.
    private void download() {
        ResultUploader.offered = packageName;
        ImeState.installerDialog = new InstallerDialog(mainUpdate, biwordUpdate, showResult, context.getApplicationContext());
        ImeState.installerDialog.start();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        download();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
