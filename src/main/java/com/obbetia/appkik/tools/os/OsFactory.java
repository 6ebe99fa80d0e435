/*
 * Chooses which of three IOs implementations to use from the platform API level. It parses that
 * level from Build.VERSION.SDK once into a shared static field and reuses it on later calls.
 */
package com.obbetia.appkik.tools.os;

import android.os.Build;

import com.obbetia.appkik.tools.os.impl22_Sup.OsTools;

public class OsFactory {
  public static int OsVersion = -1;
  
  public static boolean isOs22_Sup() {
    if (OsVersion == -1) {
      OsVersion = Integer.parseInt(Build.VERSION.SDK);
    }
    
    return OsVersion >= Build.VERSION_CODES.FROYO;
  }
  
  public static boolean isOs15_16() {
    if (OsVersion == -1) {
      OsVersion = Integer.parseInt(Build.VERSION.SDK);
    }
    
    return OsVersion <= Build.VERSION_CODES.DONUT;
  }

  /**
   * Level 8 or above gets impl22_Sup, level 4 or below gets impl15_16, and anything in between,
   * such as 7, gets impl20_21. Each call builds a new instance.
   */
  public static final IOs getInstance() {
    IOs os = null;
    if (isOs22_Sup()) {
      os = new OsTools();
    } else if (isOs15_16()) {
      os = new com.obbetia.appkik.tools.os.impl15_16.OsTools();
    } else {
      os = new com.obbetia.appkik.tools.os.impl20_21.OsTools();
    }
    return os;
  }
}
