/*
 * Posts status messages to the user's configured Twitter and Facebook accounts on background
 * threads. The event overload queries each settings row other than the preferences row whose flag
 * column for the event is positive. It builds a TSettings from the row and, when LParam4 is
 * positive, fills that row's template with the app name and a market search link. The text
 * overload loads settings through AppCommander.loadSettings and posts the given text. publishOnSn
 * dispatches on the settings type, and each network path shows a notification, posts, then cancels
 * it; failures are logged and not reported to the caller.
 */
package com.obbetia.socialnetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.ui.MainActivity;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

public class PublishManager {
	private static final String TAG = "PublishManager - "; 
	
	/**
	 * Each event type selects a flag column, _lparam1 to _lparam4, in the query and a template,
	 * SParam6 to SParam9, in the row.
	 */
	public static final int TYPE_APP_INSTALLED = 1;
	public static final int TYPE_APP_REMOVED = 2;
	public static final int TYPE_APP_FAVORITE = 3;
	public static final int TYPE_APP_CUSTOM = 4;
	
	/**
	 * Returns at once; the work runs on a new thread and no result or error reaches the caller.
	 */
	public static void publish(final Context a_Context, final int a_Type, final String a_AppId) {
		Thread t = new Thread() {
			@Override
            public void run() {
				publishOnSn(a_Context, a_Type, a_AppId);				
            }	    		
		};
		t.start();
	}
	
	/**
	 * a_Type is passed to AppCommander.loadSettings and is not compared with the TYPE_APP
	 * constants; Java picks this overload only for a long argument such as publish(ctx, 5L, text),
	 * while an int goes to the event overload.
	 */
	public static void publish(final Context a_Context, final long a_Type, final String a_Text) {
		Thread t = new Thread() {
			@Override
            public void run() {			
		    	TSettings ts = AppCommander.loadSettings(a_Context, a_Type);
		    	publishOnSn(a_Context, ts, a_Text);
            }	    		
		};
		t.start();
		
	}
	
	private static void publishOnSn(Context a_Context, int a_Type, String a_AppId) {
		String where = null;
		switch (a_Type) {
			case TYPE_APP_INSTALLED:
				where = "_lparam1> 0";
				break;
			case TYPE_APP_REMOVED:
				where = "_lparam2> 0";
				break;
			case TYPE_APP_FAVORITE:
				where = "_lparam3> 0";
				break;
			case TYPE_APP_CUSTOM:
				where = "_lparam4> 0";
				break;
		}
		// All social network settings except the preferences row (id 1)
        Cursor c = a_Context.getContentResolver().query(
        		AppCommander.Settings.CONTENT_URI, 
        		new String[] {
        				"_id", 
        				"_sparam1", "_sparam2", "_sparam3", "_sparam4", "_sparam5", 
        				"_sparam6", "_sparam7", "_sparam8", "_sparam9", "_sparam10", 
        				"_lparam1", "_lparam2", "_lparam3", "_lparam4"}, 
        		"_id!=1 AND " + where, null, null);
        // The query may return null; the cursor is closed only after every row has been processed.
        if (c != null) {
        	if (c.moveToFirst()) {
            	do {
            		// Indices follow the projection order: 0 is _id, 1 to 10 are the sparam
            		// columns and 11 to 14 the lparam columns.
            		TSettings ts = new TSettings(c.getLong(0));
            		ts.SParam1 = c.getString(1);
            		ts.SParam2 = c.getString(2);
            		ts.SParam3 = c.getString(3);
            		ts.SParam4 = c.getString(4);
            		ts.SParam5 = c.getString(5);
            		ts.SParam6 = c.getString(6);
            		ts.SParam7 = c.getString(7);
            		ts.SParam8 = c.getString(8);
            		ts.SParam9 = c.getString(9);
            		ts.SParam10 = c.getString(10);
            		ts.LParam1 = c.getLong(11);
            		ts.LParam2 = c.getLong(12);
            		ts.LParam3 = c.getLong(13);
            		ts.LParam4 = c.getLong(14);
            		// Only rows with a positive LParam4 are published, whatever the event type.
            		if (ts.LParam4 > 0) {
            			String status = null;
            			String name = AppCommander.getApplicationName(a_Context, a_AppId); 
            			switch (a_Type) {
            				case TYPE_APP_INSTALLED:
            					status = ts.SParam6;
            					break;
            				case TYPE_APP_REMOVED:
            					status = ts.SParam7;
            					break;
            				case TYPE_APP_FAVORITE:
            					status = ts.SParam8;
            					break;
            				case TYPE_APP_CUSTOM:
            					status = ts.SParam9;
            					break;
            			}
            			status = status.replace("$APPNAME", name);
            			status += " http://market.android.com/search?q=" + a_AppId;
            			// Runs on the current background thread, so matching accounts are
            			// published one after another.
            			publishOnSn(a_Context, ts, status);
            		}
            	} while (c.moveToNext());
            }
        	c.close();
        }	
	}
	
	/**
	 * Settings of any other type are ignored without notice.
	 */
	public static void publishOnSn(Context a_Context, TSettings a_Settings, String a_Text) {
		if (a_Settings.Type == TSettings.TYPE_TWITTER)
			publishOnTwitter(a_Context, a_Settings, a_Text);
		else if (a_Settings.Type == TSettings.TYPE_FACEBOOK)
			publishOnFacebook(a_Context, a_Settings, a_Text);
	}
	
	/**
	 * Every notification uses the id R.string.status_first_use, so a new one replaces the previous
	 * one; the manager is returned so the caller can cancel that same id.
	 */
	private static NotificationManager notify(Context a_Context, int a_Text) {
		final NotificationManager notificationManager = (NotificationManager) a_Context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.status_notification_icon, a_Context.getString(a_Text), System.currentTimeMillis());
		Intent intent = new Intent(a_Context, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(a_Context, 0, intent, 0);
		
		notification.setLatestEventInfo(a_Context, a_Context.getText(R.string.status_first_use), a_Context.getString(a_Text), contentIntent);
		notificationManager.notify(R.string.status_first_use, notification);
		return notificationManager;
		
	}

	private static void publishOnTwitter(Context a_Context, TSettings a_Settings, String a_Text) {
		final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
		final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
		// SParam1 and SParam2 are passed as the access token and token secret that sign the
		// request.
		OAuthSignpostClient client = new OAuthSignpostClient(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, a_Settings.SParam1, a_Settings.SParam2);
		Twitter twitter = new Twitter(null, client);
		
		// The notification stays visible during the network call; only TwitterException is caught,
		// so any other exception skips the cancel below.
		final NotificationManager notificationManager = notify(a_Context, R.string.publishing_on_twitter);
		
		try {
			twitter.updateStatus(a_Text);
		}	
		catch (TwitterException ex) {
			Log.e("APPDIUNE", "", ex);
		}
		notificationManager.cancel(R.string.status_first_use);		
	}
	
	private static void publishOnFacebook(Context a_Context, TSettings a_Settings, String a_Text) {
		final NotificationManager notificationManager = notify(a_Context, R.string.publishing_on_facebook);
		// The constructor restores the session from SParam1 and SParam5; postStatus logs its own
		// errors, so the cancel after it is reached unless the constructor throws.
		MyFacebook facebook = new MyFacebook(a_Settings);
		facebook.postStatus(a_Text);
		notificationManager.cancel(R.string.status_first_use);	
	}
}
