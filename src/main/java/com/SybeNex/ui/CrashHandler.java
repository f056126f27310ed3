package com.SybeNex.ui;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
  /**
   * Sends one line with class.method()[line] for each stack frame, without the exception message.
   * First a new cache thread takes over the dying one's four tables (a dead thread can't be started again).
   */
  public final void uncaughtException(Thread thread, Throwable error) {
	BitmapCacheThread dead = ObjLoader.cache, cache = new BitmapCacheThread();
	cache.bitmapBuckets = dead.bitmapBuckets;
	cache.glBuckets = dead.glBuckets;
	cache.fuBuckets = dead.fuBuckets;
	cache.pendingBuckets = dead.pendingBuckets;
	ObjLoader.cache = cache;
	ObjLoader.cache.start();
	StackTraceElement[] es=error.getStackTrace();
	String txt = "uncaughtException,ProcSaveObj:==>";
	for (int i = 0; i < es.length; i++) {
	  txt+=es[i].getClassName()+"."+es[i].getMethodName()+"()["+es[i].getLineNumber()+"].";
	}
	UpdateClient.sendLog(txt);
  }
  
}
