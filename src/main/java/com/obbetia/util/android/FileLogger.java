/*
 * Appends timestamped lines and exception stack traces to a text log in a fixed folder on external
 * storage, and builds one file from it for sending. Every error overload ends in logTextInFile for
 * text or logInFile for throwables. Each write opens the log in append mode and closes it again,
 * so no stream or other state is kept between calls. When the log passes the size limit it becomes
 * the archive, so at most one older generation is kept. createLogFile joins device details, the
 * archive and the current log into the file that getLogsUri points to.
 */
package com.obbetia.util.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.obbetia.tools.ImageTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

public class FileLogger {

	private static final String ARCHIVE_FILE_NAME = "log_archive.txt";
	private static final String FILE_NAME = "log.txt";
	private static final String SEND_FILE_NAME = "logs.txt";
	/**
	 * Limit in bytes, compared with File.length(); a log longer than this is moved to the archive
	 * before the next text entry.
	 */
	private static final int MAX_FILE_SIZE = 20000;
	
	  public static void error(String a_Text) {
	    logTextInFile(a_Text);
	  }

	  public static void error(String a_Tag, String a_Text) {
	    error(a_Tag + " - " + a_Text);
	  }

	  public static void error(String a_Tag, String a_Text, Throwable a_Throwable) {
	    error(a_Tag + " - " + a_Text, a_Throwable);
	  }
	  
	  /**
	   * With a null throwable nothing is written, not even the text; error(String) is the path for
	   * text alone.
	   */
	  public static void error(String a_Text, Throwable a_Throwable) {
	    if(a_Throwable != null) {
	      logTextInFile(a_Text);
	      logInFile(a_Throwable);
	    }
	  }
	  
	  public static void error(Throwable a_Throwable) {
	    if(a_Throwable != null)
	      logInFile(a_Throwable);
	  }
	  
	  /**
	   * Each entry is one line of timestamp, " - ", text and CRLF, encoded with the platform
	   * default charset. A null text writes nothing, not even a timestamp.
	   */
	  private static void logInOutputStream(OutputStream a_Output, String a_Text) throws IOException {
	    if(a_Text != null) {
	      String stringToLog = dateToString(new Date()) + " - " + a_Text + "\r\n";
	      a_Output.write(stringToLog.getBytes());
	    }
	  }    
	  
	  private static void logTextInFile(String a_ToLog) {
	    OutputStream output = null;
	    String fileName = getFileName();

	    try {
	      File file = new File(fileName);

	      // Archive the current log once it grows too big
	      if (file.length() > MAX_FILE_SIZE) {
	        // The existing archive is deleted so the rename has a free target, which drops the
	        // older generation.
	        File fileArch = new File(getArchiveFileName());
		      if (fileArch.exists()) {
			        fileArch.delete();
		      	}

		      try {
			        file.renameTo(fileArch);
		      	} 
		      catch (final Exception e) {
		    	  	}
	        // A fresh File for the same path, which the FileOutputStream below creates empty. If
	        // the rename did not happen, writing goes on appending to the same large file.
	        file = new File(fileName);
	      }
	    
	      // IO errors are swallowed, so logging never throws to the caller; finally still closes a
	      // stream that was opened.
	      output = new FileOutputStream(file, true);
	      logInOutputStream(output, a_ToLog);
	    } 
	    catch (IOException e) {
	    } finally {
	      if (output != null) {
	        try {
	          output.close();
	        } catch (IOException e) {
	        }
	      }
	    }
	  }
	  
	  /**
	   * Writes class name and message as one timestamped line, then the untimed stack trace
	   * through a PrintStream on the same stream. No size check is made here, so a trace is
	   * appended whatever the log's length.
	   */
	  private static void logInFile(Throwable a_Throwable) {
	    if(a_Throwable != null) {
	      OutputStream output = null;
	      String fileName = getFileName();
	  
	      try {
	        output = new FileOutputStream(new File(fileName), true);
	        logInOutputStream(output, a_Throwable.getClass().getName() + ":" + a_Throwable.getMessage());
	        a_Throwable.printStackTrace(new PrintStream(output));
	      } catch (IOException e) {
	      } finally {
	        if (output != null) {
	          try {
	            output.close();
	          } catch (IOException e) {
	          }
	        }
	      }
	    }
	  }
	  
