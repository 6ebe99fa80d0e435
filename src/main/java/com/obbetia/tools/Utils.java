/*
 * Static device and reflection helpers: checking that external storage is mounted, coarse OS
 * version detection, loading and instantiating a class by name, and copying the app's databases to
 * external storage.
 */
package com.obbetia.tools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Utils {
    private static final String TAG = "Utils - ";
    
    /**
     * True only for MEDIA_MOUNTED; a null state or any other state, such as a read-only mount,
     * gives false.
     */
    public static boolean hasSdCard() {
        String state = Environment.getExternalStorageState();
        if( state != null) {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }
        }
        return false;
    }

    public static int getOsVersion() {
        int version = Build.VERSION_CODES.BASE_1_1;

        String releaseString = Build.VERSION.RELEASE;
        // Release strings are compared as text, so "1.5" and later strings such as "2.1" map to
        // CUPCAKE, while "1.1" stays BASE_1_1.
        if (releaseString.compareTo("1.5") >= 0) {
            version = Build.VERSION_CODES.CUPCAKE;
        }

        return version;
    }

    /**
     * Uses the thread's context class loader, or else the system loader, and calls the no-argument
     * constructor; it returns null if the class is missing, cannot be instantiated or is
     * inaccessible.
     */
    public static Object createInstance(String a_ClassName) {
        Object result = null;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            if (cl == null) {
                cl = ClassLoader.getSystemClassLoader();
            }

            if (cl != null) {
                Class a_Class = cl.loadClass(a_ClassName);
                result = a_Class.newInstance();
            }
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return result;
    }

    /**
     * Copies each file named by databaseList to the external storage root under the same name, and
     * returns how many copies succeeded; each failure is logged and skipped.
     */
    public static int copyDatabasesToSdCard(Context a_Context) {
        String[] list = a_Context.databaseList();
        int cpt = 0;
        for (int i = 0; i < list.length; i++) {
            File f = a_Context.getDatabasePath(list[i]);
            if (f != null) {
                // Copy file to sdcard
                File file = new File(Environment.getExternalStorageDirectory(), list[i]);

                try {
                    FileUtils.copyFile(f, file);
                    cpt++;
                } catch(IOException ex) {
                    Log.e("APPDIUNE", "copyDatabasesToSdCard", ex);
                }
            }
        }

        return cpt;
    }
}
