/*
 * Handles an uncaught exception by starting a thread that calls startSession when
 * GameScene.game.mode is 0, or restartSession when it is 1. It stores that thread as the game's
 * restartThread, then sends the flattened stack trace through UpdateClient.sendLog.
 */
package com.SybeNex.ui;

import android.util.Log;

final class RestartHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException(Thread thread, Throwable t) {
		Log.w("SybeNex", "This is:"+thread.getName() + "Restart ,Message:" + t.getMessage());
		Thread restartThread = new Thread(new Runnable() {
			@Override
			public void run() {
				switch (GameScene.game.mode) {
					case 0:
						GameScene.game.startSession();
						break;
					case 1:
						GameScene.game.restartSession();
				}

			}
		});
		// Each restart thread gets a new RestartHandler, so a failure while restarting starts
		// another restart.
		restartThread.setUncaughtExceptionHandler(new RestartHandler());
		restartThread.start();
		GameScene.game.restartThread = restartThread;
		StackTraceElement[] stackTrace = t.getStackTrace();
		String logMessage = "BackGround uncaughtException:==>";
		int i = 0;
		while (i < stackTrace.length) {
			logMessage += stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "()["
					+ stackTrace[i].getLineNumber() + "].";

			i++;
		}

		UpdateClient.sendLog(logMessage);
	}

}
