package com.baidu.input.pub;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Appends the live logcat output to the handler's log buffer while the handler is watching.
 */
final class LogcatWatcher implements Runnable {
    private final CoreCrashHandler handler;

    LogcatWatcher(CoreCrashHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (handler.isWatching && (line = reader.readLine()) != null) {
                synchronized (handler.logBuffer) {
                    handler.logBuffer.append(line).append('\n');
                }
            }
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
