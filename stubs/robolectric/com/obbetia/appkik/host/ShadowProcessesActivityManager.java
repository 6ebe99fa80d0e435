/*
 * Host stand-in for Robolectric: the device's processes (Device.run). killBackgroundProcesses ends
 * the package's background processes, as a device does (Robolectric only records the call), and
 * getProcessMemoryInfo answers the memory each process uses (Robolectric answers null).
 */
package com.obbetia.appkik.host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(ActivityManager.class)
public class ShadowProcessesActivityManager extends ShadowActivityManager {

    @Implementation
    @Override
    protected void killBackgroundProcesses(String a_Package) {
        super.killBackgroundProcesses(a_Package);
        List<RunningAppProcessInfo> left = new ArrayList<>();
        for (RunningAppProcessInfo process : Device.processes()) {
            // As on a device, processes a user sees or uses are left running
            if (process.importance < RunningAppProcessInfo.IMPORTANCE_SERVICE
                    || !Arrays.asList(process.pkgList).contains(a_Package)) {
                left.add(process);
            }
        }
        Device.run(left.toArray(new RunningAppProcessInfo[0]));
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] a_Pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[a_Pids.length];
        for (int i = 0; i < a_Pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only dalvikPss is set and the other fields stay zero, whereas Android also fills
            // each process's native and other memory figures.
            infos[i].dalvikPss = Device.memory(a_Pids[i]);
        }
        return infos;
    }
}
