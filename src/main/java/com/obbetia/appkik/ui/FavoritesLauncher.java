/*
 * Keeps a favorites desktop and an all-applications grid in step with the applications content
 * provider. The constructor wires the workspace, drag layer and delete zone, creates the first
 * screen, and starts a worker thread; start() then fills the desktop from favorite rows and
 * queries the grid asynchronously. Taps in the grid flip a row's favorite mark right away and
 * queue a request; the worker writes it to the provider and records pending desktop additions or
 * removals. Those pending changes reach the desktop only when the grid is hidden. The UI thread
 * and the worker share the pending lists and desktop map under this object's lock.
 */
package com.obbetia.appkik.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.widget.ApplicationInfo;
import com.obbetia.appkik.widget.CellLayout;
import com.obbetia.appkik.widget.DeleteZone;
import com.obbetia.appkik.widget.DragController;
import com.obbetia.appkik.widget.DragLayer;
import com.obbetia.widget.FastBitmapDrawable;
import com.obbetia.appkik.widget.ILauncher;
import com.obbetia.appkik.widget.LauncherModel;
import com.obbetia.appkik.widget.Utilities;
import com.obbetia.appkik.widget.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Runs two threads: the UI thread for views and adapter callbacks, and the worker started from the
 * constructor, which runs run() until mDone is set.
 */
public class FavoritesLauncher implements Runnable, ILauncher, View.OnLongClickListener, View.OnClickListener {
    private static final String TAG = "FavoritesLauncher - ";
    
    /**
     * Kept equal to the number of CellLayout children added to the workspace, so a screen index
     * below it is known to exist.
     */
    private int mScreenCount;
    private Context mContext;
    private LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;
    private Workspace mWorkspace;
    private LauncherModel mLauncherModel;
    /**
     * Items shown on the desktop, keyed by the provider row _id; replaced by start() and handed to
     * the model.
     */
    private HashMap<Long, ApplicationInfo> mDesktopItems;
    private CheckBox mShowApplicationsCheck;
    private View mShowApplications;
    private Handler mHandler = new Handler();
    /**
     * Posted from start() so the grid query begins after the desktop pass has run.
     */
    private final Runnable mStartQueryApp = new Runnable() {
        public void run() {
            startQueryApp();
        }
    };
    private QueryHandler mQueryHandler;
    private static final int QUERY_TOKEN = 43;
    private GridView mGrid;
    private AppAdapter mAdapter;
    private Animation mGridEntry;
    private Animation mGridExit;
    
    private LayoutAnimationController mShowLayoutAnimation;
    private LayoutAnimationController mHideLayoutAnimation;
    /**
     * True while a show or hide animation runs; toggles that arrive meanwhile are ignored.
     */
    private boolean mBlockAnimation;
    /**
     * True while the grid is shown.
     */
    private boolean mShowAnimation;
    
    /**
     * Pending favorite toggles from the grid, guarded by their own monitor, which also wakes the
     * worker.
     */
    private LinkedList<FavoriteRequest> mRequests;
    private boolean mDone;
    private boolean mStopped;
    protected AppIconCache mIconCache = AppIconCache.getInstance();
    
    /**
     * Row ids waiting to be added to or removed from the desktop on the next refreshUi(); written
     * by the worker and read by the UI thread under this object's lock.
     */
    private ArrayList<Long> mNewAppIds = new ArrayList<Long>();
    private ArrayList<Long> mRemovedAppIds = new ArrayList<Long>();
    
