/*
 * Mutable record for one process: name, pid and importance from the constructor, one top row from
 * fill, and TotalMemory set by ProcessViewer.
 */
package com.obbetia.tools;

public class ProcessInfos {
	public ProcessInfos(String a_Name, int a_Pid, int a_Importance) {
		Name = a_Name;
		Pid = a_Pid;
		Importance = a_Importance;
	}
	
	/**
	 * Columns must be in top's order; a non-numeric PID or thread count throws before Filled is
	 * set.
	 */
	public void fill(String[] a_Datas)
	{
		Pid = Integer.parseInt(a_Datas[0]);
		Cpu = a_Datas[1];
		Status = a_Datas[2];
		Threads = Integer.parseInt(a_Datas[3]);
		Vss = a_Datas[4];
		Rss = a_Datas[5];
		Pcy = a_Datas[6];
		Uid = a_Datas[7];
		Name = a_Datas[8];
		
		Filled = true;
	}
	
	public String Name;
	public int Pid;
	public String Cpu;
	public String Status;
	public int Threads;
	public String Vss;
	public String Rss;
	public String Pcy;
	public String Uid;
	public int Importance;
	public boolean Filled;
	
	public int TotalMemory;
}
