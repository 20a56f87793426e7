/*
 * Writes a crash log when the native input core is killed by a signal, and also keeps a log buffer
 * that is uploaded a little later. handleCoreCrash acts only after setContext has stored an
 * application context. It clears logcat, collects the log through LogReporter, puts the signal
 * number first, and writes the result under ImeState.logDir. The constructor seeds logBuffer and
 * starts a LogcatWatcher thread when the logcat binary exists. saveCrashLog schedules a
 * CrashLogTask that sends the buffer.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class CoreCrashHandler
{
	static Context mContext = null;
	StringBuilder logBuffer;
	boolean isWatching;
	Timer timer;

	public CoreCrashHandler(String savedLog) {
		logBuffer = new StringBuilder(savedLog);
		startLogcatWatcher();
	}

	private static final boolean isLogcatAvailable()
	{
		return new File("/system/bin/logcat").exists();
	}

	public static final void handleCoreCrash(int signal)
	{
		if (mContext != null) {
			if (isLogcatAvailable()) {
				try {
					Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
				}
				catch (IOException io) {}
			}
			String log = LogReporter.collectLog(null);
			StringBuilder logger = new StringBuilder()
				.append("IME core is terminated by signal (").append(signal).append(')').append('\n')
				.append(log);
			AssetUtil.writeFile(ImeState.logDir + ResourceStrings.fileNames[51], logger.toString().getBytes());
		}
	}

	private final void startLogcatWatcher()
	{
		if (isLogcatAvailable()) {
			LogcatWatcher watcher = new LogcatWatcher(this);
			isWatching = true;
			new Thread(watcher).start();
		}
	}

	public static final void setContext(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public final void saveCrashLog()
	{
		timer = new Timer();
		TimerTask task = new CrashLogTask(this);
		// The delay is in seconds, so 5 × 1000 gives the 5000 ms that Timer.schedule expects. Each
		// call creates a new Timer, which the task cancels.
		byte delay = 5;	// 5 seconds

		timer.schedule(task, delay * 1000);
	}
}
