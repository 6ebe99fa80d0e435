/*
 * Reports network state in two ways. Static methods query the connectivity and telephony services
 * for connected, Wi-Fi and roaming state. An instance registers itself with the TelephonyManager
 * when constructed and forwards data-connected events to a ConnectionListener. Callbacks start in
 * the constructor and stop only when close() unregisters the listener.
 */
package com.obbetia.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MyPhoneStateListener extends PhoneStateListener
{

  /**
   * True only when there is an active network and it is connected. A missing service or no active
   * network gives false.
   */
  public static boolean isNetWorkConnected(Context a_Context)
  {
    ConnectivityManager lManager = (ConnectivityManager) a_Context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    if (lManager != null)
    {
      NetworkInfo lNetWorkInfo = lManager.getActiveNetworkInfo();
      if (lNetWorkInfo != null)
      {
        return lNetWorkInfo.isConnected();
      }
    }

    return false;
  }

  /**
   * Compares only the active network's type with TYPE_WIFI; its connected state is not checked. No
   * active network gives false.
   */
  public static boolean isNetWorkWifi(Context a_Context)
  {
    if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI))
    {

      ConnectivityManager lManager = (ConnectivityManager) a_Context
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      if (lManager != null)
      {

        NetworkInfo lNetWorkInfo = lManager.getActiveNetworkInfo();
        if (lNetWorkInfo != null)
        {
          return (lNetWorkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
      }

    }

    return false;
  }

  public static boolean isNetWorkRoaming(Context a_Context)
  {
    boolean lReturn = false;

    TelephonyManager lTelephonyManager = (TelephonyManager) a_Context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (lTelephonyManager != null)
    {
      lReturn = lTelephonyManager.isNetworkRoaming();
    }

    return lReturn;
  }

  public interface ConnectionListener
  {
    /**
     * Receives the TelephonyManager data state, which is DATA_CONNECTED on every call made from
     * this class.
     */
    void connectionChange(int a_State);
  }

  public MyPhoneStateListener(Context a_Context, ConnectionListener a_ConnectionListener)
  {
    mTelManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
    // Data-connection and service-state events are requested, but only data-connection changes are
    // passed on.
    mTelManager.listen(this, LISTEN_DATA_CONNECTION_STATE | LISTEN_SERVICE_STATE);
    mConnectionListener = a_ConnectionListener;
  }

  public void close()
  {
    mTelManager.listen(this, LISTEN_NONE);
  }

  @Override
  public void onDataConnectionStateChanged(int a_State)
  {
    // Only DATA_CONNECTED reaches the listener. Disconnected, connecting and suspended states are
    // dropped, so the listener never hears of a loss of data.
    if (a_State != TelephonyManager.DATA_DISCONNECTED)
    {
      if (a_State == TelephonyManager.DATA_CONNECTED)
      {
        mConnectionListener.connectionChange(a_State);
      }
    }
  }

  @Override
  public void onCallStateChanged(int a_State, String incomingNumber)
  {

  }

  @Override
  public void onCallForwardingIndicatorChanged(boolean a_Cfi)
  {

  }

  @Override
  public void onCellLocationChanged(CellLocation a_Location)
  {

  }

  @Override
  public void onDataActivity(int a_Direction)
  {

  }

  private ConnectionListener  mConnectionListener;

  private TelephonyManager    mTelManager;
}
