package com.baidu;

import android.content.DialogInterface;

/**
 * Text and button handler of the dialog a DownloadTask offers while it runs; the positive button
 * cancels the download.
 */
public final class DialogMessage {
    String text;
    DialogInterface.OnClickListener listener;

    public void setMessage(String text, DialogInterface.OnClickListener listener) {
        this.text = text;
        this.listener = listener;
    }
}
