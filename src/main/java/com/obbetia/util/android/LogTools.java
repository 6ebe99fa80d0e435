/*
 * Uncaught-exception handler that writes the thread and throwable to the file log, then passes
 * both to the handler given at construction, if any, so that handler still runs.
 */
package com.obbetia.util.android;

import java.lang.Thread.UncaughtExceptionHandler;

public class LogTools implements UncaughtExceptionHandler {

  private UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
  
  public LogTools(UncaughtExceptionHandler a_DefaultHandler) {
    mDefaultUncaughtExceptionHandler = a_DefaultHandler;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
	    FileLogger.error("uncaughtException in thread : " + t.toString(), e);
	    if(mDefaultUncaughtExceptionHandler != null)
	      mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
  	}

}
