/*
 * Gives executors LowPriorityThread instances, so pooled tasks run at minimum priority as daemons.
 */
package com.obbetia.appkik.tools;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {

  @Override
  public Thread newThread(Runnable r) {
    return new LowPriorityThread(r);
  }

}
