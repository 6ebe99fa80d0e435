/*
 * Shows a per-app action menu (launch, details, uninstall, market, backup, move, share, restore)
 * whose entries are picked by an int extra, with the chosen app's icon and name as a fixed header.
 * Each entry's string resource id doubles as its adapter item id, so onListItemClick switches on
 * that id to run the action and then normally finishes. The move entry instead keeps the menu
 * open, opens the details screen for a result and starts a watcher thread. The watcher polls the
 * package until it sits on external storage and then closes that screen; onResume then finishes
 * the menu. mWaitMove is the flag these three share.
 */
package com.obbetia.appkik.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.tools.Utils;

public class ApplicationsMenuActivity extends ListActivity {

    /**
     * Intent extra keys read once in onCreate; PARAM_INIT picks which of the INIT_ menus the
     * adapter shows.
     */
    public static final String PARAM_APPID      = "_appid";
    public static final String PARAM_ID         = "_id";
    public static final String PARAM_BCK_PKGNAME = "_bckpkgname";
    public static final String PARAM_PKGNAME    = "_pkgname";
    public static final String PARAM_CLSNAME    = "_clsname";
    public static final String PARAM_INIT       = "_init";
    
    /**
     * Values for PARAM_INIT, each mapped by SettingsAdapter to one fixed list of entries; a
     * missing extra falls back to INIT_1.
     */
    public static final int INIT_1 = 1;
    public static final int INIT_2 = 2;
    public static final int INIT_3 = 3;
    public static final int INIT_4 = 4;
    public static final int INIT_5 = 5;
    public static final int INIT_6 = 6;

    /**
     * Request code used when opening the details screen for a move, and again by finishActivity()
     * to close that same screen.
     */
    public static final int REQUEST_CODE_APP_DETAILS = 1;
    public static final int RESULT_CODE_MOVE_TO_SD = 2;

    private static final String TAG = "ApplicationsMenuActivity - ";
    
    private SettingsAdapter mAdapter;

    /**
     * Built with the activity on the main thread, so runnables posted from the watcher thread run
     * on the main thread.
     */
    private Handler mHandler = new Handler();

    private String mAppId;
    private String mBckPkgName;
    private String mPkgName;
    private String mClsName;
    
    private PackageManager mPm;
    private long mId;
    
    private int mInit;

    /**
     * True from the moment the move entry is picked: it stops onListItemClick from finishing,
     * keeps the watcher polling, and makes the next onResume clear it and finish.
     */
    private boolean mWaitMove;

    private final Runnable mBackup = new Runnable() {
        public void run() {
            backupToSd();
        }
    };

    private final Runnable mFinishActivity = new Runnable() {
        public void run() {
            finishActivity();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.applications_menu_activity);

        Intent intent = getIntent();
        mPm = getPackageManager();

        mAppId = intent.getStringExtra(PARAM_APPID);
        // Defaults to 0 when the extra is absent; the id is only passed on to AppCommander and
        // Utils.
        mId = intent.getLongExtra(PARAM_ID, 0L);
        mBckPkgName = intent.getStringExtra(PARAM_BCK_PKGNAME);
        mPkgName = intent.getStringExtra(PARAM_PKGNAME);
        mClsName = intent.getStringExtra(PARAM_CLSNAME);
        mInit = intent.getIntExtra(PARAM_INIT, INIT_1);
        
        // Stops at 0 and 0.35 of a 48 px gradient: the first colour blends into the second over
        // about 17 px (0.35 × 48 = 16.8), and CLAMP holds the second colour below that.
        float[] pos = { 0, 0.35f };
        int[] colors = {0xfff54516, 0xffd22310};
        ShapeDrawable selectorBackground = new ShapeDrawable(new RectShape());
        selectorBackground.getPaint().setShader(new LinearGradient(0, 0, 0,
                48, colors, pos, Shader.TileMode.CLAMP));
        getListView().setSelector(selectorBackground);
        getListView().setDivider(getResources().getDrawable(R.drawable.spinner_separator));
        getListView().setDividerHeight(2);

        View header = getLayoutInflater().inflate(R.layout.menu_header, getListView(), false);
        // One-element array used as an out parameter: name[0] is read after the call as the header
        // title.
        String name[] = new String[1];
        Bitmap iconApp = AppCommander.getIconAndName(this, mId, name);
        ((ImageView) header.findViewById(R.id.header_icon)).setImageBitmap(iconApp);
        ((TextView) header.findViewById(R.id.header_title)).setText(name[0]);
        // Passing false makes the header unselectable, so list clicks only reach onListItemClick
        // for menu rows.
        getListView().addHeaderView(header, null, false);

        mAdapter = new SettingsAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the details screen opened by a move returns or is closed; clearing the flag
        // here also lets a still-running watcher leave its loop without posting.
        if (mWaitMove) {
            mWaitMove = false;
            finish();
        }
    }

