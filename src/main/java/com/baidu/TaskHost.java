package com.baidu;

/**
 * Receives the outcome of an HttpTask: the task's request type, and {"true", ...} on success or
 * null on failure.
 */
public interface TaskHost {
    void toUI(int type, String[] result);
}