    /**
     * Column order here must match the *_COLUMN_INDEX constants below, which addToScreen reads by
     * position.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",           // 0
        "_modified",     // 1
        "_title",        // 2
        "_version",      // 3
        "_size",         // 4
        "_icon",         // 5
        "_favorite",     // 6
        "_appId",        // 7
        "_packagename",  // 8
        "_classname", 	 // 9
        "_screen",	     // 10
        "_cellX", 	     // 11
        "_cellY" 	     // 12
    };
    
    public static final int ID_COLUMN_INDEX = 0;
    public static final int MODIFIED_COLUMN_INDEX = 1;
    public static final int TITLE_COLUMN_INDEX = 2;
    public static final int VERSION_COLUMN_INDEX = 3;
    public static final int SIZE_COLUMN_INDEX = 4;
    public static final int ICON_COLUMN_INDEX = 5;
    public static final int FAVORITE_COLUMN_INDEX = 6;
    public static final int APP_ID_COLUMN_INDEX = 7;
    public static final int PACKAGE_NAME_COLUMN_INDEX = 8;
    public static final int CLASS_NAME_COLUMN_INDEX = 9;
    public static final int SCREEN_COLUMN_INDEX = 10;
    public static final int CELL_X_COLUMN_INDEX = 11;
    public static final int CELL_Y_COLUMN_INDEX = 12;

    public FavoritesLauncher(Context a_Context, LayoutInflater a_LayoutInflater, Workspace a_Workspace, GridView a_GridView,
    		View a_ShowApplications, CheckBox a_ShowApplicationsCheck,
    		DragController a_Dragger, DeleteZone a_DeleteZone,
    		View.OnClickListener a_OnClickListener) {
        mContext = a_Context;
        mOnClickListener = a_OnClickListener;
        mLauncherModel = new LauncherModel();
        // The inflater comes from the context's system service.
        mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWorkspace = a_Workspace;
        mWorkspace.setLauncher(this);
        mWorkspace.setOnLongClickListener(this);
        mWorkspace.setDragger(a_Dragger);
        a_DeleteZone.setLauncher(this);
        a_DeleteZone.setDragController((DragLayer)a_Dragger);
        a_DeleteZone.setHandle(a_ShowApplications);
        ((DragLayer)a_Dragger).setDragScoller(mWorkspace);
        ((DragLayer)a_Dragger).setDragListener(a_DeleteZone);
        
        // Screen 0 is created here, so mScreenCount starts at 1 and addScreen numbers later
        // screens from there.
        CellLayout group = new CellLayout(mContext,0);
        FrameLayout.LayoutParams framelayParams = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mWorkspace.addView(group, framelayParams);
        mScreenCount = 1;
        mWorkspace.initWorkspace();

        mShowApplications = a_ShowApplications;
        mShowApplications.setOnClickListener(new ShowApplications());
        
        mShowApplicationsCheck = a_ShowApplicationsCheck;
        
        mGrid = a_GridView;
        mGrid.setOnItemClickListener(new SelectApplications());
        mAdapter = new AppAdapter(mContext);
        mGrid.setAdapter(mAdapter);
        
        mGridEntry = AnimationUtils.loadAnimation(mContext, R.anim.grid_entry);
        mGridExit = AnimationUtils.loadAnimation(mContext, R.anim.grid_exit);
        
        mQueryHandler = new QueryHandler(mContext);
        
        mRequests = new LinkedList<FavoriteRequest>();
        // Starts the worker now, so taps in the grid can be queued before start() has run.
        startRequestProcessing();
    }
    
    public void startRequestProcessing() {
        // After stopRequestProcessing() has set mDone, no new worker is started.
        if (!mDone) {
            Thread processingThread = new Thread(this);
            processingThread.start();
        }
    }
    
    public void stopRequestProcessing() {
        // Setting mDone first makes both the worker loop and onQueryComplete stop; notifyAll then
        // wakes a waiting worker so it sees the flag without sitting out its one-second wait.
        mDone = true;
        Cursor c = mAdapter.getCursor();
        if (c != null) c.close();
        synchronized (mRequests) {
            mRequests.notifyAll();
        }
    }
    
    public void onVisibilityChanged(int a_Visibility) {
        // If the view goes away while the grid is open, the grid is closed first so its state and
        // the toggle button stay consistent.
        if (mShowAnimation && a_Visibility == View.GONE) {
            hideApplications();
        }
    	mShowApplications.setVisibility(a_Visibility);
    }
    
    /**
     * Synchronized so the worker cannot change the desktop map or the pending lists while they are
     * rebuilt.
     */
    public synchronized void start() {
    	Workspace workspace = mWorkspace;
		final int count = workspace.getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup vgroup = (ViewGroup) workspace.getChildAt(i);
			// Clears every screen, but screens beyond the first stay in place and count toward
			// mScreenCount.
			vgroup.removeAllViewsInLayout();
		}
		
		mDesktopItems = new HashMap<Long, ApplicationInfo>();
		mLauncherModel.setItems(mDesktopItems);
		
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri contentUri = AppCommander.Applications.CONTENT_URI;

