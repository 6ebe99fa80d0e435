package com.obbetia.appkik;

/**
 * Progress callback codes START, NEXT and END, with an int and a long argument.
 */
public interface IEventsProgress {
	public static final int START = 0;
	public static final int NEXT = 1;
	public static final int END = 2;

	void onProgress(int a_What, int a_iParam, long a_lParam);
}
