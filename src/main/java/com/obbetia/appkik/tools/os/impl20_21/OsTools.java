/*
 * IOs for API levels 5 to 7: processes are ended through restartPackage, the model is manufacturer
 * and model joined by a space, and memory figures come from ActivityManager.
 */
package com.obbetia.appkik.tools.os.impl20_21;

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
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager a_ActivityManager, int[] a_Pids) {
        return a_ActivityManager.getProcessMemoryInfo(a_Pids);
    }

    @Override
    public int getTotalMemory(Debug.MemoryInfo a_MemoryInfo) {
        // The three MemoryInfo totals are in kilobytes and are summed, then scaled to bytes; for
        // example 100 + 200 + 50 = 350 kB gives 358400.
        return (a_MemoryInfo.getTotalPrivateDirty() + a_MemoryInfo.getTotalPss() + a_MemoryInfo
                .getTotalSharedDirty()) * 1024;
    }
}
