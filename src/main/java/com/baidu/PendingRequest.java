package com.baidu;

/**
 * One queued cloud query: len bytes of buffer, sent with its index and global key.
 */
public final class PendingRequest {
    public int idx;
    public byte[] buffer;
    public int len;
    public String globalKey;
}
