/*
 * Reads a crash log file from the log directory and, when it exists, hands its text to
 * CoreCrashHandler to save; the static running flag makes overlapping execute calls return without
 * work.
 */
package com.baidu;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.CoreCrashHandler;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

public final class CrashLogTask extends BackgroundTask {
    public static boolean running = false;

    public CrashLogTask() {
        super(null, 0);
    }

    @Override
    protected final void execute() {
        if (!running) {
            running = true;
            byte[] content = AssetUtil.readFile(ImeState.logDir + ResourceStrings.fileNames[51], true);
            if (content != null) {
                new CoreCrashHandler(new String(content))
                        .saveCrashLog();
            }
            running = false;
        }
    }
}
