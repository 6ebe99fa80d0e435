/*
 * Watches connectivity broadcasts and turns them into disconnect, connect and network-switch
 * events for one NetworkEventListener. open() registers the receiver. onReceive compares each
 * broadcast's network type with the last type seen, held in miCurrentNetworkType. close()
 * unregisters the receiver, drops the context and clears the listener. After close, open() only
 * logs and registers nothing.
 */
package com.obbetia.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obbetia.util.android.FileLogger;

public class NetworkManager extends BroadcastReceiver
{

  private static final String TAG = "NetworkManager - ";

  /**
   * a_Context must be non-null, because getSystemService is called on it here. The null-context
   * branches in open and close are therefore reached only after close.
   */
  public NetworkManager(Context a_Context)
  {
    mContext = a_Context;
    mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Registers for connectivity broadcasts and returns the type of the active network at that
   * moment, or -1 when no network is active.
   */
  public int open()
  {
    if (mContext != null)
    {
      mContext.registerReceiver(this, mIntentFilterConnectivitChanged);
    }
    else
    {
      Log.e("APPDIUNE", TAG + "open mContext null");
      FileLogger.error("APPDIUNE", TAG + "open mContext null");
    }

    // The type returned here is not stored, so miCurrentNetworkType stays -1 until the first
    // broadcast arrives.
    NetworkInfo oNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    return oNetworkInfo != null ? oNetworkInfo.getType() : -1;
  }

  public void close()
  {
    if (mContext != null)
    {
      mContext.unregisterReceiver(this);
      mContext = null;
    }
    else
    {
      Log.e("APPDIUNE", TAG + "close mContext null");
      FileLogger.error("APPDIUNE", TAG + "close mContext null");
    }
    setEventListener(null);
  }

  @Override
  public void onReceive(Context a_Context, Intent a_Intent)
  {
    if (a_Intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
    {
      if (mConnectivityManager != null)
      {
        NetworkInfo oNetworkInfo = a_Intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        int iNetworkInfoType = oNetworkInfo.getType();

        // A type change reports networkSwitch only if the new network is connected and some type
        // was already seen, so the first broadcast after open just records its type. For example,
        // after Wi-Fi was seen, a connected mobile broadcast calls networkSwitch with the mobile
        // type. A disconnected broadcast of a new type is recorded silently.
        if (miCurrentNetworkType != iNetworkInfoType)
        {
          if (oNetworkInfo.isConnected())
          {
            if (miCurrentNetworkType != -1 && mNetworkEventListener != null)
            {
              mNetworkEventListener.networkSwitch(iNetworkInfoType);
            }
          }

          miCurrentNetworkType = iNetworkInfoType;
        }
        else
        {
          // For the same type as before, a connected network gives networkConnected and any other
          // state gives networkDisConnected.
          if (oNetworkInfo.isConnected())
          {
            if (mNetworkEventListener != null)
            {
              mNetworkEventListener.networkConnected(iNetworkInfoType);
            }
          }
          else
          {
            if (mNetworkEventListener != null)
            {
              mNetworkEventListener.networkDisConnected();
            }
          }
        }
      }
      else
      {
        Log.e("APPDIUNE", TAG
            + "onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
        FileLogger.error("APPDIUNE", TAG
            + "onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
      }
    }
  }

  public void setEventListener(NetworkEventListener a_NetworkEventListener)
  {
    mNetworkEventListener = a_NetworkEventListener;
  }

  public interface NetworkEventListener
  {
    void networkDisConnected();

    void networkConnected(int a_TypeConnect);

    void networkSwitch(int a_TypeConnect);
  }


  /**
   * -1 means that no broadcast has been handled yet.
   */
  private int                      miCurrentNetworkType = -1;
  private final IntentFilter       mIntentFilterConnectivitChanged = 
    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
  private NetworkEventListener     mNetworkEventListener = null;
  private Context                  mContext;
  public ConnectivityManager       mConnectivityManager;

}
