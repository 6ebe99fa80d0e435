/*
 * Main tabbed screen, which also routes the app's entry intents. onCreate installs a LogTools
 * uncaught-exception handler and, unless launched right after the first run, either redirects to
 * FirstUseActivity or starts ActivityService on a background thread. It then builds the layout
 * with an ad banner and passes the launch intent to newIntent, which onNewIntent also uses.
 * newIntent opens search, the space saver or the preferred tab. startAnimation fades an overlay
 * out over two seconds and then tells the caller through Callback.
 */
package com.obbetia.appkik.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.obbetia.appkik.ActivityService;
import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.util.android.LogTools;
import com.obbetia.widget.ToolbarActivity;

public class MainActivity
    extends ToolbarActivity
    implements Animation.AnimationListener {
    
  private static final String TAG = "MainActivity - ";
  public static final String EXTRA_IGNORE_STATE = "ignore-state";
  public static final String PARAM_FIRST_USE = "first-use";
  private LinearLayout mPubLayout;
  private View mAnimationView;
  
  public interface Callback {
    public void onAnimationEnd();
  }
  
  private Callback mCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate so failures during creation also reach it; LogTools is given
    // the previous handler.
    Thread.setDefaultUncaughtExceptionHandler(
        new LogTools(Thread.getDefaultUncaughtExceptionHandler()));

    super.onCreate(savedInstanceState);

    boolean firstUse = getIntent().getBooleanExtra(PARAM_FIRST_USE, false);
    
    // FirstUseActivity launches this screen with PARAM_FIRST_USE true, so neither the settings
    // check nor the service start runs then.
    if (!firstUse) {
      // Null first-use settings send the user to FirstUseActivity; returning here skips building
      // the layout.
      if (AppCommander.loadSettings(this, TSettings.TYPE_FIRST_USE) == null) {
        startActivity(new Intent(this, FirstUseActivity.class));
        finish();
        return;
      }
      
      Thread thread = new Thread() {
        @Override
        public void run() {
          startService(new Intent(MainActivity.this, ActivityService.class));
        }
      };
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
    }

    // Hide title
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.main_activity);
    
    mAnimationView = findViewById(R.id.animation);
    mPubLayout = (LinearLayout) findViewById(R.id.pub);
    
    AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    RelativeLayout.LayoutParams.FILL_PARENT,
    (int)(52 * getResources().getDisplayMetrics().density));
    mPubLayout.addView(adWhirlLayout, params);

    // first is true only here, so the notification is offered on creation and never from
    // onNewIntent.
    newIntent(getIntent(), true);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    hideNotification();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    newIntent(intent, false);
  }

  /**
   * The search extra is checked first, so it wins when both flags are set; only the default branch
   * reads preferences.
   */
  protected void newIntent(Intent intent, boolean first) {
    if (intent.getBooleanExtra("com.obbetia.appkik.param_search", false)) {
      search();
    } else if (intent.getBooleanExtra("com.obbetia.appkik.param_low_memory", false)) {
      storageLow();
    } else {
      SettingsPreferences preferences = new SettingsPreferences(this);
      getTabHost().setCurrentTab(preferences.getDefaultPage());
      if (first && preferences.notification()) {
        SettingsPreferences.showNotification(this);
      }
    }
  }
  
  private void storageLow() {
    Intent intent = new Intent(this, SpaceSaverActivity.class);
    intent.putExtra("tag", 4);
    startActivity("SpaceSaverActivity", intent);
  }
  
  private void search() {
    Bundle param = new Bundle(1);
    param.putBoolean("com.obbetia.appkik.param_search", true);
    getTabHost().setCurrentTab(0, param);
  }
    
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res = false;

    // On tab 0 the search key falls through to the superclass; on any other tab it switches to tab
    // 0 with the search flag.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && getTabHost().getCurrentTab() != 0)
    {
      search();
      res = true;
    }
    else {
      res = super.onKeyDown(keyCode, event);
    }
    return res;
  }
  
  private void hideNotification() {
    NotificationManager notificationManager;
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // cancel notification
    notificationManager.cancel(R.string.status_first_use);
  }
  
  /**
   * Replaces any earlier callback, shows the overlay and fades it from opaque to transparent over
   * 2000 ms.
   */
  public void startAnimation(Callback callback) {
    mCallback = callback;
    mAnimationView.setVisibility(View.VISIBLE);
    
    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    
    alphaAnimation.setDuration(2000);
    alphaAnimation.setAnimationListener(this);
    mAnimationView.setAnimation(alphaAnimation);
    alphaAnimation.start();
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    mAnimationView.setVisibility(View.GONE);
    // The callback may be null, in which case only the overlay is hidden.
    if (mCallback != null)
      mCallback.onAnimationEnd();
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }
}
