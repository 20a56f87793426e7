/*
 * Runs one dictionary job for the activity: the constructor either shows an error message at once
 * or opens a progress dialog and starts a worker thread. The worker calls the engine while holding
 * its lock, stores the job type and count through onResult, then posts this dialog as a Runnable
 * to a handler of the constructing thread. There, run swaps the progress dialog for the result
 * message, and dismissing any message finishes the activity.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.R;

import java.io.File;

/**
 * The dictionary jobs of ImeUpdateActivity, run by a worker: 8 imports the file of restype 1..5
 * (1 a cell dictionary, 5 phrases) from the storage's backup folder, 11 exports words (2..4) or
 * phrases (5) there, 12 resets the dictionary of restype 1..5, 14 empties the dictionary list (the
 * cell dictionaries). The result is shown; closing it finishes the activity.
 */
public final class WordFileDialog extends BaseDialog implements DialogInterface.OnDismissListener {
    private final byte restype;
    private final String path;
    private int count;

    public WordFileDialog(Context context, final byte type, byte restype, CharSequence name) {
        super(context);
        this.restype = restype;
        dialogTitle = name != null ? name.toString() : ImeState.appTitle;
        DeviceUtil.initDirectories(context);
        // The file name comes from fileNames[60 + restype], so restype 3 reads fileNames[63] in
        // the backup folder.
        path = ResourceStrings.strings[8] + ResourceStrings.strings[31] + ResourceStrings.fileNames[60 + restype];
        // Storage is checked before the file, so an import without storage shows texts[59], never
        // the missing-file text.
        if ((type == 8 || type == 11) && !ImeState.hasStorageDir) {
            showMessage(dialogTitle, ResourceStrings.texts[59], null, 0, 0, R.string.bt_confirm).setOnDismissListener(this);
        } else if (type == 8 && !new File(path).exists()) {
            showMessage(dialogTitle, ResourceStrings.texts[5], null, 0, 0, R.string.bt_confirm).setOnDismissListener(this);
        } else {
            buildProgress(dialogTitle, context.getString(R.string.dict_working));
            // The handler is created on the constructor's thread, so that thread needs a Looper;
            // run later executes there.
            final Handler ui = new Handler();
            new Thread() {
                @Override
                public void run() {
                    synchronized (ImeState.engine) {
                        onResult(type, work(type));
                    }
                    ui.post(WordFileDialog.this);
                }
            }.start();
        }
    }

    /**
     * Returns the engine's count, or 0 for phrase import, reset and cleaning; any type other than
     * 8, 11 and 12 cleans the cell list.
     */
    private int work(byte type) {
        switch (type) {
            case 8:
                if (restype == 5) {
                    ImeState.engine.PlPhraseImport(path);
                    return 0;
                }
                return ImeState.engine.PlImportWords(path, restype);
            case 11:
                return ImeState.engine.PlExportWords(path, restype);
            case 12:
                ImeState.engine.PlResetWords(restype);
                return 0;
            default:
                ImeState.engine.PlCellClean();
                return 0;
        }
    }

    @Override
    protected void onResult(int step, int size) {
        status = step;
        count = size;
    }

    @Override
    public void run() {
        if (!active) {
            return;
        }
        showProgress(false);
        // A negative count fails any job. For example, export 11 with a count of 120 shows 120 and
        // the path, and reset 12 shows the reset text.
        String message = count < 0 ? context.getString(R.string.dict_failed)
                : status == 8 ? context.getString(R.string.dict_imported)
                : status == 11 ? context.getString(R.string.dict_exported, count, path)
                : context.getString(status == 12 ? R.string.dict_reset : R.string.dict_list_cleaned);
        showMessage(dialogTitle, message, null, 0, 0, R.string.bt_confirm).setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
