package com.baidu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * One request on its own thread: a GET of url, or with usePost a POST of buildRequestBody(). The
 * reply body, or null on any failure, goes to onResponse on the main thread.
 */
public abstract class HttpTask implements Runnable {
    private static Context appContext;

    protected TaskHost host;
    protected int requestType;
    protected String url;
    protected boolean usePost;
    // the multipart boundary the subclasses write into their bodies
    protected String contentType = "multipart/form-data; boundary=6261696475696D65";

    private volatile boolean cancelled;
    private volatile HttpUriRequest request;

    protected HttpTask(TaskHost host) {
        this.host = host;
    }

    public static boolean needsContext() {
        return appContext == null;
    }

    public static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public void connect() {
        new Thread(this).start();
    }

    /**
     * No reply is delivered after this; with abort the request in flight is also aborted.
     */
    public void cancel(boolean abort) {
        cancelled = true;
        HttpUriRequest r = request;
        if (abort && r != null) {
            r.abort();
        }
    }

    /**
     * The POST body; null means there is nothing to send.
     */
    protected byte[] buildRequestBody() {
        return null;
    }

    protected abstract void onResponse(byte[] data) throws JSONException;

    @Override
    public void run() {
        byte[] reply = null;
        ImeHttpClient client = null;
        try {
            if (usePost) {
                byte[] body = buildRequestBody();
                if (body != null) {
                    HttpPost post = new HttpPost(url);
                    ByteArrayEntity entity = new ByteArrayEntity(body);
                    entity.setContentType(contentType);
                    post.setEntity(entity);
                    request = post;
                }
            } else {
                request = new HttpGet(url);
            }
            if (request != null && !cancelled) {
                client = new ImeHttpClient(appContext, null);
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    reply = EntityUtils.toByteArray(response.getEntity());
                }
            }
        } catch (Exception e) {
            reply = null;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        final byte[] data = reply;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    try {
                        onResponse(data);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }
}
