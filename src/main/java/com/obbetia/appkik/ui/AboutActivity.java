/*
 * Shows an about screen with the app's version and an options menu whose three items send the log
 * file, start a message to the contact address, or share a store link. Sending logs runs off the
 * UI thread: it shows a wait dialog, then builds the log file and send intent in a worker thread.
 * When that thread is done it posts mResults through mHandler, so the dialog is dismissed back on
 * the UI thread. The other two items start their send intents directly from the menu callback.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.tools.Utils;
import com.obbetia.util.android.FileLogger;

public class AboutActivity extends Activity {
  private static final int MENU_SEND_LOGS = 0;
  private static final int MENU_CONTACT_US = 1;
  private static final int MENU_SEND_TO_FRIENDS = 2;
  
  /**
   * Created along with the activity, so it is bound to the thread that builds the activity;
   * posting to it is how the worker thread in sendLogs gets back to the UI thread.
   */
  private Handler mHandler = new Handler();
  
  /**
   * Id passed to showDialog and dismissDialog; onCreateDialog turns it into the progress dialog.
   */
  private static final int DIALOG_WAIT = 0; 
  
  @Override
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.about);
      
      TextView text = (TextView)findViewById(R.id.about_release);
      // If the package info can't be read, the exception is swallowed and the label keeps its
      // layout text.
      try {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        text.setText("Release "+ packageInfo.versionName);
      } catch (Exception e) {
      }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      menu.add(0, MENU_SEND_LOGS, 0, R.string.menu_send_log).setIcon(
              R.drawable.menu_icon_send_logs);
      menu.add(0, MENU_CONTACT_US, 0, R.string.menu_contact_us).setIcon(
          R.drawable.menu_icon_contact_us);
      menu.add(0, MENU_SEND_TO_FRIENDS, 0, R.string.menu_send_to_friends).setIcon(
          R.drawable.menu_icon_share);
      
      return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem a_Item) {
      boolean result = false;

      switch (a_Item.getItemId()) {
      case MENU_SEND_LOGS:
          sendLogs();
          result = true;
          break;
      case MENU_CONTACT_US:
          contactUs();
          result = true;
          break;
      case MENU_SEND_TO_FRIENDS:
          sendToFriends();
          result = true;
          break;
      }

      // Handled ids report true; any other item falls through to the default Activity handling.
      return result ? true : super.onOptionsItemSelected(a_Item);
  }
  
  private void sendLogs() {
    // The dialog must be showing before the thread starts, since mResults dismisses it once the
    // thread has finished.
    showDialog(DIALOG_WAIT);
      Thread t = new Thread() {
          @Override
          public void run() {
            FileLogger.error("send logs");
            FileLogger.createLogFile(AboutActivity.this);
            
            // Stays null if the version lookup fails, and then appears as "null" in the subject
            // line.
            String release = null;
            try {
              PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
              release = packageInfo.versionName;
            } catch (Exception e) {
            }
            
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                    "logs@vendor.example"
            });
            i.putExtra(Intent.EXTRA_SUBJECT, "Log " + getPackageName() + " " + release);
            i.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.send_log));
            // Attaches the log file that was written just above, through its URI.
            i.putExtra(Intent.EXTRA_STREAM, FileLogger.getLogsUri());
            AboutActivity.this.startActivity(i);
              // Runs only after startActivity returns, so the wait dialog stays up while the log
              // is prepared and the send screen is launched.
              AboutActivity.this.mHandler.post(mResults);
          }
      };
      t.start();
  }
  
  private void contactUs() {
      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("plain/text");
      i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
              "contact@vendor.example"
      });
      AboutActivity.this.startActivity(i);
  }
  
  private void sendToFriends() {
      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      String subject = (String) getResources().getText(R.string.send_to_friends_subject);
      // The share text is the string resource followed by a store search link built from this
      // package's name.
      String body = 
          (String) getResources().getText(R.string.send_to_friends_body) +
          "http://market.android.com/search?q=pname:" + getPackageName();
      i.setType("plain/text");
      i.putExtra(Intent.EXTRA_SUBJECT, subject);        
      i.putExtra(Intent.EXTRA_TEXT, body);
      AboutActivity.this.startActivity(i);
      
  }
  
  @Override
  protected Dialog onCreateDialog(int a_Id) {
      Dialog dialog;
      switch (a_Id) {  
      case DIALOG_WAIT:
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getResources().getText(R.string.wait_computing_logs));
          progressDialog.setIndeterminate(true);
          // Cancelable, so the user can close it with back while the logs are still being
          // prepared; any other dialog id gives null below.
          progressDialog.setCancelable(true);
          dialog = progressDialog;
          break;
      default:
          dialog = null;
      }
      return dialog;
  }
  
  /**
   * Posted from the log thread so that the dialog is dismissed on the UI thread rather than on the
   * worker.
   */
  private final Runnable mResults = new Runnable() {
      @Override
      public void run() {
        resultsInUi();
      }
  };
  
  public void resultsInUi() {
      // Clear once we are done.
      dismissDialog(DIALOG_WAIT);
  }

  private void test() {
      Thread t = new Thread() {
          @Override
          public void run() {
              Utils.copyDatabasesToSdCard(AboutActivity.this);
          }
      };
      t.start();
  }
}
