/*
 * A Notification with a RemoteViews layout that holds a title, a text line and a progress bar.
 * setLatestEventInfo with a context must run first: it resets the counters, marks the notification
 * ongoing and alert-once, and creates the view, which setTotal, setProgression, setMax and
 * increaseProgression use without a null check. Each updater edits the view or the notification's
 * fields and reassigns contentView; nothing here posts the notification. setTotal and
 * increaseProgression map an item count onto a bar of at most 100 steps.
 */
package com.obbetia.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obbetia.appkik.R;

public class MyNotificationProgressBar extends Notification {

    private static final String TAG = "MyNotificationProgressBar - ";

    /**
     * Maximum of the bar. init sets 100, and increaseProgression replaces it with the item count
     * when that count is 100 or less.
     */
    private int mProgressTotal;
    private int mCurrentProgressValue;
    private long mCurrentItemCounter;
    /**
     * Number of items expected; -1 makes increaseProgression do nothing.
     */
    private long mItemCount;
    private boolean mbIndeterminate;
    private RemoteViews mNmView;
    private Context mContext;
    
    public MyNotificationProgressBar(Context context) {
        super();
        mContext = context;
    }

    /**
     * Leaves mContext null, so no view exists until setLatestEventInfo supplies a context.
     */
    public MyNotificationProgressBar(int icon, CharSequence tickerText, long when) {
        super(icon, tickerText, when);
    }

    private void init() {
        // Init progress bar data
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;
        mProgressTotal = 100;
        mbIndeterminate = false;
        
        // Init empty notification view
        flags = FLAG_ONGOING_EVENT | FLAG_ONLY_ALERT_ONCE;

        // Without a context only the counters and flags are reset.
        if (mContext != null) {
            // The PendingIntent to launch our activity if the user selects this notification (useless here)
            contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        
            // Instantiate the Notification's view
            mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);

            // the Led should be off
            setLedOff();
        }
    }

    @Override
    public void setLatestEventInfo(Context context, CharSequence contentTitle, CharSequence contentText,
            PendingIntent contentIntent) {
        mContext = context;
        // init runs before the fill-in so that the new view exists for the private overload.
        init();
        
        setLatestEventInfo(contentTitle, contentText, contentIntent);
    }

    public void setLedOff() {
        ledOffMS = ledOnMS = 0;
    }

    public void setLedOn(int iDuration) {
        // The same duration in milliseconds is used for both the on and the off period.
        ledOffMS = ledOnMS = iDuration;
    }

    public void setTotal(long a_Total) {
        mItemCount = a_Total;
        mCurrentProgressValue = 0;
        mCurrentItemCounter = 0;

        // Shows an empty bar whose maximum is mProgressTotal, not the new item count.
        mNmView.setProgressBar(R.id.progressbar, mProgressTotal, (int) mCurrentItemCounter, mbIndeterminate);
        
        contentView = mNmView;
    }

    public void setIndeterminate(boolean a_Indeterminate) {
        mbIndeterminate = a_Indeterminate;
    }

    public void updateDisplayText(CharSequence displayTxt) {
        // Icon -1 keeps the current icon, and the ticker text becomes null.
        showNotification(-1, null, displayTxt);
    }

    public void showNotification(int iResIcon, CharSequence displayTxt) {
        showNotification(iResIcon, displayTxt, displayTxt);
    }

    public void updateTickerText(CharSequence tickerTxt) {
        if (mNmView != null) {
            this.tickerText = tickerTxt;
            contentView = mNmView;
        }
    }
    
    public void updateTitleText(CharSequence titleTxt) {
        if (mNmView != null) {
            mNmView.setTextViewText(R.id.title, titleTxt);
            contentView = mNmView;
        }
    }

    public void updateIcon(int iResIcon) {
        if (mNmView != null) {
            this.icon = iResIcon;
            contentView = mNmView;
        }
    }

    public void setProgression(long a_Progress) {
        mCurrentItemCounter = a_Progress;
        // Uses the item count as maximum and the raw counter as value, both cast to int.
        mNmView.setProgressBar(R.id.progressbar, (int) mItemCount, (int) mCurrentItemCounter, mbIndeterminate);
        contentView = mNmView;

    }

    public void setMax() {
        // Fills the bar by setting the counter equal to its maximum.
        mCurrentItemCounter = mProgressTotal;
        mNmView.setProgressBar(R.id.progressbar, mProgressTotal, (int) mCurrentItemCounter, mbIndeterminate);
        contentView = mNmView;
    }

    public void increaseProgression(CharSequence displayTxt) {
        if (displayTxt != null) {
            mNmView.setTextViewText(R.id.textnotification, displayTxt);
        }

        increaseProgression();
    }

    public void increaseProgression() {
        if (mNmView == null || mItemCount == -1) {
            return;
        }

        mCurrentItemCounter++;
        
        // Large totals are shown in 100 steps, the bar moving at the first item of each step. For
        // 1000 items the bar moves at items 1, 11, 21 and so on.
        if (mItemCount > mProgressTotal) {
            // Only advance the bar once enough items have been processed for the next step
            if (mCurrentItemCounter * mProgressTotal <= mCurrentProgressValue * mItemCount)
                return;
            // For 1000 items, item 11 gives 11 × 100 = 1100, which is more than 1 × 1000, so the
            // bar moves from 1 to 2.
            mCurrentProgressValue++;
            mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
            contentView = mNmView;
        } else {
            mCurrentProgressValue++;
            // With 100 items or fewer, each item moves the bar one step and the maximum becomes
            // the item count; later calls keep that maximum until init runs again.
            mProgressTotal = (int) mItemCount;
            mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
            contentView = mNmView;
        }

    }

    private void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent a_ContentIntent) {
        if (mNmView != null) {
            // The content text is also used as the ticker text.
            tickerText = contentText;
            mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
            mNmView.setTextViewText(R.id.title, contentTitle);
            mNmView.setTextViewText(R.id.textnotification, contentText);
            contentView = mNmView;
            contentIntent = a_ContentIntent;
        }
    }

    private void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt) {
        if (mNmView != null) {
            // Only positive resource ids replace the icon, so the -1 from updateDisplayText leaves
            // it unchanged.
            if (iResIcon > 0 ) {
                this.icon = iResIcon;
            }
            this.tickerText = tickerTxt;
            mNmView.setTextViewText(R.id.textnotification, displayTxt);
            contentView = mNmView;
        }
    }

}
