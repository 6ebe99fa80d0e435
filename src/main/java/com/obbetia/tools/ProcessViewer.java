/*
 * Runs top once and picks the caller's processes out of its output by name. Those processes are
 * cached by pid in mProcess, which getProcess reads until the next refresh clears it. Each refresh
 * reads the output line by line and skips everything up to the nine-column header whose first
 * field is PID. It then fills the matching ProcessInfos from the nine-column rows that follow, and
 * fillMemory sets TotalMemory for cached pids. The top process is released in finally, and errors
 * are only logged, which can leave the cache partial.
 */
package com.obbetia.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.util.SparseArray;

import com.obbetia.appkik.tools.os.IOs;
import com.obbetia.appkik.tools.os.OsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ProcessViewer {

	public static final String TAG = "ProcessViewer - ";
	
	public ProcessViewer(Context a_Context)
	{
		mActivityManager = (ActivityManager)a_Context.getSystemService(Context.ACTIVITY_SERVICE);
		mIOs = OsFactory.getInstance();
		mRuntime = Runtime.getRuntime();
		mProcess = new SparseArray<ProcessInfos>();		
	}
	
	public ProcessInfos getProcess(int a_PId)
	{
		return mProcess.get(a_PId);
	}
	
	/**
	 * Fills a_ProcessInfo from the first row whose last column equals its Name and caches it under
	 * the pid that top reported. Only that pid's memory is then filled. If no row matches, the
	 * cache stays empty and the object is unchanged.
	 */
	public void refresh(ProcessInfos a_ProcessInfo)
	{
	    StringBuffer lArgs = new StringBuffer(300);

		mProcess.clear();
		
		lArgs.append("top -n 1");
		
	    String lTopCommandLine = lArgs.toString();
	       
	    Process lTopProcess = null;
	    try {
	        lTopProcess = mRuntime.exec(lTopCommandLine);

	        boolean lIsHeaderLine = true;
	        
	        InputStream is = lTopProcess.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        
	        while (true) {
	            final String line = br.readLine();
	            
	            if (line == null) {
	                break;
	            }
	            
	            String[] lSegments = line.trim().split("[ ]+");
	            // Lines that do not split into exactly nine fields, such as top's summary lines,
	            // are ignored. The header is recognised by its first field.
	            if ((lSegments != null) && (lSegments.length == 9)) {
	            	if(lIsHeaderLine)
	            		lIsHeaderLine = !lSegments[0].equalsIgnoreCase("PID");
	            	else
	            	{
	            		if(a_ProcessInfo.Name.equals(lSegments[8]))
	            		{
	            			a_ProcessInfo.fill(lSegments);
	                		mProcess.put(a_ProcessInfo.Pid, a_ProcessInfo);
	            			fillMemory(new int[] {a_ProcessInfo.Pid});
	                		// Returning here still runs the finally block, so top is released.
	                		return;
	                	}
	            	}
	            }
	        }
	            
	    } catch (Exception e) {
	        Log.e("APPDIUNE", "Unable to execute top command", e);
	    } finally {
	        release(lTopProcess);
	    }
	}
	
	/**
	 * a_ProcessInfos is keyed by process name, and every matching row is filled. A name shared by
	 * several processes ends with the last row's values, with each pid cached pointing to that
	 * same object.
	 */
	public void refresh(int[] a_PIds, Map<String, ProcessInfos> a_ProcessInfos)
	{
	    StringBuilder lArgs = new StringBuilder(300);

		mProcess.clear();
		
		lArgs.append("top -n 1");
		
	    String lTopCommandLine = lArgs.toString();
	       
	    Process lTopProcess = null;
	    try {
	        lTopProcess = mRuntime.exec(lTopCommandLine);

	        boolean lIsHeaderLine = true;
	        
	        InputStream is = lTopProcess.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        
	        while (true) {
	            final String line = br.readLine();
	            
	            if (line == null) {
	                break;
	            }
	            
	            String[] lSegments = line.trim().split("[ ]+");
	            if ((lSegments != null) && (lSegments.length == 9)) {
	            	if(lIsHeaderLine)
	            		lIsHeaderLine = !lSegments[0].equalsIgnoreCase("PID");
	            	else
	            	{
	            		ProcessInfos lProcess = a_ProcessInfos.get(lSegments[8]);
	            		if(lProcess != null)
	            		{
	            			lProcess.fill(lSegments);
	                		mProcess.put(lProcess.Pid, lProcess);
	                	}
	            	}
	            }
	        }
	        
   			// Memory is looked up for the caller's pids, not the ones top reported. A pid absent
   			// from the cache gets no TotalMemory.
   			fillMemory(a_PIds);

	    } catch (Exception e) {
	        Log.e("APPDIUNE", "Unable to execute top command", e);
	    } finally {
	        release(lTopProcess);
	    }
	}
	
	/**
	 * The memory array is matched to a_PIds by position, so entry i is taken to belong to
	 * a_PIds[i].
	 */
	private void fillMemory(int[] a_PIds)
	{
		Debug.MemoryInfo[] lInfos = mIOs.getProcessMemoryInfo(mActivityManager, a_PIds);
		if(lInfos != null)
		{
			ProcessInfos lProcess;
			for(int i=0; i<lInfos.length; i++)
			{
				lProcess = mProcess.get(a_PIds[i]);
				if(lProcess != null)
					lProcess.TotalMemory = mIOs.getTotalMemory(lInfos[i]);
			}
		}		
	}
	
	/**
	 * Closes the streams of a_Process, and so the reader on them, then ends it. A null process is
	 * left alone.
	 */
	private static void release(Process a_Process)
	{
		if (a_Process != null)
		{
			try {
				a_Process.getInputStream().close();
				a_Process.getOutputStream().close();
				a_Process.getErrorStream().close();
			} catch (IOException e) {
			}
			a_Process.destroy();
		}
	}
	
    private ActivityManager mActivityManager;
	private Runtime mRuntime;
	
	private IOs mIOs;
	 private SparseArray<ProcessInfos> mProcess;
}
