package com.baidu;

import com.baidu.input.pub.ResourceStrings;

/**
 * Asks the server whether a newer bigram dictionary than gramVersion exists. The reply is lines:
 * "T", url, hash, length when there is one, otherwise a first line other than "T".
 */
public final class BiwordUpdateTask extends HttpTask {

    public BiwordUpdateTask(DownloadTask owner, byte reqType, int gramVersion, int mode) {
        super(owner);
        requestType = reqType;
        url = ResourceStrings.urls[36] + "ver=" + gramVersion + "&mode=" + mode;
    }

    @Override
    protected void onResponse(byte[] data) {
        if (data == null || data.length == 0) {
            host.toUI(requestType, null);
            return;
        }
        String[] lines = new String(data).split("\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        host.toUI(requestType, lines);
    }
}
