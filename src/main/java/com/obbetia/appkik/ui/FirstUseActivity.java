/*
 * Shows the progress of a first-run process that reports through broadcasts, then hands over to
 * MainActivity. onCreate registers FirstUseObserver for three actions, starts ActivityService and
 * prepares the views. The receiver only stores max, position and new app id into fields and posts
 * mUpdateResults, so updateResultsInUi reads that shared state later on the handler's thread. Each
 * new id places the app's icon at a random point on the DrawIconsView and plays the wave animation
 * on a copy. The end broadcast fills the bar, opens MainActivity with PARAM_FIRST_USE set and
 * finishes.
 */
package com.obbetia.appkik.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.appkik.ActivityService;
import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.widget.DrawIconsView;

import java.util.Random;

public class FirstUseActivity extends Activity implements
    Animation.AnimationListener {
    
  private static final String TAG = "FirstUseActivity - ";
  /**
   * Created with the activity, so posted updates run on the thread that constructed it, after
   * onReceive has returned.
   */
  private Handler mHandler = new Handler();
  private FirstUseObserver mFirstUseObserver;

  private DrawIconsView mDrawIconsView;
  private ImageView mNewIconView;
  private Random mRandom;
  private ProgressBar mProgressBar;
  private int mMarginWidth;
  private int mMarginHeight;
  private TextView mProgressMsg;

  /**
   * Written by FirstUseObserver and read by updateResultsInUi; an mNewId of 0 means no new icon to
   * show.
   */
  private int mCurrentPos;
  private long mNewId;
  private boolean mEndFirstUse;

  /**
   * Guards against overlapping animations; set when one starts and cleared in onAnimationEnd.
   */
  private boolean mAnimationRunning;
  private Animation mAnimation;
  
  private final Runnable mUpdateResults = new Runnable() {
      public void run() {
          updateResultsInUi();
      }
  };

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Hide title
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.first_use_activity);

    mFirstUseObserver = new FirstUseObserver();
    IntentFilter filter = new IntentFilter("com.obbetia.eventflow.STARTING");
    filter.addAction("com.obbetia.eventflow.STARTING");
    filter.addAction("com.obbetia.eventflow.REFRESH_STATE");
    filter.addAction("com.obbetia.eventflow.END_FIRST_USE");
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(mFirstUseObserver, filter);

    mRandom = new Random(System.currentTimeMillis());

    mProgressBar = (ProgressBar) findViewById(R.id.first_progress);
    mDrawIconsView = (DrawIconsView) findViewById(R.id.first_icons);
    mNewIconView = (ImageView) findViewById(R.id.first_icon);
    mProgressMsg = (TextView) findViewById(R.id.first_progress_message);

    mProgressBar.setIndeterminate(false);
    mProgressBar.setProgress(0);

    mAnimation = AnimationUtils.loadAnimation(FirstUseActivity.this,
        R.anim.wave_scale);
    mAnimation.setAnimationListener(this);
    
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // A 20 dp margin in pixels, split evenly to both sides of the icon area; at density 1.5 this
    // is 30 px, or 15 px per side.
    mMarginWidth = (int) (20 * metrics.density);
    mMarginHeight = (int) (20 * metrics.density);

    startService(new Intent(this, ActivityService.class));
    
    // create folder if not exists
    Utils.createFolders();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(mFirstUseObserver);
    super.onDestroy();
  }
  
  /**
   * Applies the latest received state: either finishes the first run, or adds the newest icon and
   * advances the bar.
   */
  private void updateResultsInUi() {
    if (mEndFirstUse) {
      mProgressBar.setProgress(mCurrentPos);
  
      startActivity(new Intent(this, MainActivity.class).putExtra(
          MainActivity.PARAM_FIRST_USE, true));
      finish();
    }
    else {
      // The id is cleared below even while an animation runs, so an id that arrives during an
      // animation is dropped, not queued.
      if (mNewId > 0) {
        if (!mAnimationRunning) {
          mAnimationRunning = true;
          
          int[] position = new int[2];
          // One-element out-parameter that getIconAndName fills with the app name.
          String[] name = new String[1];
          Bitmap bitmap = AppCommander.getIconAndName(this, mNewId, name);
          if (bitmap != null) {
            
            // With a view 480 px wide, a 48 px bitmap and a 30 px margin, nextInt(402) yields
            // 0..401, plus 15 gives x in 15..416. The view must exceed bitmap size plus margin, or
            // nextInt throws.
            PointF point = new PointF(
                mRandom.nextInt(mDrawIconsView.getWidth()
                    - bitmap.getWidth()
                    - mMarginWidth) + (mMarginWidth/2),
                mRandom.nextInt(mDrawIconsView.getHeight()
                    - bitmap.getHeight()
                    - mMarginHeight) + (mMarginHeight/2));
            mDrawIconsView.addIcon(bitmap, point);
            mDrawIconsView.getLocationOnScreen(position);

            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mNewIconView.getLayoutParams();
            layoutParam.leftMargin = (int) point.x;
            // The floating copy is placed at the same x but shifted down by 220 dp in pixels.
            layoutParam.topMargin
                = (int) point.y + (int) (220 * getResources().getDisplayMetrics().density);

            mNewIconView.setLayoutParams(layoutParam);
            mNewIconView.setImageBitmap(bitmap);
            mNewIconView.startAnimation(mAnimation);

            mProgressMsg.setText(name[0]);
          } else {
            // No animation starts, so nothing else would clear the flag.
            mAnimationRunning = false;
          }
        }
       
        mNewId = 0;
      }
      mProgressBar.setProgress(mCurrentPos);
    }
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    // Lets the next REFRESH_STATE with a new id start another animation.
    mAnimationRunning = false;
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  public class FirstUseObserver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.obbetia.eventflow.STARTING")) {
        int max = intent.getIntExtra("max", 0);
        // STARTING only resets the position and sets the maximum; any pending id is left as is.
        mCurrentPos = 0;
        mProgressBar.setMax(max);
        mHandler.post(mUpdateResults);
      } else if (intent.getAction().equals("com.obbetia.eventflow.REFRESH_STATE")) {
        int max = intent.getIntExtra("max", 0);
        mCurrentPos = intent.getIntExtra("value", 0);
        // A missing extra gives 0, so no icon is added for that update.
        mNewId = intent.getLongExtra("appid", 0);
        mProgressBar.setMax(max);
        mHandler.post(mUpdateResults);
      } else if (intent.getAction().equals("com.obbetia.eventflow.END_FIRST_USE")) {
        int max = intent.getIntExtra("max", 0);
        mProgressBar.setMax(max);
        mEndFirstUse = true;
        // Position equals the maximum so the bar shows as full before MainActivity opens.
        mCurrentPos = max;
        mHandler.post(mUpdateResults);
      }
    }
  }
}
