/*
 * Listens for battery-changed broadcasts and turns each into a good or bad call on one listener.
 * open() registers this receiver with the stored context and close() unregisters it and drops the
 * listener. While unplugged, a level at or below scale divided by the ratio reports bad, a level
 * more than 10 above that reports good, and levels in between report nothing. Any plugged-in state
 * reports good.
 */
package com.obbetia.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryExManager extends BroadcastReceiver 
{
	private static final String							TAG = "BatteryExManager - ";
	
	private final IntentFilter 							mIntentFilterBatteryChanged;
	
	private Context 									mContext;
	
	private static final String							EXTRA_SCALE						= "scale";
	private static final String							EXTRA_LEVEL						= "level";
	private static final String							EXTRA_STATUS					= "status";
	private static final String							EXTRA_PLUGGED					= "plugged";
	
	/**
	 * Divisor for the bad threshold: with a scale of 100 the threshold is 100/4 = 25.
	 */
	private static final int							RATIO_BATTERY_LIMIT				= 4;
	private int											mRatioBatteryLimitForAutoDisconnect;
	private BatteryEventListener 						mBatteryEventListener;
	

	public BatteryExManager(Context a_Context)
	{		
		mIntentFilterBatteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT;
		mBatteryEventListener = null;
		mContext = a_Context;
	}
	
	public void open()
	{
		if (mContext != null)
			mContext.registerReceiver(this, mIntentFilterBatteryChanged);
	}
	
	public void close()
	{
		if (mContext != null)
			mContext.unregisterReceiver(this);
		// Clearing the listener means a broadcast that arrives after close() reaches no callback.
		setEventListener(null);
	}
	
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) 
	{
		if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED))
		{
			int iMaxBatLeval = a_Intent.getExtras().getInt(EXTRA_SCALE);
			int iBatLevel = a_Intent.getExtras().getInt(EXTRA_LEVEL);
			// Example: scale 100 gives 25, so unplugged levels 0 to 25 call batteryLevelBad, 36
			// and up call batteryLevelGood, and 26 to 35 call neither.
			int iBatLimitLevel = iMaxBatLeval/mRatioBatteryLimitForAutoDisconnect;
			boolean bBatIsConnectedToPower;			
			int iBatPlugged = a_Intent.getExtras().getInt(EXTRA_PLUGGED);			
			// Any nonzero plugged value counts as connected to power, whatever the source.
			if ( iBatPlugged == 0 )
				bBatIsConnectedToPower = false;
			else
				bBatIsConnectedToPower = true;		
		
			if (bBatIsConnectedToPower == false) {
				
				if (iBatLevel > iBatLimitLevel) {
					if (iBatLevel > iBatLimitLevel + 10) {
						if (mBatteryEventListener != null)
							mBatteryEventListener.batteryLevelGood();
					}
				}
				else {
					if (mBatteryEventListener != null)
						mBatteryEventListener.batteryLevelBad();
				}
			}
			else {
				if (mBatteryEventListener != null)
					mBatteryEventListener.batteryLevelGood();
				}
			}
	}
	
	public void setEventListener(BatteryEventListener a_BatteryEventListener)
	{
		mBatteryEventListener = a_BatteryEventListener;
	}
	
    /**
     * No previous state is kept, so these fire again on every matching broadcast, not only when
     * the state changes.
     */
    public interface BatteryEventListener
    {
    	public void batteryLevelBad();
    	public void batteryLevelGood();
    }
}
