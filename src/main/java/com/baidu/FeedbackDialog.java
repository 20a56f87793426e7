/*
 * Shows a non-cancelable input dialog at construction. Confirming with text encrypts it and
 * uploads it through an UploadTask, whose reply comes back to toUI while a progress dialog runs in
 * between. Cancelling or an empty field finishes at once, and the upload outcome appears in a
 * message whose button finishes too.
 */
package com.baidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.R;

/**
 * 意见反馈: asks for the user's feedback and sends it, encrypted, to the server; the outcome is shown,
 * and its dialog ends the activity.
 */
public final class FeedbackDialog extends BaseDialog implements TaskHost, DialogInterface.OnClickListener {
    private final EditText text;

    public FeedbackDialog(Context context) {
        super(context);
        dialogTitle = ResourceStrings.texts[28];
        text = new EditText(context);
        new AlertDialog.Builder(context).setTitle(dialogTitle).setView(text).setCancelable(false)
                .setPositiveButton(R.string.bt_confirm, this).setNegativeButton(R.string.bt_cancel, this).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button but confirm, or an empty field, ends without sending.
        if (which != DialogInterface.BUTTON_POSITIVE || text.length() == 0) {
            finish();
            return;
        }
        // The cipher is set up before ImeState.cipher is read on the next line.
        ImeState.ensureCipher();
        UploadTask upload = new UploadTask(this, context, (byte) 15, ImeState.cipher.encrypt(text.getText().toString().getBytes()));
        upload.url = ResourceStrings.urls[38];
        buildProgress(dialogTitle, context.getString(R.string.multimedia_processing));
        upload.connect();
    }

    @Override
    public void toUI(int type, String[] result) {
        // Hides the progress shown in onClick; a null result counts as failure and picks the
        // no-network text.
        showProgress(false);
        showMessage(dialogTitle, result != null ? ResourceStrings.texts[29] : context.getString(R.string.mm_nonet),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, 0, 0, R.string.bt_confirm);
    }
}