        // Loads favorites excluding rows whose _action is 3, highest screen first, so the first
        // placed row adds every screen up to its index and rows with screen -1 come after the
        // placed ones.
        Cursor c = resolver.query(contentUri, PROJECTION, "_favorite=1 AND _action!=3", null, "_screen DESC");
        addToScreen(c);
		
		mHandler.post(mStartQueryApp);
    }
    
    /**
     * Builds an ApplicationInfo and desktop view for each cursor row, placing it where stored or
     * in the first free cell, and always closes the cursor.
     */
    private void addToScreen(Cursor a_Cursor) {
    	Workspace workspace = mWorkspace;
    	// Screen index from which free-cell searches resume, so later unplaced rows skip screens
    	// already found full.
    	int from = 0;
    	if (a_Cursor != null) {
        	try {
        		while (!mStopped && a_Cursor.moveToNext()) {
        			ApplicationInfo info = new ApplicationInfo();
        			info.id = a_Cursor.getLong(ID_COLUMN_INDEX);
        			info.appId = a_Cursor.getString(APP_ID_COLUMN_INDEX);
        			info.className = a_Cursor.getString(CLASS_NAME_COLUMN_INDEX);
        			info.packageName = a_Cursor.getString(PACKAGE_NAME_COLUMN_INDEX);
        			info.title = a_Cursor.getString(TITLE_COLUMN_INDEX);
        			info.screen = a_Cursor.getInt(SCREEN_COLUMN_INDEX);
        			info.cellX = a_Cursor.getInt(CELL_X_COLUMN_INDEX);
        			info.cellY = a_Cursor.getInt(CELL_Y_COLUMN_INDEX);
        			// The icon cache is keyed by the appId's hash and reads the icon blob from the
        			// cursor; without a bitmap the package manager's default activity icon is
        			// used.
        			Bitmap bitmap = mIconCache.get(info.appId.hashCode(), a_Cursor, ICON_COLUMN_INDEX);
        			if (bitmap != null) {
        				info.icon = new FastBitmapDrawable(bitmap);
        			} else {
        				info.icon = mContext.getPackageManager().getDefaultActivityIcon();
        			}
        			// Any -1 coordinate means the row has no stored position, so a free cell is
        			// found and saved to the database.
        			if (info.screen == -1 || info.cellX == -1 || info.cellY == -1) {
    	    	        from = fillItemInScreen(info, from);
        			} else {
        				// A stored position on a screen that does not yet exist makes screens be
        				// added until its index is valid.
        				while (info.screen >= mScreenCount) {
        					addScreen();
        				}
        			}
    	            mDesktopItems.put(info.id, info);
    	            info.iconView = createShortcut(info);
    	            try {
    	            	workspace.addInScreen(info.iconView, info.screen, info.cellX, info.cellY, 1, 1, true);
    	            } catch (IllegalStateException ise) {
                        from = fillItemInScreen(info, from);
        				workspace.addInScreen(info.iconView, info.screen, info.cellX, info.cellY, 1, 1, true);
        			}
        		}
        	} finally {
        		a_Cursor.close();
        	}
        }
    }
    
    /**
     * Searches screens from a_From for a free 1x1 cell, adding screens as needed, writes the cell
     * into the item, and saves it to the database.
     */
    private int fillItemInScreen(ApplicationInfo a_Item, int a_From) {
        boolean found;
        CellLayout.CellInfo cellInfo;
        do {
            // Each pass asks the workspace for vacant cells starting at screen a_From.
            cellInfo = mWorkspace.findAllVacantCellsFromModel(a_From);
            found = findSingleSlot(cellInfo);
            if (!found) {
                // On a full screen the search moves one screen on; reaching mScreenCount adds a
                // screen, so a free cell is eventually found.
                a_From++;
                if (a_From >= mScreenCount) {
                    addScreen();
                }
            }
        } while (!found);

        a_Item.screen = cellInfo.screen;
        a_Item.cellX = cellInfo.cellX;
        a_Item.cellY = cellInfo.cellY;

        LauncherModel.addOrMoveItemInDatabase(mContext, a_Item, a_Item.screen, a_Item.cellX,
	            a_Item.cellY); // save the new item in db
        // Returned so the caller's next search starts at the screen where this one stopped, not at
        // screen 0.
        return a_From;
    }
    
    private void addScreen() {
    	// The new screen's index is the current count, so with screens 0 and 1 present the new one
    	// is 2.
    	CellLayout group = new CellLayout(mContext, mScreenCount);
        FrameLayout.LayoutParams framelayParams = new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mWorkspace.addView(group, framelayParams);
        mScreenCount++;
    }
   
    /**
     * On success copies the found cell into a_CellInfo, whose screen is left as it was.
     */
    private boolean findSingleSlot(CellLayout.CellInfo a_CellInfo) {
        final int[] xy = new int[2];
        if (findSlot(a_CellInfo, xy, 1, 1)) {
        	a_CellInfo.cellX = xy[0];
        	a_CellInfo.cellY = xy[1];
            return true;
        }
        return false;
    }    
    
    /**
     * Tries the vacancy data first and, if no cell of that span fits, recomputes vacancies from
     * the screen's occupied cells and tries again. The cell comes back through a_Xy, because the
     * second attempt works on a fresh CellInfo that the caller never sees.
     */
    private boolean findSlot(CellLayout.CellInfo a_CellInfo, int[] a_Xy, int a_SpanX, int a_SpanY) {
        if (!a_CellInfo.findCellForSpan(a_Xy, a_SpanX, a_SpanY)) {
            CellLayout layout = (CellLayout) mWorkspace.getChildAt(a_CellInfo.screen);
            boolean[] occupied = layout.getOccupiedCells();
            a_CellInfo = mWorkspace.findAllVacantCells(occupied);
            if (!a_CellInfo.findCellForSpan(a_Xy, a_SpanX, a_SpanY)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Called on a drop into the delete zone: clears the favorite flag in the provider and forgets
     * the item.
     */
    @Override
    public synchronized void delete(long a_Id) {
        AppCommander.setApplicationFavorite(mContext, a_Id, false, true);
        mDesktopItems.remove(a_Id);
    }
    
    View createShortcut(ApplicationInfo a_Info) {
        return createShortcut(R.layout.application, (ViewGroup) mWorkspace.getChildAt(a_Info.screen), a_Info);
    }

    @Override
    public View createShortcut(int a_LayoutId, ViewGroup a_Parent, ApplicationInfo a_Info) {
        final TextView favorite = (TextView) mInflater.inflate(a_LayoutId, a_Parent, false);

        // The icon is shrunk to thumbnail size only once, and filtered records that, so rebuilding
        // a view for the same item does not scale it again.
        if (!a_Info.filtered) {
            a_Info.icon = Utilities.createIconThumbnail(a_Info.icon, mContext);
            a_Info.filtered = true;
        }

        favorite.setCompoundDrawablesWithIntrinsicBounds(null, a_Info.icon, null, null);
        favorite.setText(a_Info.title);
        // The tag carries the item, so the click listener passed to the constructor can tell which
        // application was tapped.
        favorite.setTag(a_Info);
        favorite.setOnClickListener(mOnClickListener);
        return favorite;
    }
    
    /**
     * Unlike createShortcut, the icon is used as it is and a tap toggles the grid through this
     * object's onClick.
     */
    public View createShowApp(ApplicationInfo a_Info) {
        final TextView favorite = (TextView) mInflater.inflate(R.layout.application, 
        		(ViewGroup) mWorkspace.getChildAt(a_Info.screen), false);
        favorite.setCompoundDrawablesWithIntrinsicBounds(null, a_Info.icon, null, null);
        favorite.setText(a_Info.title);
        favorite.setTag(a_Info);
        favorite.setOnClickListener(this);
        return favorite;
    }

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * No drawer is handled here, so the drawer and lock queries give fixed answers and setScreen
	 * ignores the request.
	 */
	@Override
	public View getDrawerHandle() { return null; }

	@Override
	public LauncherModel getModel() {
		return mLauncherModel;
	}

	@Override
	public boolean isDrawerDown() {
		return false;
	}

	@Override
	public boolean isDrawerMoving() {
		return false;
	}

	@Override
	public boolean isDrawerUp() {
		return false;
	}

	@Override
	public boolean isWorkspaceLocked() {
		return false;
	}

	@Override
	public void setScreen(int screen) { }
	
    /**
     * Toggles the all-applications grid; views made by createShowApp route here.
     */
    @Override
    public void onClick(View a_V) {
        if (mGrid.getVisibility() != View.VISIBLE) {
        	showApplications(true);
        } else {
            hideApplications();
        }
    }

    /**
     * Listener on the show-applications handle, with the same toggle as onClick.
     */
    private class ShowApplications implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mGrid.getVisibility() != View.VISIBLE) {
            	showApplications(true);
            } else {
                hideApplications();
            }
        }
    }
    
    /**
     * Flips the tapped row's favorite look at once and queues the provider change; the desktop
     * follows later in refreshUi().
     */
    private class SelectApplications implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> a_Parent, View a_V, int a_Position, long a_Id) {
        	// Every grid cell carries an AppCache tag, set in newView or getView.
        	AppCache appCache = (AppCache)a_V.getTag();
        	boolean favorite;
        	if (appCache.favorite) {
        		appCache.favorite = false;
        		appCache.favoriteView.setVisibility(View.GONE);
        		appCache.bckView.setBackgroundDrawable(null);
        		appCache.appView.setTextColor(0xFFFFFFFF);
        		favorite = false;
        	} else {
        		appCache.favorite = true;
        		appCache.favoriteView.setVisibility(View.VISIBLE);
        		appCache.bckView.setBackgroundResource(R.drawable.all_applications_open_background);
        		appCache.appView.setTextColor(0xFF000000);
        		favorite = true;
        	}
        	// a_Id is the row _id that the cursor adapter reports for the tapped position; padding
        	// cells are disabled, so they never get here.
        	enqueueRequest(a_Id, favorite);
        }
    }
    
    /**
     * Cancelling any query with the same token first means only the latest result reaches the
     * adapter. The column order fixes bindView's indices: 1 title, 2 icon, 3 favorite.
     */
    public void startQueryApp() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, AppCommander.Applications.CONTENT_URI,
                new String[] { "_id", "_title",
                        "_icon", "_favorite" }, "_action!=3", null,
                "upper(_title) ASC");
    }
    
    /**
     * Grid adapter over the provider cursor that pads the list with blank, disabled cells after
     * the last row.
     */
    private class AppAdapter extends ResourceCursorAdapter {
        public AppAdapter(Context a_Context) {
            super(a_Context, R.layout.application_icon, null);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            
            // Holds the cell's views and favorite state, so bind and click code avoid repeated
            // lookups.
            final AppCache cache = new AppCache();
            cache.bckView = view;
            cache.appView = (TextView) view.findViewById(R.id.label);
            cache.favoriteView = view.findViewById(R.id.favorite);
            view.setTag(cache);
            
            return view;
        }
        
        /**
         * Rounds up to a full row of 4 and adds two blank rows: 10 rows give rest 2, then 12, then
         * 20 cells.
         */
        public int getCount() {
        	int count = super.getCount();
        	int rest = count % 4; // row of 4
        	count = count + 4 - rest;
        	count = count + 8; // add 2 rows for space
        	return count;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only positions backed by a cursor row can be clicked.
         */
        public boolean isEnabled(int a_Position) {
        	int count = super.getCount();
            return a_Position < count;
        }
        
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        	int count = super.getCount();
        	View v;
        	
        	if (a_Position < count) {            	
                v = super.getView(a_Position, a_ConvertView, a_Parent);
        	} else {
        		// Padding cells are built through the superclass newView, which attaches no
        		// AppCache, so one is created below when the tag is missing.
        		if (a_ConvertView == null) {
                    v = super.newView(mContext, null, mGrid);
        		} else {
        			v = a_ConvertView;
        		}
            	AppCache cache = (AppCache)v.getTag();
            	if (cache == null)
            	{
            		cache = new AppCache();
            		cache.appView = (TextView)v.findViewById(R.id.label);
            		cache.favoriteView = v.findViewById(R.id.favorite);
            		cache.bckView = v;
            		v.setTag(cache);
            	}
            	// A recycled view may have shown an application, so label, mark and background are
            	// reset to blank.
            	cache.favoriteView.setVisibility(View.GONE);
        		cache.appView.setVisibility(View.GONE);
        		cache.bckView.setBackgroundDrawable(null);
        		cache.appView.setTextColor(0xFFFFFFFF);
        	}
        	return v;
        }
        
        public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
        	AppCache cache = (AppCache) a_View.getTag();
        	// Padding cells hide the label, so it is shown again here for recycled views.
        	cache.appView.setVisibility(View.VISIBLE);
        	cache.appView.setText(a_Cursor.getString(1));
        	boolean isFavorite = (a_Cursor.getInt(3) > 0);
        	if (isFavorite) {
        		cache.favorite = true;
        		cache.favoriteView.setVisibility(View.VISIBLE);
        		cache.bckView.setBackgroundResource(R.drawable.all_applications_open_background);
        		cache.appView.setTextColor(0xFF000000);
        	} else {
        		cache.favorite = false;
        		cache.favoriteView.setVisibility(View.GONE);
        		cache.bckView.setBackgroundDrawable(null);
        		cache.appView.setTextColor(0xFFFFFFFF);
        	}
        	
            // The icon is decoded from the blob on each bind; with a null blob the view keeps
            // whatever icon it already had.
            if (!a_Cursor.isNull(2)) {
                try {
                    byte[] data = a_Cursor.getBlob(2);
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    cache.appView.setCompoundDrawablesWithIntrinsicBounds(
                            null, new BitmapDrawable(b), null, null);
                } catch (OutOfMemoryError error) {
                    // Keep the current icon when decoding runs out of memory
                }
            }
        }
    }
    
    /**
     * Lets the toggle work again once the entry animation ends.
     */
    private class ShowGrid implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation a_Animation) { }
		
		@Override
		public void onAnimationEnd(Animation a_Animation) {
			mBlockAnimation = false;
		}
		
		@Override
		public void onAnimationRepeat(Animation a_Animation) { }
    }
    
    /**
     * Lets the toggle work again once the exit animation ends.
     */
    private class HideGrid implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation a_Animation) { }
		
		@Override
		public void onAnimationEnd(Animation a_Animation) {
			mBlockAnimation = false;
		}
		
		@Override
		public void onAnimationRepeat(Animation a_Animation) { }
    }
    
    /**
     * Does nothing while an animation is running.
     */
    private void showApplications(boolean a_Animation) {
    	if (!mBlockAnimation) {
    		mShowAnimation = true;
    		mBlockAnimation = true;
    		mShowApplicationsCheck.toggle();
    		mShowApplicationsCheck.setText(R.string.close_all_apps);
    		mShowApplicationsCheck.setTextColor(0xFF000000);
    		if (mShowLayoutAnimation == null) {
    			mShowLayoutAnimation = AnimationUtils.loadLayoutAnimation(mContext, R.anim.show_applications);
    		}
    		if (a_Animation) {
    			// The listener clears mBlockAnimation at the end of the animation.
    			mGridEntry.setAnimationListener(new ShowGrid());
    			mGrid.startAnimation(mGridEntry);
    		}
    		mShowApplications.setBackgroundResource(R.drawable.all_applications_button_open_background);
    		mGrid.setVisibility(View.VISIBLE);
    		// Without an animation no listener will clear the block, so it is cleared here.
    		if (!a_Animation) {
    			mBlockAnimation = false;
    		}
    	}
    }
    
	private void hideApplications() {
    	if (!mBlockAnimation) {
    		mShowAnimation = false;
    		mBlockAnimation = true;
    		mShowApplicationsCheck.toggle();
    		mShowApplicationsCheck.setText(R.string.show_all_apps);
    		mShowApplicationsCheck.setTextColor(0xFFFFFFFF);
    		if (mHideLayoutAnimation == null) {
    			mHideLayoutAnimation = AnimationUtils.loadLayoutAnimation(mContext, R.anim.hide_applications);
    		}
    		mGridExit.setAnimationListener(new HideGrid());
    		mGrid.startAnimation(mGridExit);
    		// The grid is hidden right after the exit animation starts; the animation's listener
    		// clears the block.
    		mGrid.setVisibility(View.GONE);
    		mShowApplications.setBackgroundResource(R.drawable.all_applications_button_background);
    		mShowApplications.requestFocus();
    		// Closing the grid is the point where queued favorite changes are applied to the
    		// desktop.
    		refreshUi();
    	}
    }
    
    /**
     * Removes desktop views for ids dropped from favorites, then loads and places newly favorited
     * ids, and empties both lists; synchronized against the worker, which fills the lists.
     */
    private synchronized void refreshUi() {
    	Workspace workspace = mWorkspace;
    	for (Long id : mRemovedAppIds) {
    		ApplicationInfo info = mDesktopItems.remove(id);
    		if (info != null) {
    			// Ids that are not on the desktop have no view and are skipped.
    			workspace.removeView(info.screen, info.iconView);
    		}
    	}
    	if (mNewAppIds.size() > 0) {
    		StringBuilder query = new StringBuilder(1024);
        	boolean first = true;
            query.append(" IN(");
            for (Long id : mNewAppIds) {
                if (first) {
                    first = false;
                } else {
                    query.append(",");
                }
                // Each id is quoted; ids 5 and 9 give the selection _id IN('5','9').
                query.append("'").append(id).append("'");
            }
            query.append(")");
            final ContentResolver resolver = mContext.getContentResolver();
            final Uri contentUri = AppCommander.Applications.CONTENT_URI;
            Cursor c = resolver.query(contentUri, PROJECTION, "_id" + query, null, null);
            addToScreen(c);
    	}
    	mRemovedAppIds.clear();
    	mNewAppIds.clear();
    }
    
    /**
     * Delivers the grid query result on the thread that created the handler.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }
        
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
            if (!mDone) {
            	// changeCursor closes the cursor it replaces; after a stop the new cursor is
            	// closed instead, since nothing will use it.
            	mAdapter.changeCursor(a_Cursor);
            	mGrid.setSelection(0);
            } else if (a_Cursor != null) {
            	a_Cursor.close();
            }
        }
    }
    
    /**
     * One queued favorite toggle for a provider row id.
     */
    private static final class FavoriteRequest {
    	long Id;
    	boolean Favorite;
    }
    
    private class AppCache {
    	public View bckView;
        public TextView appView;
        public View favoriteView;
        public boolean favorite;
    }
    
    @Override
	public boolean onLongClick(View a_V) {
        // A press on an icon is mapped to its parent CellLayout, whose tag holds the CellInfo for
        // the pressed cell.
        if (!(a_V instanceof CellLayout)) {
            a_V = (View) a_V.getParent();
        }
        
        CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) a_V.getTag();
        if (cellInfo == null) {
        	return true;
        }

        if (mWorkspace.allowLongPress()) {
            // A null cell means the press was on an empty cell, so no drag starts; the press is
            // consumed either way.
            if (cellInfo.cell != null) {
                mWorkspace.startDrag(cellInfo);
            }
        }
        return true;
	}
    
    /**
     * Adds a request and wakes the worker; requests run in the order they were queued.
     */
    protected void enqueueRequest(long a_Id, boolean a_Favorite) {
        FavoriteRequest request = new FavoriteRequest();
        request.Id = a_Id;
        request.Favorite = a_Favorite;
        synchronized (mRequests) {
            mRequests.add(request);
            mRequests.notifyAll();
        }
    }

	@Override
	public void run() {
		// Set after each provider write, so one change notification is sent when the queue runs
		// dry, not one per request.
		boolean needRegister = false;
        while (!mDone) {
            FavoriteRequest request = null;
            synchronized (mRequests) {
                if (!mRequests.isEmpty()) {
                    request = mRequests.removeFirst();
                } else {
                    if (needRegister) {
                    	needRegister = false;
                    	mContext.getContentResolver().notifyChange(AppCommander.Applications.CONTENT_URI, null);
                    }
                	try {
                		// The bounded wait makes the worker check mDone at least once a second
                		// even with no notify.
                		mRequests.wait(1000);
                	} catch (InterruptedException ie) {
                		// Ignore and continue processing requests
                	}
                }
            }
            if (!mDone && request != null) {
            	// Under the same lock as start, delete and refreshUi on the UI thread, which read
            	// and clear these lists and the desktop map.
            	synchronized (this) {
            		if (request.Favorite) {
            			// Favoriting an id not yet on the desktop queues it for addition and
            			// cancels any pending removal; turning id 7 on and then off before the
            			// grid closes leaves both lists without 7.
            			if (!mDesktopItems.containsKey(request.Id) && !mNewAppIds.contains(request.Id)) {
            				mNewAppIds.add(request.Id);
            			}
            			mRemovedAppIds.remove(request.Id);
            		} else {
            			if (mDesktopItems.containsKey(request.Id) && !mRemovedAppIds.contains(request.Id)) {
            				mRemovedAppIds.add(request.Id);
            			}
            			mNewAppIds.remove(request.Id);
            		}
            	}
            	// The provider write runs outside this object's lock, so the UI thread is not
            	// blocked during the update.
            	AppCommander.setApplicationFavorite(mContext, request.Id, request.Favorite, false);
            	needRegister = true;
            }
        }
	}
}
