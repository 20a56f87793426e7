package com.baidu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the cloud query: the request queue CloudQueryThread takes from (also its lock),
 * and the window that shows the query state, driven on the main thread through MessageHandler.
 */
public final class QueryHub {
    public static final List<PendingRequest> requestQueue = new ArrayList<PendingRequest>();
    static Context mContext;
    // the speaker normalisation value the server last returned
    static String vtln;

    public interface QueryWindow {
        int getState();

        void setState(byte state, int codeOrResId);
    }

    final QueryWindow queryWindow;
    final MessageHandler handler;

    public QueryHub(Context context, QueryWindow window) {
        mContext = context;
        queryWindow = window;
        handler = new MessageHandler(this);
    }

    static void applyVtln(String value) {
        vtln = value;
    }

    void retryRequest() {
        throw new UnsupportedOperationException("gap");
    }

    void stopRequest() {
        throw new UnsupportedOperationException("gap");
    }

    void onResult(QueryResult result) {
        throw new UnsupportedOperationException("gap");
    }
}
