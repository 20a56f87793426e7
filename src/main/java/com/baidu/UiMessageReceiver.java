package com.baidu;

/**
 * Gets the outcome of a worker thread: its message type and a status (1 = success).
 */
public interface UiMessageReceiver {
    void toUI(int type, int status);
}
