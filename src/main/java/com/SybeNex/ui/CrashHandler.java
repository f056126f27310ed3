package com.SybeNex.ui;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
  /**
   * Sends one line with class.method()[line] for each stack frame, without the exception message.
   */
  public final void uncaughtException(Thread thread, Throwable error) {
	ObjLoader.cache.start();
	StackTraceElement[] es=error.getStackTrace();
	String txt = "uncaughtException,ProcSaveObj:==>";
	for (int i = 0; i < es.length; i++) {
	  txt+=es[i].getClassName()+"."+es[i].getMethodName()+"()["+es[i].getLineNumber()+"].";
	}
	UpdateClient.sendLog(txt);
  }
  
}