	  /**
	   * One timestamped line per property. If the package lookup fails, name and version are
	   * logged as "null" and the remaining lines still follow.
	   */
	  private static void writeDeviceInfos(Context a_Context, OutputStream a_Output) throws IOException {
	    String appVersion = null;
	    String appName = null;
	    try {
	      PackageInfo pi = a_Context.getPackageManager().getPackageInfo(a_Context.getPackageName(), 0);
	      appVersion = pi.versionName;
	      appName = pi.packageName;
	    }
	    catch (Exception e) {
	    }
	    logInOutputStream(a_Output, "application name = " + appName);
	    logInOutputStream(a_Output, "application version = " + appVersion);
	    logInOutputStream(a_Output, "build version = " + Build.VERSION.RELEASE);
	    logInOutputStream(a_Output, "build sdk = " + Build.VERSION.SDK);
	    logInOutputStream(a_Output, "build incremental = " + Build.VERSION.INCREMENTAL);
	    logInOutputStream(a_Output, "id = " + Build.ID);
	    logInOutputStream(a_Output, "device = " + Build.DEVICE);
	    logInOutputStream(a_Output, "board = " + Build.BOARD);
	    logInOutputStream(a_Output, "brand = " + Build.BRAND);
	    logInOutputStream(a_Output, "fingerprint = " + Build.FINGERPRINT);
	    logInOutputStream(a_Output, "model = " + Build.MODEL);
	    logInOutputStream(a_Output, "product = " + Build.PRODUCT);
	    logInOutputStream(a_Output, "host = " + Build.HOST);
	    DisplayMetrics displayMetrics = a_Context.getResources().getDisplayMetrics();
	    if(displayMetrics != null) {
	      logInOutputStream(a_Output, "screen density = " + displayMetrics.density);
	      logInOutputStream(a_Output, "screen width = " + displayMetrics.widthPixels);
	      logInOutputStream(a_Output, "screen height = " + displayMetrics.heightPixels);
	    }
	  }
	  
	  /**
	   * Creates the folder on every call when absent; the result of mkdirs is not checked.
	   */
	  private static String getPath() {
		    String filename = Environment.getExternalStorageDirectory().getPath();
		    filename += "/" + "appKik"+ "/";
		    new File(filename).mkdirs();
		    return filename;
		  }
	  
	  public static Uri getLogsUri() {
		    return Uri.parse("file://" +getPath() + SEND_FILE_NAME);
		  }
	    
	  /**
	   * The send file is overwritten, not appended, and filled in the order device info, archive,
	   * current log, so entries run oldest first.
	   */
	  public static void createLogFile(Context a_Context) {
		    String path = getPath();
		    String fileName = path + SEND_FILE_NAME;
		    
		    OutputStream output = null;
		    InputStream input = null;
		    try {
		      output = new FileOutputStream(new File(fileName));
		      writeDeviceInfos(a_Context, output);
		      
		      try {
		        // A missing archive throws FileNotFoundException, which is caught so the current
		        // log is still copied.
		        input = new FileInputStream(getArchiveFileName());
		        ImageTools.copyInputToOutput(input, output, 8192);
		      } catch (Exception e) {
		      } finally {
		        if (input != null) {
		          try {
		            input.close();
		          } catch (IOException e) {
		          }
		        }
		      }
		      
		      // Reset so the finally below cannot close the archive stream again if opening the
		      // current log fails.
		      input = null;
		      try {
		        input = new FileInputStream(getFileName());
		        ImageTools.copyInputToOutput(input, output, 8192);
		      } catch (Exception e) {
		      } finally {
		    	  	if (input != null) {
		          try {
		            input.close();
		          } catch (IOException e) {
		          }
		      	}
		      }
		    } catch (IOException e) {
		    } finally {
		      if (output != null) {
		        try {
		          output.close();
		        } catch (IOException e) {
		        }
		      }
		    }
		  }	    
		  
		  public static String getFileName() {
			    return getPath() + FILE_NAME;
			  }
		  
		  public static String getArchiveFileName() {
			    return getPath() + ARCHIVE_FILE_NAME ;
			  }
		  
		  /**
		   * Formats as MM/dd HH:mm:ss.SSS in the default time zone, without a year. Calendar.MONTH
		   * is zero-based, so values below 9 are months 1 to 9 and get a leading zero: 9 March
		   * 14:05:07 gives "03/09 14:05:07".
		   */
		  public static String dateToString(Date a_Date) {
			    final Calendar Cal = Calendar.getInstance();
			    final StringBuffer Result = new StringBuffer(20);

			    Cal.setTime(a_Date);
			    if (Cal.get(Calendar.MONTH) < 9)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.MONTH) + 1);
			    Result.append("/");
			    if (Cal.get(Calendar.DAY_OF_MONTH) < 10)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.DAY_OF_MONTH));
			    Result.append(" ");
			    if (Cal.get(Calendar.HOUR_OF_DAY) < 10)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.HOUR_OF_DAY));
			    Result.append(":");
			    if (Cal.get(Calendar.MINUTE) < 10)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.MINUTE));
			    Result.append(":");
			    if (Cal.get(Calendar.SECOND) < 10)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.SECOND));
			    Result.append(".");
			    // Milliseconds are padded to three digits: 7 gives "007", 42 gives "042".
			    if (Cal.get(Calendar.MILLISECOND) < 10)
			      Result.append("00");
			    else if (Cal.get(Calendar.MILLISECOND) < 100)
			      Result.append("0");
			    Result.append(Cal.get(Calendar.MILLISECOND));

			    return Result.toString();
			  }
}
