/*
 * Logs an uncaught exception's thread name and message to the Android log and to standard error.
 * It then joins every stack frame as class.method()[line] into one string and writes it with
 * GameConnection.writeLogFile.
 */
package com.SybeNex.ui;

import android.util.Log;

final class CrashLogger implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException(Thread thread, Throwable t) {
		Log.w("SybeNex", "This is:" + thread.getName() + "Restart ,Message:" + t.getMessage());
		t.printStackTrace();
		StackTraceElement[] stackTrace = t.getStackTrace();
		String logMessage = "Thread Name:" + thread.getName() + "Message :" + t.getMessage() + " toStr:"
				+ t.toString() + ":==>";
		int i = 0;
		while (i < stackTrace.length) {
			logMessage += stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "()["
					+ stackTrace[i].getLineNumber() + "].";
			i++;
		}
		GameConnection.writeLogFile(logMessage);

	}
}
