package com.baidu;

/**
 * Outcome of the requests a CloudQueryThread sends, called on that thread.
 */
public interface RequestCallback {
    void onError(CloudQueryThread thread, int code);

    void onResult(QueryResult result);

    void onFinished(CloudQueryThread thread);
}
