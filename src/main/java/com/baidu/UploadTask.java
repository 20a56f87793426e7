/*
 * Sends a ready-made byte body as an octet-stream POST to URL entry 33 and hands the reply to the
 * host as text.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.ResourceStrings;

/**
 * POSTs a prepared (already encrypted) body and reports {"true", reply} or null to the host.
 */
public final class UploadTask extends HttpTask {
    private final byte[] body;

    public UploadTask(TaskHost host, Context context, byte type, byte[] body) {
        super(host);
        requestType = type;
        url = ResourceStrings.urls[33];
        usePost = true;
        contentType = "application/octet-stream";
        this.body = body;
        setContext(context);
    }

    @Override
    protected byte[] buildRequestBody() {
        return body;
    }

    @Override
    protected void onResponse(byte[] data) {
        // A null reply means the request failed; otherwise the bytes are decoded with the platform
        // default charset.
        if (data == null) {
            host.toUI(requestType, null);
        } else {
            host.toUI(requestType, new String[] {"true", new String(data)});
        }
    }
}
