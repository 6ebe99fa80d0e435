/*
 * IOs for API levels up to 4: processes are ended through restartPackage, the model string is
 * Build.MODEL alone, and the memory queries give no data.
 */
package com.obbetia.appkik.tools.os.impl15_16;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;

import com.obbetia.appkik.tools.os.IOs;

public class OsTools implements IOs {
  @Override
  public void killProcess(ActivityManager a_ActivityManager, String a_ProcessName) {
    a_ActivityManager.restartPackage(a_ProcessName);
  }
    
  @Override
  public String getPhoneModel() {
    return Build.MODEL;
  }

  @Override
  public Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager a_ActivityManager, int[] a_Pids) {
    // Callers get null here and 0 from getTotalMemory, so they must handle both.
    return null;
  }

  @Override
  public int getTotalMemory(Debug.MemoryInfo a_MemoryInfo) {
    return 0;
  }
}
