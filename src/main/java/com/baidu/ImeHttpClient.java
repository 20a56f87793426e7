package com.baidu;

import android.content.Context;

import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * HTTP client that routes through the proxy DeviceUtil.updateProxySettings found for the active
 * network (host in ImeState.proxyHost, port in ImeState.proxyPort), or connects directly.
 */
public class ImeHttpClient extends DefaultHttpClient {

    public ImeHttpClient(Context context, HttpParams params) {
        super(params);
        if (context != null) {
            DeviceUtil.updateProxySettings(context);
        }
        if (ImeState.proxyHost != null && ImeState.proxyHost.length() > 0) {
            ConnRouteParams.setDefaultProxy(getParams(),
                    new HttpHost(ImeState.proxyHost, ImeState.proxyPort));
        }
    }
}