    private void finishActivity() {
        finishActivity(REQUEST_CODE_APP_DETAILS);
    }

    // Polls until the application has been moved to external storage, then closes the details screen
    private void waitForClose(final String a_AppId) {
        Thread moveWatcher = new Thread() {
            public void run() {
                ApplicationInfo info = null;
                // The first check waits 500 ms so the details screen can open; later checks follow
                // every 300 ms.
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    Log.e("APPDIUNE", "ApplicationsMenuActivity - waitForMove", ex);
                }
                
                do {
                    try {
                        info = mPm.getApplicationInfo(a_AppId, 0);
                        if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            break;
                        }
                        if (!mWaitMove) {
                            break;
                        }
                    } catch (Exception ex) {
                        // Inside a do-while, continue jumps to the loop condition: if no lookup
                        // has succeeded yet, info is still null and the loop ends, which still
                        // posts the finish when mWaitMove is set.
                        Log.e("APPDIUNE", "ApplicationsMenuActivity - waitForMove", ex);
                        continue;
                    }
                    
                    try {
                        Thread.sleep(300);
                    } catch (Exception ex) {
                    }
                } while (info != null && (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0
                    && mWaitMove);
                
                // Only closes the details screen if the menu has not resumed in the meantime; the
                // post moves the close onto the main thread.
                if (mWaitMove) {
                    mHandler.post(mFinishActivity);
                }
            }
        };
        moveWatcher.start();
    }

    @Override
    protected void onListItemClick(ListView a_ListView, View a_View, int a_Position,
            long a_Id) {
        // Item ids are the string resource ids from SettingsAdapter.getItemId, so each case
        // matches the entry's own title.
        switch ((int) a_Id) {
            case R.string.menu_launch:
                Utils.launchApp(this, mAppId, mPkgName, mClsName);
                break;

            case R.string.menu_uninstall:
                Utils.uninstall(this, mAppId, -1);
                break;

            case R.string.menu_view_details:
                Utils.details(this, mAppId);
                break;

            case R.string.menu_go_to_market:
                Utils.market(this, mAppId);
                break;

            case R.string.menu_backup:
                // Posted rather than called, so the backup and its toast run on the main thread
                // after this click handler returns.
                mHandler.post(mBackup);
                break;

            case R.string.menu_move:
                // Set before the watcher starts, since its loop ends as soon as it reads the flag
                // as false.
                mWaitMove = true;
                waitForClose(mAppId);
                Utils.details(this, mAppId, REQUEST_CODE_APP_DETAILS);
                break;

            case R.string.menu_share:
                Utils.share(this, mAppId);
                break;

            case R.string.menu_restore:
                Utils.restoreFromSd(this, mAppId, mBckPkgName);
                break;

            default:
                break;
        }

        // Every entry but move finishes at once; a pending move leaves the menu open so it can
        // close the details screen later.
        if (!mWaitMove) {
            finish();
        }
    }

    private void backupToSd() {
        // Returns quietly with no toast when the package can no longer be found.
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(mAppId, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        int resultTitle;
        int resultText;

        // Skips the copy when an archive already exists for this exact versionCode, so a newer
        // version is still backed up.
        if (!AppCommander.isArchived(this, mAppId, packageInfo.versionCode)) {
            if (Utils.backupToSd(this, mId, mAppId, packageInfo)) {
                resultTitle = R.string.app_backuped1;
                resultText = R.string.app_backuped2;
            } else {
                resultTitle = R.string.app_backup_failed1;
                resultText = R.string.app_backup_failed2;
            }
        } else {
            resultTitle = R.string.app_already_backuped1;
            resultText = R.string.app_already_backuped2;
        }

        // Builds "<title> <app name> <text>" from the two chosen strings around the app's display
        // name.
        Toast.makeText(
            this,
            getResources().getString(resultTitle) + " "
                + AppCommander.getApplicationName(this, mAppId) + " "
                + getResources().getString(resultText),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Inner class, so it reads the activity's mInit and uses its layout inflater; mTitles holds
     * string resource ids in display order.
     */
    public class SettingsAdapter extends BaseAdapter {
        private int[] mTitles;
        
        public SettingsAdapter(Context a_Context) {
            // Any value outside INIT_1 to INIT_6 leaves mTitles null; the adapter needs one of the
            // six values.
            switch (mInit) {
                case INIT_1:
                init1();
                break;

                case INIT_2:
                init2();
                break;

                case INIT_3:
                init3();
                break;

                case INIT_4:
                init4();
                break;

                case INIT_5:
                init5();
                break;

                case INIT_6:
                init6();
                break;

            }
        }

        private void init1() {
            int[] titles = { R.string.menu_launch, R.string.menu_view_details,
                    R.string.menu_uninstall, R.string.menu_go_to_market, R.string.menu_backup,
                    R.string.menu_share };

            boolean useFacebook = false;
            boolean useTwitter = false;
            int extItem = 0;

            // extItem counts extra entries added after the base titles; at zero the base array is
            // used as it is, with no copy.
            if (extItem > 0) {
                mTitles = new int[titles.length + extItem];
                for (int current = 0; current < titles.length; current++) {
                    mTitles[current] = titles[current];
                }

                int pos = 0;
                if (useFacebook) {
                    mTitles[titles.length + pos] = R.string.menu_facebook;
                    pos++;
                }

                if (useTwitter) {
                    mTitles[titles.length + pos] = R.string.menu_twitter;
                }
            } else {
                mTitles = titles;
            }
        }

        private void init2() {
            mTitles = new int[] { R.string.menu_launch, R.string.menu_view_details,
                    R.string.menu_uninstall, R.string.menu_backup,
                    R.string.menu_go_to_market };
        }

        private void init3() {
            mTitles = new int[] { R.string.menu_restore, R.string.menu_go_to_market };
        }
        
        private void init4() {
            mTitles = new int[] { R.string.menu_go_to_market };
        }

        private void init5() {
            mTitles = new int[] { R.string.menu_view_details, 
                    R.string.menu_uninstall,
                    R.string.menu_backup};
        }

        private void init6() {
            mTitles = new int[] { R.string.menu_view_details,
                    R.string.menu_uninstall,
                    R.string.menu_move,
                    R.string.menu_backup};
        }

        public int getCount() {
            return mTitles.length;
        }

        public Object getItem(int a_Position) {
            return mTitles[a_Position];
        }

        /**
         * Returns the string resource id, which onListItemClick uses as the action selector.
         */
        public long getItemId(int a_Position) {
            return mTitles[a_Position];
        }

        private View newView(ViewGroup a_Parent, int a_Position) {
            SettingsTitleCache cache = new SettingsTitleCache();
            cache.titleView = (TextView) getLayoutInflater().inflate(R.layout.menu_item,
                    a_Parent, false);
            cache.titleView.setTag(cache);
            return cache.titleView;
        }

        private void fillView(View a_View, int a_Position) {
            SettingsTitleCache cache = (SettingsTitleCache) a_View.getTag();
            cache.titleView.setText(mTitles[a_Position]);
        }

        /**
         * Reuses a recycled row when one is given, since every row uses the same layout and only
         * its text changes.
         */
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            View view;

            if (a_ConvertView == null) {
                view = newView(a_Parent, a_Position);
            } else {
                view = a_ConvertView;
            }
            fillView(view, a_Position);
            return view;
        }
    }

    /**
     * Held in each row's tag so fillView can reach the TextView without looking it up again.
     */
    private static final class SettingsTitleCache {
        TextView titleView;
    }
}
