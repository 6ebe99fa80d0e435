/*
 * Static helpers for managing installed applications on Android. They copy installed APK files
 * into an appKik folder on external storage and record them in the application provider, import
 * such archives back into the provider, and build intents that open system screens: install,
 * uninstall, app details, battery usage, store page, share chooser and launch. details branches on
 * getOsVersion to pick the intent form the running platform expects. The rest are small
 * conversions: compact UTC timestamps to and from Date, byte counts to short size labels, phone
 * number prefixing, reflective instantiation and soft keyboard toggling. backupToSd,
 * importOldBackup and restoreFromSd all work in the same appKik folder.
 */
package com.obbetia.appkik.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.os.OsFactory;
import com.obbetia.appkik.widget.Utilities;
import com.obbetia.tools.FileUtils;
import com.obbetia.util.android.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils
{
  private static final String TAG = "Utils - ";

  /**
   * Sentinel request code meaning no result is wanted. details and uninstall then start the screen
   * with startActivity in a new task instead of startActivityForResult.
   */
  public static final int REQUEST_CODE_NONE = -1;

  /**
   * Create the folders used by the application on the sd-card.
   * 
   * The folder appKik will contain the saved APK files to archive an application.
   * 
   */

  public static void createFolders()
  {
    // Only the single appKik level is made, directly under the external storage root.
    File appKikDir = new File(Environment.getExternalStorageDirectory(), "appKik");
    if (!appKikDir.exists())
    {
      appKikDir.mkdir();
    }
  }

  /**
   * import the saved APK files into sqlite database.
   * 
   */

  public static void importOldBackup(Context a_Context)
  {
    // For every .apk file in appKik, with the suffix compared case-insensitively, the archive's
    // package info is read and recorded with setArchived. When the provider has no row for that
    // package yet, a new row marked ACTION_REMOVED is inserted, so archives of apps no longer
    // installed still appear. Archives whose info cannot be read are only logged.
    PackageManager packageManager = a_Context.getPackageManager();

    File appKikDir = new File(Environment.getExternalStorageDirectory(), "appKik");
    File[] fileList = appKikDir.listFiles();
    // listFiles returns null when the folder is missing or unreadable, and then nothing is
    // imported.
    if (fileList != null)
    {
      for (int i = 0; i < fileList.length; i++)
      {
        if (fileList[i].getName().toLowerCase().endsWith(".apk"))
        {
          PackageInfo packageInfo = packageManager.getPackageArchiveInfo(fileList[i]
              .getAbsolutePath(), 0);
          if (packageInfo != null)
          {
            long applicationId = AppCommander.getApplicationRawId(a_Context,
                packageInfo.packageName);
            AppCommander.setArchived(a_Context, applicationId, packageInfo.packageName, fileList[i]
                .getName(), packageInfo.versionName, packageInfo.versionCode);

            boolean appExist = AppCommander.isApplicationExist(a_Context, packageInfo.packageName);
            if (!appExist)
            {
              ContentValues value = new ContentValues(5);
              CharSequence labelSeq = packageManager.getText(packageInfo.packageName,
                  packageInfo.applicationInfo.labelRes, packageInfo.applicationInfo);
              // getText can return null, so the package name serves as the title instead.
              String label = (labelSeq != null) ? labelSeq.toString() : packageInfo.packageName;

              value.put("_version", packageInfo.versionName);
              value.put("_version_code", packageInfo.versionCode);
              value.put("_backup_version_code", packageInfo.versionCode);
              value.put("_title", label);

              // Only system packages get _flags set to FLAG_SYSTEM; for others the key is left out.
              if (0 < (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM))
              {
                value.put("_flags", AppCommander.Applications.FLAG_SYSTEM);
              }

              value.put("_appId", packageInfo.packageName);
              value.put("_packagename", packageInfo.packageName);
              value.put("_classname", packageInfo.applicationInfo.className);

              value.put("_action", AppCommander.Applications.ACTION_REMOVED);

              // Only a BitmapDrawable icon can be read as a Bitmap here; any other drawable type
              // leaves _icon unset. The thumbnail is stored as lossless PNG bytes.
              Drawable d = packageInfo.applicationInfo.loadIcon(packageManager);
              if (d != null && d instanceof BitmapDrawable)
              {
                Bitmap bt = ((BitmapDrawable) d).getBitmap();
                Bitmap bt2 = Utilities.createBitmapThumbnail(bt, a_Context);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
                bt2.compress(Bitmap.CompressFormat.PNG, 100, baos);
                value.put("_icon", baos.toByteArray());
              }

              Uri uri = a_Context.getContentResolver().insert(AppCommander.Applications.CONTENT_URI, value);
              // A failed insert is only logged, and the loop goes on with the next file.
              if (uri == null)
              {
                Log.d("APPDIUNE", TAG + " insertUpdateApplication - insert failed");
              }
            }
          } else
          {
            Log.d("APPDIUNE", TAG + "impossible to get informations on the package "
                + fileList[i].getAbsolutePath());
          }
        }
      }
    }
  }
  
  /**
   * Save an application on an sd-card.
   * 
   * @param a_Context application context
   * @param a_Id the application id in sqlite table
   * @param a_AppId the package name of the application
   * @param a_PackageInfo the android packageInfo of the archived application, or null
   * 
   * @return true if the archived is done, otherwise false
   */

  public static boolean backupToSd(Context a_Context, long a_Id, String a_AppId,
      PackageInfo a_PackageInfo)
  {
    // Copies the installed APK from publicSourceDir into appKik under the same file name, then
    // records that name and the version through setArchived. Returns false when the package is not
    // installed or the copy throws; in both cases the provider is left untouched.
    PackageInfo packageInfo = a_PackageInfo;  
      
    PackageManager packageManager = a_Context.getPackageManager();

    // Makes sure the destination folder exists before the copy.
    createFolders();
    
    if (packageInfo == null)
    {
      try
      {
        // Only reached when the caller passed no PackageInfo.
        packageInfo = packageManager.getPackageInfo(a_AppId, PackageManager.GET_ACTIVITIES);
      } catch (PackageManager.NameNotFoundException e)
      {
        return false;
      }
    }

    File fromFile = new File(packageInfo.applicationInfo.publicSourceDir);
    File toFile = new File(Environment.getExternalStorageDirectory(), "appKik/"
        + fromFile.getName());

    try
    {
      FileUtils.copyFile(fromFile, toFile);
    } catch (Exception e)
    {
      Log.e("APPDIUNE", "Utils - ", e);
      return false;
    }

    AppCommander.setArchived(a_Context, a_Id, a_AppId, fromFile.getName(),
        packageInfo.versionName, packageInfo.versionCode);

    return true;
  }
  
  /**
   * Opens the platform installer on appKik/a_PackageName, so a_PackageName must be the archived
   * file name, as backupToSd copies it, not a bare package name.
   */
  public static void restoreFromSd(Context a_Context, String a_AppId, String a_PackageName)
  { 
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName("com.android.packageinstaller",
            "com.android.packageinstaller.PackageInstallerActivity"));
    
    File toFile = new File(Environment.getExternalStorageDirectory(), "appKik/"
        + a_PackageName);

    // A file URI with the absolute path tells the installer which archive to install.
    intent.setData(Uri.parse("file://" + toFile.getAbsolutePath()));
    a_Context.startActivity(intent);
  }

  /**
   * Web link to the store details page for a package, used in the share text.
   */
  private static String getAppUrl(String a_AppId)
  {
    return "http://market.android.com/details?id=" + a_AppId;
  }

 
  /**
   * Opens the system details screen only for a package that has a launch intent; packages without
   * one get the activity_not_found toast. Any Throwable while starting also shows that toast and
   * is written to both the log and the file log.
   */
  public static void details(Activity a_Context, String a_AppId, int a_RequestCode)
  {
    try
    {
      Intent intent = a_Context.getPackageManager().getLaunchIntentForPackage(a_AppId);
      if (intent != null)
      {
    	Intent intentDetails;
    	
    	// From API level 9 the public settings action with a package: URI is used. Older levels
    	// open the settings component directly; API 8 reads the package from the pkg extra,
    	// earlier levels from com.android.settings.ApplicationPkgName.
    	if (Utils.getOsVersion() >= android.os.Build.VERSION_CODES.GINGERBREAD)
    	{
    	  intentDetails = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); 
    	  
    	  intentDetails.setData(Uri.parse("package:" + a_AppId));
      } else
	  {
        intentDetails = new Intent(Intent.ACTION_VIEW);
        
        intentDetails.addCategory(Intent.CATEGORY_LAUNCHER);
        intentDetails.setComponent(new ComponentName("com.android.settings",
          "com.android.settings.InstalledAppDetails"));
      
        if (Utils.getOsVersion() == android.os.Build.VERSION_CODES.FROYO)
        {
          intentDetails.putExtra("pkg", a_AppId);
        } else
        {
          intentDetails.putExtra("com.android.settings.ApplicationPkgName", a_AppId);
        }
      }
           
    	if (a_RequestCode == REQUEST_CODE_NONE)
        {
    	  intentDetails.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
              
          a_Context.startActivity(intentDetails);
        } else
        {
          a_Context.startActivityForResult(intentDetails, a_RequestCode);
        }
      } else
      {
        Toast.makeText(a_Context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
      }
    } catch (Throwable t)
    {
      Log.e("APPDIUNE", TAG + "onItemClick", t);
      FileLogger.error("APPDIUNE", TAG + "onItemClick", t);
      Toast.makeText(a_Context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
    }
  }
  
  public static void details(Activity a_Context, String a_AppId)
  {
    // No result is expected.
    details(a_Context, a_AppId, REQUEST_CODE_NONE);
  }

  /**
   * Fills the share_subject template by replacing the APP_NAME, ANDROID_MODEL and MARKET_ADDRESS
   * markers, then offers the text through a chooser. When the name or the phone model is null,
   * nothing is shared and the values are logged instead.
   */
  public static void share(Activity a_Context, String a_AppId)
  {
    Intent share = new Intent(android.content.Intent.ACTION_SEND);

    StringBuffer body = new StringBuffer(300);

    String androidModel = OsFactory.getInstance().getPhoneModel();
    String shareMessage = a_Context.getResources().getString(R.string.share_subject);

    // The application may be an appKik one or it can be the application
    // currently running.

    String name = AppCommander.getApplicationName(a_Context, a_AppId);
    String MarketLink = getAppUrl(a_AppId);
    
    // The app's own package takes its title from app_name; any other package is looked up in the
    // provider.
    if (a_AppId.equals(a_Context.getPackageName()))
    {
      name = a_Context.getString(R.string.app_name);
    } else
    {
      name = AppCommander.getApplicationName(a_Context, a_AppId);
    }
    
    if (name == null || androidModel == null || MarketLink == null)
    {
      Log.e("APPDIUNE", TAG + "share, impossible to share : " + "name = " + name + ", phone model = "
          + androidModel + ", url = " + MarketLink);
      FileLogger.error("APPDIUNE", TAG + "share, impossible to share : " + "name = " + name
          + ", phone model = " + androidModel + ", url = " + MarketLink);
    } else
    {
      shareMessage = shareMessage.replaceAll("APP_NAME", name);
      shareMessage = shareMessage.replaceAll("ANDROID_MODEL", androidModel);
      shareMessage = shareMessage.replaceAll("MARKET_ADDRESS", MarketLink);

      body.append(shareMessage);

      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_SUBJECT, a_Context.getResources().getString(R.string.share_title));
      share.putExtra(Intent.EXTRA_TEXT, body.toString());
      a_Context.startActivity(Intent.createChooser(share, a_Context.getResources().getText(
          R.string.menu_share)));
    }
  }

  /**
   * a_AppId is parsed as-is into the intent data, so it must already be a full URI; no scheme is
   * added here.
   */
  public static void uninstall(Activity a_Context, String a_AppId, int a_RequestCode)
  {
    Intent uninstall = new Intent(Intent.ACTION_VIEW);

    uninstall.addCategory(Intent.CATEGORY_LAUNCHER);

    uninstall.setComponent(new ComponentName("com.android.packageinstaller",
        "com.android.packageinstaller.UninstallerActivity"));

    uninstall.setData(Uri.parse(a_AppId));

    if (a_RequestCode == REQUEST_CODE_NONE)
    {
      uninstall.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
      a_Context.startActivity(uninstall);
    } else
    {
      a_Context.startActivityForResult(uninstall, a_RequestCode);
    }
  }

  /**
   * Build.VERSION.SDK holds the API level as a string, so "8" parses to 8, which details compares
   * against VERSION_CODES values.
   */
  public static int getOsVersion()
  {
    return Integer.parseInt(Build.VERSION.SDK);
  }

  /**
   * Loads the class by name with the thread's context class loader, or with the system loader when
   * that is null, and calls its no-argument constructor. Returns null when the class is missing,
   * is abstract or an interface, or its constructor is not accessible; exceptions thrown by the
   * constructor itself are not caught here.
   */
  public static Object createInstance(String className)
  {
  Object result = null;
  
    try
    {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      if (classLoader == null)
      {
        classLoader = ClassLoader.getSystemClassLoader();
      }
      if (classLoader == null)
      {
        return null;
      }
      Class<?> classInstance = classLoader.loadClass(className);
      try
      {
        result = classInstance.newInstance();
      } catch (InstantiationException e)
      {
      } catch (IllegalAccessException e)
      {
      }
    } catch (ClassNotFoundException e)
    {
    }

    return result;
  }

  /**
   * Formats as a 16-character string, date, T, time and a trailing Z, in the given zone, or in GMT
   * when a_TimeZone is null; the Z is a literal and is appended whatever zone was used. A new
   * SimpleDateFormat per call keeps this usable from several threads, since that class is not
   * thread-safe.
   */
  public static String toUtc(long a_Time, TimeZone a_TimeZone)
  {
  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    if (a_TimeZone != null)
    {
      sdf.setTimeZone(a_TimeZone);
    } else
    {
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

  Date date = new Date(a_Time);

    return sdf.format(date);
  }

  public static Date toDate(String a_Utc)
  {
    return toDate(a_Utc, null);
  }

  /**
   * The format is chosen by length. Eight characters are a bare date, always read in GMT
   * regardless of a_TimeZone; fifteen are date, T and time; any other length must carry the
   * trailing Z. Otherwise the zone defaults to GMT when none is given. Returns null for null input
   * or for text that fails to parse.
   */
  public static Date toDate(String a_Utc, TimeZone a_TimeZone)
  {
  Date result = null;

    if (a_Utc == null)
    {
      return result;
    }

  SimpleDateFormat sdf;

    if (a_Utc.length() == 8)
    {
      sdf = new SimpleDateFormat("yyyyMMdd");
      a_TimeZone = null;
    } else if (a_Utc.length() == 15)
    {
      sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    } else
    {
      sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    }

    if (a_TimeZone != null)
    {
      sdf.setTimeZone(a_TimeZone);
    } else
    {
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    try
    {
      result = sdf.parse(a_Utc);
    } catch (ParseException e)
    {
    }

    return result;
  }

  public static String toUtc(long a_Time)
  {
    return toUtc(a_Time, null);
  }

  /**
   * Null arguments make this a no-op, and any exception from the input method service is
   * swallowed, so keyboard problems never reach the caller.
   */
  public static void showKeyBoard(Context a_Context, View a_View)
  {
    if (a_Context == null || a_View == null)
    {
      return;
    }

    try
    {
    InputMethodManager imm;

      imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(a_View, 0);
    } catch (Exception e)
    {
    }
  }

  public static void hideKeyBoard(Context a_Context, View a_View)
  {
    if (a_Context == null || a_View == null)
    {
      return;
    }

    try
    {
      InputMethodManager imm = (InputMethodManager) a_Context
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden through a_View's window token, so the view has to be attached to a
      // window for this to take effect.
      imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
    } catch (Exception e)
    {
    }
  }

  /**
   * Adds a leading + only when the number has at least two characters and starts with neither +
   * nor 0. So 33612 becomes +33612, while 0612, 0033612, +33 and a single character come back
   * unchanged.
   */
  public static String normalizePhoneNumber(String a_PhoneNumber)
  {
  String normalizePhoneNumber;

    normalizePhoneNumber = a_PhoneNumber;
    if (a_PhoneNumber.length() > 1 && a_PhoneNumber.charAt(0) != '+'
        && !a_PhoneNumber.substring(0, 2).equals("00"))
    {
      if (a_PhoneNumber.charAt(0) != '0')
      {
        normalizePhoneNumber = "+" + a_PhoneNumber;
      }
    }

    return normalizePhoneNumber;
  }

  /**
   * Starts the named activity the way a launcher would, in a new or reset task. A null package or
   * class name shows the activity_not_found toast without trying. AppCommander.newCall runs in the
   * same try before the start, so a failure in either one ends in that toast.
   */
  public static void launchApp(Activity a_Activity, String a_AppId, String a_PackageName,
      String a_ClassName)
  {
  Intent intent;

    if (a_PackageName == null || a_ClassName == null)
    {
      Toast.makeText(a_Activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
    } else
    {
      intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName(a_PackageName, a_ClassName));
      intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
      try
      {
        AppCommander.newCall(a_Activity, a_AppId);
        a_Activity.startActivity(intent);
      } catch (Throwable t)
      {
        Log.e("APPDIUNE", TAG + "launchApp", t);
        Toast.makeText(a_Activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * No ActivityNotFoundException is caught here, so a device with no market: handler throws to the
   * caller.
   */
  public static void market(Activity a_Activity, String a_AppId)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);

    intent.setData(Uri.parse("market://details?id=" + a_AppId));
    a_Activity.startActivity(intent);
  }

  /**
   * Opens the battery usage summary in settings by explicit component, in a new or reset task; as
   * in market, a missing component throws to the caller.
   */
  public static void conso(Activity a_Activity)
  {
    Intent intentPowerUsage = new Intent(Intent.ACTION_VIEW);
    intentPowerUsage.addCategory(Intent.CATEGORY_LAUNCHER);
    intentPowerUsage.setComponent(new ComponentName("com.android.settings",
        "com.android.settings.fuelgauge.PowerUsageSummary"));
    intentPowerUsage.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

    a_Activity.startActivity(intentPowerUsage);
  }
  
  /**
   * Picks the largest unit among G, M and K (powers of 1024) that gives a value of at least 1,
   * then cuts the decimal text to one digit after the point without rounding. 1234567 bytes is
   * 1.1773... M, shown as 1.1 followed by the M label; 1536 gives 1.5 K. Below 1024 bytes the K
   * unit is kept with a value under 1.
   */
  public static String getStringSize(Context a_Context, double a_Size)
  {
  String resSizeG = a_Context.getResources().getString(R.string.app_gallery_size_g);
  String resSizeM = a_Context.getResources().getString(R.string.app_gallery_size_m);
  String resSizeK = a_Context.getResources().getString(R.string.app_gallery_size_k);

    String ext = resSizeG;
    double fsize;
    int pos;

    fsize = a_Size / 1073741824.0;
    if (fsize < 1)
    {
      ext = resSizeM;
      fsize = a_Size / 1048576.0;
      if (fsize < 1)
      {
        ext = resSizeK;
        fsize = a_Size / 1024.0;
      }
    }

    String temp = Double.toString(fsize);
    pos = temp.indexOf('.');
    // pos + 2 < length means more than one digit follows the point; otherwise text such as 1.5 is
    // already short enough.
    if (pos != -1 && pos + 2 < temp.length())
    {
      return (temp.substring(0, pos + 2) + ext);
    } else
    {
      return (temp + ext);
    }
  }
}
