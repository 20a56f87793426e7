package com.baidu;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

/**
 * Usage report: a GET carrying the report id and the device query string from
 * DeviceUtil.buildRequestParams.
 */
public final class Reporter extends HttpTask {

    public Reporter(byte id) {
        super(null);
        url = ResourceStrings.urls[34] + "id=" + id;
        if (ImeState.clientParams != null) {
            url += "&" + ImeState.clientParams;
        }
    }

    @Override
    protected void onResponse(byte[] data) {
        // The report needs no answer.
    }
}
