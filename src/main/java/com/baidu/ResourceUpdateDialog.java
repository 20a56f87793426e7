package com.baidu;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.R;

/**
 * Downloads two files one after another, then shows one message with a success or failure line for
 * each; its button ends the job.
 */
public class ResourceUpdateDialog extends BaseDialog implements DialogInterface.OnClickListener {

    private int firstResult = 0;
    private int resultStep;
    private int resultValue;

    public ResourceUpdateDialog(Context ctx) {
        super(ctx);
        dialogTitle = ResourceStrings.texts[23];
        buildProgress(dialogTitle, ResourceStrings.texts[24] + ResourceStrings.texts[19]);
        new DownloadThread(this, (byte) 1,
                ResourceStrings.fileNames[8] + ResourceStrings.fileNames[5],
                false).start();
    }

    @Override
    protected void onResult(int step, int size) {
        // run() reads the step, 1 or 2, and a size above 0 as success.
        status = 20;
        resultStep = step;
        resultValue = size;
    }

    @Override
    public final void run() {
        if (!active) {
            return;
        }
        if (status == 20) {
            if (resultStep == 1) {
                // The first size is kept only for the final message, which is shown after the
                // second download.
                firstResult = resultValue;
                dialogTitle = ResourceStrings.texts[23];
                buildProgress(dialogTitle, ResourceStrings.texts[24] + ResourceStrings.texts[20]);
                new DownloadThread(this, (byte) 2,
                        ResourceStrings.fileNames[8] + ResourceStrings.fileNames[6],
                        false).start();
            } else if (resultStep == 2) {
                int secondResult = resultValue;
                StringBuffer sb = new StringBuffer();
                sb.append(ResourceStrings.texts[19]);
                if (firstResult > 0) {
                    sb.append(ResourceStrings.texts[25]);
                } else {
                    sb.append(ResourceStrings.texts[26]);
                }
                sb.append('\n');
                sb.append(ResourceStrings.texts[20]);
                if (secondResult > 0) {
                    sb.append(ResourceStrings.texts[25]);
                } else {
                    sb.append(ResourceStrings.texts[26]);
                }
                showMessage(ResourceStrings.texts[23], sb.toString(), this, 0, 0, R.string.bt_confirm);
                showProgress(false);
            }
        } else {
            super.run();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }
}
