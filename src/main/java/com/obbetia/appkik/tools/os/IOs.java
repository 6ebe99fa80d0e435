/*
 * Declares the version-dependent operations the app needs: ending a process by name, reading the
 * phone model, and measuring process memory.
 */
package com.obbetia.appkik.tools.os;

import android.app.ActivityManager;
import android.os.Debug;

public interface IOs {
  void killProcess(ActivityManager a_ActivityManager, String a_ProcessName);
  String getPhoneModel();
  
  Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager a_ActivityManager, int[] a_Pids);
  int getTotalMemory(Debug.MemoryInfo a_MemoryInfo);
}
