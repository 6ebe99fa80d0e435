/*
 * Thread subclass whose constructors each mirror one Thread constructor and then set MIN_PRIORITY
 * and daemon status, so these threads give way to normal work and do not keep the virtual machine
 * running.
 */
package com.obbetia.appkik.tools;

public class LowPriorityThread extends Thread {

  public LowPriorityThread() {
    super();
    
    setPriority(Thread.MIN_PRIORITY);
    // setDaemon is only allowed before start, which holds because the constructor always runs
    // first.
    setDaemon(true);
    
  }

  public LowPriorityThread(Runnable target, String name) {
    super(target, name);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(Runnable target) {
    super(target);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(String name) {
    super(name);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(ThreadGroup group, Runnable target, String name, long stackSize) {
    super(group, target, name, stackSize);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(ThreadGroup group, Runnable target, String name) {
    super(group, target, name);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(ThreadGroup group, Runnable target) {
    super(group, target);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

  public LowPriorityThread(ThreadGroup group, String name) {
    super(group, name);
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
  }

}
