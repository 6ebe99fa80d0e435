/*
 * Hosts tab and child activities in one window through ActivityGroup's LocalActivityManager,
 * leaving their starting and closing to the ToolbarHost.
 */
package com.obbetia.widget;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;

import com.obbetia.appkik.R;

/**
 * Shows the activities of its ToolbarHost (R.id.main_screen) in its own window: one per tab, and
 * child screens over the current tab. BACK in a child screen returns to the tab's screen.
 */
public class ToolbarActivity extends ActivityGroup {

    private ToolbarHost mTabHost;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The content view is set by now, so the host can be found; startActivity and
        // closeChildActivity need this to have run.
        mTabHost = (ToolbarHost) findViewById(R.id.main_screen);
        mTabHost.setup(getLocalActivityManager());
    }

    public ToolbarHost getTabHost() {
        return mTabHost;
    }

    public void startActivity(String a_Id, Intent a_Intent) {
        startActivity(a_Id, a_Intent, null);
    }

    public void startActivity(String a_Id, Intent a_Intent, ToolbarHost.IActivityAnimation a_Listener) {
        mTabHost.startChild(a_Id, a_Intent, a_Listener);
    }

    public void closeChildActivity() {
        mTabHost.closeChild();
    }

    @Override
    public void finishFromChild(Activity a_Child) {
        // A finishing child screen closes only itself; any other finishing activity ends the whole
        // group.
        if (mTabHost != null && mTabHost.isChild(a_Child)) {
            closeChildActivity();
        } else {
            finish();
        }
    }
}
