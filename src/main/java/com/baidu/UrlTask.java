/*
 * Builds a GET request whose URL is a fixed prefix followed by the cipher-encoded query, creating
 * the engine and cipher first if needed. onResponse gives the host null for a missing body or one
 * of four bytes or less, and otherwise the pair "true" and the body text.
 */
package com.baidu;

import com.baidu.input.pub.EngineHandle;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

public final class UrlTask extends HttpTask {
    /**
     * Builds the request URL from the URL prefix and the encoded query.
     */
    public UrlTask(TaskHost host, String query, byte type) {

        super(host);
        requestType = type;
        if (ImeState.engine == null)
            ImeState.engine = new EngineHandle();
        ImeState.ensureCipher();
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceStrings.urlPrefixes[6]);
        String r =
                ImeState.cipher.encode(query, "UTF-8");
        // A null encoding leaves the URL as the bare prefix.
        if (r != null) {
            sb.append(r);
        }
        url = sb.toString();

        usePost = false;
    }

    @Override
    protected void onResponse(byte[] bytes) {
        if (bytes == null ||
                bytes.length <= 4) {
            host.toUI(requestType, null);
        }
        else {
            String[] paras = new String[2];
            paras[0] = "true";
            paras[1] = new String(bytes);
            host.toUI(requestType, paras);
        }
    }
}
