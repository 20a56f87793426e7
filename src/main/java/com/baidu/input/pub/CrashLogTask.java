/*
 * Timer task scheduled by CoreCrashHandler.saveCrashLog. It sends the handler's buffered log
 * through LogReporter, but only when the resource file names are loaded. It then stops the watcher
 * flag and cancels the handler's timer.
 */
package com.baidu.input.pub;

import java.util.TimerTask;

class CrashLogTask extends TimerTask
{
	final CoreCrashHandler handler;

	CrashLogTask(CoreCrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		if (ResourceStrings.fileNames != null) {
			LogReporter reporter = new LogReporter(CoreCrashHandler.mContext, handler.logBuffer.toString());
			reporter.send(false);
		}
		handler.isWatching = false;
		handler.timer.cancel();
	}
}
