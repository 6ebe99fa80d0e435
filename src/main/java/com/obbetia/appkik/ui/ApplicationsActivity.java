/*
 * Shows the installed applications in four tabs: an alphabetical list with a text filter header, a
 * list ordered by creation date, a favorites workspace, and a list of recent tasks kept in
 * recent-task order. Each list tab loads its rows through one AsyncQueryHandler, whose completion
 * callback hands the cursor to that tab's adapter and reapplies any saved list state and scroll
 * offset. mSelection names the shown tab and decides what startQuery loads and what onResume
 * refreshes; setTab is the only place that changes it, and it may store the choice in the
 * "MainSettings" preferences. The activity saves each list's state and scroll offset itself,
 * because the list views have saving turned off, and it deactivates cursors when it pauses unless
 * it has just started a child activity.
 */
package com.obbetia.appkik.ui;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.appkik.R;
import com.obbetia.appkik.provider.AppCommander.Applications;
import com.obbetia.appkik.tools.Utils;
import com.obbetia.appkik.widget.ApplicationInfo;
import com.obbetia.appkik.widget.DeleteZone;
import com.obbetia.appkik.widget.DragLayer;
import com.obbetia.appkik.widget.EventItemDrawable;
import com.obbetia.appkik.widget.Workspace;
import com.obbetia.widget.EmptyDrawable;
import com.obbetia.widget.ToolbarActivity;
import com.obbetia.widget.ToolbarHost;

public class ApplicationsActivity extends ListActivity implements
    View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
    TextWatcher, FilterQueryProvider, ToolbarHost.IActivityAnimation {
  private static final String TAG = "ApplicationsActivity - ";

  public final static String PARAM_LOW_MEMORY = "com.obbetia.appkik.param_low_memory";

  /**
   * Boolean read from the "param_bundle" extra of the starting intent; when true the A-Z tab opens
   * and the keyboard is shown once its query completes.
   */
  public final static String PARAM_SEARCH = "com.obbetia.appkik.param_search";

  /**
   * Bundle keys under which onSaveInstanceState stores each list's own state and focus, since the
   * lists do not save themselves.
   */
  private final static String LIST_STATE_KEY_AZ = "eventliststateaz";

  private final static String FOCUS_KEY_AZ = "eventfocusedaz";

  private final static String LIST_STATE_KEY_NEW = "eventliststatenew";

  private final static String FOCUS_KEY_NEW = "eventfocusednew";

  private final static String FOCUS_KEY_LOG = "eventfocusedlog";

  private final static String LIST_STATE_KEY_LOG = "eventliststatelog";

  /**
   * Bundle keys for the first visible position and the hidden height of its row, kept for the A-Z
   * and New lists only.
   */
  private final static String LIST_AZ_FIRST_VISIBLE_POS = "listazfirstvisiblepos";

  private final static String LIST_AZ_FIRST_VISIBLE_Y = "listazfirstvisibley";

  private final static String LIST_NEW_FIRST_VISIBLE_POS = "listnewfirstvisiblepos";

  private final static String LIST_NEW_FIRST_VISIBLE_Y = "listnewfirstvisibley";

  private final static String TAG_PARAM = "tag";

  /**
   * Tab identifiers; the chosen one is persisted under TAG_PARAM in the "MainSettings" preferences
   * and becomes the value of mSelection.
   */
  private final static int TAG_AZ = 2;

  private final static int TAG_NEW = 3;

  private final static int TAG_FAVORITE = 4;

  private final static int TAG_LOGS = 5;

  /**
   * Boxed forms of the tab identifiers, set as the tab buttons' view tags. onClick compares a view
   * tag with these by reference, so a button matches because it carries this exact object; setTab
   * compares them with int arguments, which unboxes them.
   */
  private final static Integer TAG_BUTTON_AZ = Integer.valueOf(TAG_AZ);

  private final static Integer TAG_BUTTON_NEW = Integer.valueOf(TAG_NEW);

  private final static Integer TAG_BUTTON_FAVORITE = Integer.valueOf(TAG_FAVORITE);

  private final static Integer TAG_BUTTON_LOGS = Integer.valueOf(TAG_LOGS);

  /**
   * Size of mRecentTasks, the array that BRecentTask.makeQuery fills for the Logs tab.
   */
  private final static int MAX_RECENT_TASKS = 20;

  /**
   * Query tokens; each tab's pending query is cancelled and completed under its own token, so
   * queries for different tabs do not replace each other.
   */
  private final static int QUERY_TOKEN_AZ = 43;

  private final static int QUERY_TOKEN_NEW = 44;

  private final static int QUERY_TOKEN_LOGS = 45;

  private ApplicationsAdapter mAdapterAZ;

  private ApplicationsAdapter mAdapterNew;

  private ApplicationsAdapter mAdapterLog;

  /**
   * The A-Z list is the ListActivity's own list, so its taps arrive through onListItemClick rather
   * than onItemClick.
   */
  private ListView getListViewAZ() {
    return getListView();
  }

  private ListView getListViewNew() {
    return mListViewNew;
  }

  private ListView getListViewLog() {
    return mListViewLog;
  }

  /**
   * The favorites tab is the drag layer itself, shown and hidden like the list views in setTab.
   */
  private DragLayer getListViewBest() {
    return mDragLayer;
  }

  /**
   * True until the first onResume; that call starts a fresh query, while later resumes requery the
   * existing cursors.
   */
  private boolean mReload;

  private BRecentTask mRecentTask;

  /**
   * Last tab passed to setTab, starting at -1 so the first setTab call in onCreate always runs.
   */
  private int mCurrentTag;

  /**
   * App ids in recent-task order, written by makeQuery; only the first mRecentTasksCount entries
   * are valid, and RecentTaskCursor reads both.
   */
  private String[] mRecentTasks;

  private int mRecentTasksCount;

  /**
   * Saved list state and focus waiting to be applied; the matching query completion applies them
   * once and then clears them.
   */
  private Parcelable mListStateAZ;

  private boolean mListHasFocusAZ;

  private Parcelable mListStateNew;

  private boolean mListHasFocusNew;

  private Parcelable mListStateLog;

  private boolean mListHasFocusLog;

  /**
   * Adapter position of the first visible row, used to restore the scroll after a query or
   * requery.
   */
  private int mFirstVisibleAZPos;

  private int mFirstVisibleNewPos;

  /**
   * Pixels of the first visible row hidden above the list top, restored later as a negative
   * offset.
   */
  private int mScrollAZY;

  private int mScrollNewY;

  private TextView mEmptyTextView;

  private QueryHandler mQueryHandler;

  private DragLayer mDragLayer;

  private FavoritesLauncher mFavoritesLauncher;

  private ListView mListViewNew;

  private ListView mListViewLog;

  private EditText mHeaderView;

  private CheckedTextView mButtonAZ;

  private CheckedTextView mButtonNew;

  private CheckedTextView mButtonFavorites;

  private CheckedTextView mButtonFilter;

  private ImageButton mHeaderClear;

  /**
   * Set just before a child activity starts from the favorites tab so the following onPause keeps
   * the cursors active; onPause resets it.
   */
  private boolean mStartChild;

  /**
   * When true, the next query completion shows the keyboard on the filter field and clears this
   * flag.
   */
  private boolean mSearch;

  /**
   * Tab whose content is shown; startQuery and onResume branch on it.
   */
  private int mSelection;


  /**
   * Runs the content-provider queries off the main thread and routes each finished cursor by token
   * to the matching tab's adapter.
   */
  private final class QueryHandler extends AsyncQueryHandler {
    public QueryHandler(Context a_Context) {
      super(a_Context.getContentResolver());
    }

    @Override
    protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
      // A cursor that arrives after finish() has been called is closed here instead of being
      // handed to an adapter.
      if (!isFinishing()) {
        switch (a_Token) {
          default:
            break;

          case QUERY_TOKEN_AZ:
            onQueryAZComplete(a_Token, a_Cookie, a_Cursor);
            break;

          case QUERY_TOKEN_NEW:
            onQueryNewComplete(a_Token, a_Cookie, a_Cursor);
            break;

          case QUERY_TOKEN_LOGS:
            onQueryLogsComplete(a_Token, a_Cookie, a_Cursor);
            break;
        }

        // Deferred from onCreate or onKeyDown until a query has finished; showKeyboard then
        // scrolls the A-Z list to its filter header.
        if (mSearch) {
          mSearch = false;
          showKeyboard();
        }
      } else {
        if (a_Cursor != null) {
          a_Cursor.close();
        }
      }
    }


    protected void onQueryAZComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
      mAdapterAZ.setLoading(false);

      // The empty text is only made visible here; startQuery hid it before the query began, so a
      // non-empty result leaves it hidden.
      if (a_Cursor == null || a_Cursor.getCount() == 0) {
        mEmptyTextView.setVisibility(View.VISIBLE);
      }

      mAdapterAZ.changeCursor(a_Cursor);

      // Applied once: the fields are cleared so a later query does not restore the old state
      // again.
      if (mListStateAZ != null) {
        getListViewAZ().onRestoreInstanceState(mListStateAZ);
        if (mListHasFocusAZ) {
          getListViewAZ().requestFocus();
        }
        mListHasFocusAZ = false;
        mListStateAZ = null;
      }

      // A position of 5 with 40 hidden pixels scrolls row 5 so its top sits 40 pixels above the
      // list top; a negative position jumps to the top instead.
      if (mFirstVisibleAZPos > -1) {
        getListView().setSelectionFromTop(mFirstVisibleAZPos, -mScrollAZY);
      } else {
        getListView().setSelection(0);
      }
    }


    protected void onQueryNewComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
      mAdapterNew.setLoading(false);

      if (a_Cursor == null || a_Cursor.getCount() == 0) {
        mEmptyTextView.setVisibility(View.VISIBLE);
      }

      mAdapterNew.changeCursor(a_Cursor, ApplicationsAdapter.INDEX_DATE);

      if (mListStateNew != null) {
        getListViewNew().onRestoreInstanceState(mListStateNew);
        if (mListHasFocusNew) {
          getListViewNew().requestFocus();
        }
        mListHasFocusNew = false;
        mListStateNew = null;
      }
      if (mFirstVisibleNewPos > -1) {
        getListViewNew().setSelectionFromTop(mFirstVisibleNewPos, -mScrollNewY);
      } else {
        getListViewNew().setSelection(0);
      }
    }


    protected void onQueryLogsComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
      mAdapterLog.setLoading(false);

      if (a_Cursor == null || a_Cursor.getCount() == 0) {
        mEmptyTextView.setVisibility(View.VISIBLE);
      }

      // RecentTaskCursor puts the rows into recent-task order. A null cursor is passed on as null,
      // since the wrapper reads the cursor's count when it is built.
      mAdapterLog.changeCursor(a_Cursor != null ? new RecentTaskCursor(a_Cursor) : null);

      // Unlike the other tabs, the Logs list restores only its saved state, not a scroll offset.
      if (mListStateLog != null) {
        getListViewLog().onRestoreInstanceState(mListStateLog);
        if (mListHasFocusLog) {
          getListViewLog().requestFocus();
        }
        mListHasFocusLog = false;
        mListStateLog = null;
      }
    }
  }


  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Initialized with the display's scaled density before the layout is inflated.
    EventItemDrawable.init(getResources().getDisplayMetrics().scaledDensity);

    // No title
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.applications_activity);

    // Only the search flag is read from this bundle; without the bundle the activity opens
    // normally.
    Bundle param = getIntent().getBundleExtra("param_bundle");

    if (param != null) {
      mSearch = param.getBoolean(PARAM_SEARCH);
    }

    int tag;
    // A search request always opens the A-Z tab; otherwise the last saved tab is used, defaulting
    // to A-Z.
    if (mSearch) {
      tag = TAG_AZ;
    } else {
      SharedPreferences p = getSharedPreferences("MainSettings", MODE_PRIVATE);
      tag = p.getInt(TAG_PARAM, TAG_AZ);
    }

    mRecentTask = new BRecentTask(this);

    mQueryHandler = new QueryHandler(this);
    mCurrentTag = -1;
    // setTab at the end of onCreate already starts a query; the first onResume starts another
    // through this flag, which cancels the first if it has not begun.
    mReload = true;

    View view;
    mListViewNew = (ListView) findViewById(R.id.list_new);
    mListViewLog = (ListView) findViewById(R.id.list_log);

    mAdapterAZ = new ApplicationsAdapter(this, this, ApplicationsAdapter.TITLE_COLUMN_INDEX);

    mAdapterLog = new ApplicationsAdapter(this, this, -1);
    mAdapterLog.setMode(ApplicationsAdapter.MODE_VERSION);

    mAdapterNew = new ApplicationsAdapter(this, this, ApplicationsAdapter.CREATED_COLUMN_INDEX);
    mAdapterNew.setMode(ApplicationsAdapter.MODE_DATE);

    // Only the A-Z adapter filters, through this activity's runQuery.
    mAdapterAZ.setFilterQueryProvider(this);
    mEmptyTextView = (TextView) findViewById(R.id.empty);
    mEmptyTextView.setText(R.string.event_no_all);

    // Add footer for NEW
    view = getLayoutInflater().inflate(R.layout.list_footer, mListViewNew, false);
    // Headers and footers are added before setAdapter, as older ListView versions require; none of
    // them is selectable.
    mListViewNew.addFooterView(view, null, false);
    // Add header for NEW
    TextView headerView =
        (TextView) getLayoutInflater().inflate(R.layout.list_header, mListViewNew, false);
    headerView.setText(R.string.header_app_new);
    mListViewNew.addHeaderView(headerView, null, false);

    mListViewNew.setAdapter(mAdapterNew);
    // Saving is off for each list; onSaveInstanceState stores their states under this activity's
    // own keys instead.
    mListViewNew.setSaveEnabled(false);
    mListViewNew.setDivider(null);
    mListViewNew.setDividerHeight(0);
    mListViewNew.setFocusable(true);
    mListViewNew.setOnCreateContextMenuListener(this);
    // An empty selector draws no highlight on the selected or pressed row.
    mListViewNew.setSelector(new EmptyDrawable());

    mListViewNew.setOnItemLongClickListener(this);
    mListViewNew.setOnItemClickListener(this);

    // Add footer for filter
    view = getLayoutInflater().inflate(R.layout.list_footer, mListViewLog, false);
    mListViewLog.addFooterView(view, null, false);

    // Add header for filter
    headerView =
        (TextView) getLayoutInflater().inflate(R.layout.list_header, mListViewLog, false);
    headerView.setText(R.string.header_app_log);
    mListViewLog.addHeaderView(headerView, null, false);

    mListViewLog.setAdapter(mAdapterLog);
    mListViewLog.setSaveEnabled(false);
    mListViewLog.setDivider(null);
    mListViewLog.setDividerHeight(0);
    mListViewLog.setFocusable(true);
    mListViewLog.setOnItemLongClickListener(this);
    mListViewLog.setSelector(new EmptyDrawable());
    mListViewLog.setOnItemClickListener(this);

    // Add footer for filter
    view = getLayoutInflater().inflate(R.layout.list_footer, getListView(), false);
    getListView().addFooterView(view, null, false);

    // Header filter
    view = getLayoutInflater().inflate(R.layout.header_filter_app, getListView(), false);
    // The A-Z header holds the filter field and its clear button, which onTextChanged shows only
    // while the field has text.
    mHeaderView = (EditText) view.findViewById(R.id.filter_header_app);
    mHeaderClear = (ImageButton) view.findViewById(R.id.button_clear);
    mHeaderClear.setOnClickListener(this);

    getListView().addHeaderView(view, null, false);
    getListView().setAdapter(mAdapterAZ);
    getListView().setSaveEnabled(false);
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
    getListView().setFocusable(true);

    // No item click listener here: the A-Z list is the activity's own, so taps go to
    // onListItemClick.
    getListView().setOnItemLongClickListener(this);
    getListView().setSelector(new EmptyDrawable());

    mButtonAZ = (CheckedTextView) findViewById(R.id.button1);
    mButtonNew = (CheckedTextView) findViewById(R.id.button2);
    mButtonFavorites = (CheckedTextView) findViewById(R.id.button3);
    mButtonFilter = (CheckedTextView) findViewById(R.id.button4);
    mButtonAZ.setOnClickListener(this);
    mButtonAZ.setTag(TAG_BUTTON_AZ);
    mButtonNew.setOnClickListener(this);
    mButtonNew.setTag(TAG_BUTTON_NEW);
    mButtonFavorites.setOnClickListener(this);
    mButtonFavorites.setTag(TAG_BUTTON_FAVORITE);
    mButtonFilter.setOnClickListener(this);
    mButtonFilter.setTag(TAG_BUTTON_LOGS);

    mRecentTasks = new String[MAX_RECENT_TASKS];

    mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
    // The favorites launcher works inside the drag layer with the workspace, the all-apps grid and
    // its toggle, and the delete zone; startQuery starts it and setTab tells it when it is shown
    // or hidden.
    mFavoritesLauncher =
        new FavoritesLauncher(this, getLayoutInflater(), (Workspace) findViewById(R.id.workspace),
            (GridView) findViewById(R.id.all_apps), findViewById(R.id.show_all_apps),
            ((CheckBox) findViewById(R.id.show_all_apps_check)), mDragLayer,
            (DeleteZone) mDragLayer.findViewById(R.id.delete_zone), this);

    mHeaderView.addTextChangedListener(this);
    // Filter variation text with no full-screen extract editor in landscape.
    mHeaderView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
    mHeaderView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    // Not saved, since the tab came from the preferences or a search request.
    setTab(tag, false);
  }


  @Override
  protected void onResume() {
    super.onResume();

    // The first resume loads the current tab; later resumes requery the cursors of all three lists
    // and update the empty text only for the shown tab.
    if (mReload) {
      startQuery();
      mReload = false;
    } else {
      // Rafraichir les listes
      Cursor cursor = mAdapterAZ.getCursor();
      // requery returns false when the cursor cannot be refreshed, and the list is then left as it
      // was.
      if (cursor != null && cursor.requery()) {
        if (mSelection == TAG_AZ) {
          if (cursor.getCount() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
          } else {
            mEmptyTextView.setVisibility(View.GONE);
          }
          if (mFirstVisibleAZPos > -1) {
            getListView().setSelectionFromTop(mFirstVisibleAZPos, -mScrollAZY);
          }
        }
      }

      cursor = mAdapterNew.getCursor();
      if (cursor != null && cursor.requery()) {
        if (mSelection == TAG_NEW) {
          if (cursor.getCount() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
          } else {
            mEmptyTextView.setVisibility(View.GONE);
          }
          if (mFirstVisibleNewPos > -1) {
            getListViewNew().setSelectionFromTop(mFirstVisibleNewPos, -mScrollNewY);
          }
        }
      }

      // The Logs list has no saved scroll offset to reapply.
      cursor = mAdapterLog.getCursor();
      if (cursor != null && cursor.requery()) {
        if (mSelection == TAG_LOGS) {
          if (cursor.getCount() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
          } else {
            mEmptyTextView.setVisibility(View.GONE);
          }
        }
      }
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Each adapter stops its pending work before losing its cursor, then the launcher and the
    // recent-task helper are shut down.
    mAdapterAZ.stopRequestProcessing();
    mAdapterAZ.changeCursor(null);
    mAdapterAZ.clear();

    mAdapterNew.stopRequestProcessing();
    mAdapterNew.changeCursor(null);
    mAdapterNew.clear();

    mAdapterLog.stopRequestProcessing();
    mAdapterLog.changeCursor(null);
    mAdapterLog.clear();

    mFavoritesLauncher.stopRequestProcessing();

    mRecentTask.close();
  }

  @Override
  public void onWindowFocusChanged(boolean a_HasFocus) {
    super.onWindowFocusChanged(a_HasFocus);
  }


  @Override
  protected void onPause() {
    super.onPause();

    // Starting a child from the favorites tab keeps the cursors active so the lists stay filled
    // behind it; the flag covers this one pause only.
    if (!mStartChild) {
      Cursor cursor = mAdapterAZ.getCursor();
      if (cursor != null) {
        cursor.deactivate();
      }
      cursor = mAdapterLog.getCursor();
      if (cursor != null) {
        cursor.deactivate();
      }
      cursor = mAdapterNew.getCursor();
      if (cursor != null) {
        cursor.deactivate();
      }
    } else {
      mStartChild = false;
    }
  }

  @Override
  public void onAnimationEnd() {
    // Called by the toolbar host when an activity animation ends; deactivates the three cursors
    // the same way onPause does.
    Cursor cursor = mAdapterAZ.getCursor();
    if (cursor != null) {
      cursor.deactivate();
    }
    cursor = mAdapterLog.getCursor();
    if (cursor != null) {
      cursor.deactivate();
    }
    cursor = mAdapterNew.getCursor();
    if (cursor != null) {
      cursor.deactivate();
    }
  }


  /**
   * Records, for the A-Z and New lists, the first visible adapter position and how many pixels of
   * that row are scrolled off the top. With no child laid out, the previous offset is kept.
   */
  private void saveListPosition() {
    int hideHeight;

    mFirstVisibleAZPos = getListView().getFirstVisiblePosition();
    View firstVisibleView = getListView().getChildAt(0);
    if (firstVisibleView != null) {
      Rect visibleRect = new Rect();
      firstVisibleView.getLocalVisibleRect(visibleRect);
      // A row 60 pixels high with 20 visible gives 40 hidden pixels, restored later with
      // setSelectionFromTop(pos, -40).
      hideHeight = firstVisibleView.getHeight() - visibleRect.height();
      mScrollAZY = hideHeight;
    }

    mFirstVisibleNewPos = getListViewNew().getFirstVisiblePosition();
    firstVisibleView = getListViewNew().getChildAt(0);
    if (firstVisibleView != null) {
      Rect visibleRect = new Rect();
      firstVisibleView.getLocalVisibleRect(visibleRect);
      hideHeight = firstVisibleView.getHeight() - visibleRect.height();
      mScrollNewY = hideHeight;
    }
  }


  /**
   * Loads the shown tab. List tabs cancel their own pending query first so only the newest cursor
   * reaches the adapter, and mark the adapter as loading until the completion callback clears it.
   */
  private void startQuery() {
    mEmptyTextView.setVisibility(View.GONE);

    if (mSelection == TAG_AZ) {
      mQueryHandler.cancelOperation(QUERY_TOKEN_AZ);
      mAdapterAZ.setLoading(true);
      // Rows whose _action is 3 are left out; upper() makes the title order ignore case.
      mQueryHandler.startQuery(QUERY_TOKEN_AZ, null, Applications.CONTENT_URI,
          ApplicationsAdapter.PROJECTION, "_action!=3", null,
          "upper(_title) ASC");
    } else if (mSelection == TAG_NEW) {
      mQueryHandler.cancelOperation(QUERY_TOKEN_NEW);
      mAdapterNew.setLoading(true);
      mQueryHandler.startQuery(QUERY_TOKEN_NEW, null, Applications.CONTENT_URI,
          ApplicationsAdapter.PROJECTION, "_action!=3", null,
          "_created DESC");
    } else if (mSelection == TAG_FAVORITE) {
      // Favorites are not a cursor list; the launcher loads its own content.
      mFavoritesLauncher.start();
    } else {
      int[] pos = new int[1];

      // makeQuery fills mRecentTasks with app ids in recent order, reports how many through
      // pos[0], and returns text that is appended to the _appId column name to form the selection;
      // RecentTaskCursor later relies on the same array and count.
      String tmp = mRecentTask.makeQuery(mRecentTasks, pos);
      mRecentTasksCount = pos[0];

      mQueryHandler.cancelOperation(QUERY_TOKEN_LOGS);
      mAdapterLog.setLoading(true);
      // No sort order is given, because RecentTaskCursor reorders the rows by mRecentTasks.
      mQueryHandler.startQuery(QUERY_TOKEN_LOGS, null, Applications.CONTENT_URI,
          ApplicationsAdapter.PROJECTION, "_appId" + tmp, null, null);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);
    // Focus and state are stored for each list, since each list view has saving turned off.
    icicle.putParcelable(LIST_STATE_KEY_AZ, getListViewAZ().onSaveInstanceState());
    icicle.putBoolean(FOCUS_KEY_AZ, getListViewAZ().hasFocus());
    icicle.putParcelable(LIST_STATE_KEY_NEW, getListViewNew().onSaveInstanceState());
    icicle.putBoolean(FOCUS_KEY_NEW, getListViewNew().hasFocus());
    icicle.putParcelable(LIST_STATE_KEY_LOG, getListViewLog().onSaveInstanceState());
    icicle.putBoolean(FOCUS_KEY_LOG, getListViewLog().hasFocus());

    // Refreshes the position fields before they are stored.
    saveListPosition();
    icicle.putInt(LIST_AZ_FIRST_VISIBLE_POS, mFirstVisibleAZPos);
    icicle.putInt(LIST_AZ_FIRST_VISIBLE_Y, mScrollAZY);
    icicle.putInt(LIST_NEW_FIRST_VISIBLE_POS, mFirstVisibleNewPos);
    icicle.putInt(LIST_NEW_FIRST_VISIBLE_Y, mScrollNewY);
  }


  @Override
  protected void onRestoreInstanceState(Bundle icicle) {
    super.onRestoreInstanceState(icicle);
    // The states are kept in fields and applied by the next query completion, once the list has
    // its cursor.
    mListStateAZ = icicle.getParcelable(LIST_STATE_KEY_AZ);
    mListHasFocusAZ = icicle.getBoolean(FOCUS_KEY_AZ);

    mListStateNew = icicle.getParcelable(LIST_STATE_KEY_NEW);
    mListHasFocusNew = icicle.getBoolean(FOCUS_KEY_NEW);

    mListStateLog = icicle.getParcelable(LIST_STATE_KEY_LOG);
    mListHasFocusLog = icicle.getBoolean(FOCUS_KEY_LOG);

    mScrollAZY = icicle.getInt(LIST_AZ_FIRST_VISIBLE_Y);
    mFirstVisibleAZPos = icicle.getInt(LIST_AZ_FIRST_VISIBLE_POS);

    mScrollNewY = icicle.getInt(LIST_NEW_FIRST_VISIBLE_Y);
    mFirstVisibleNewPos = icicle.getInt(LIST_NEW_FIRST_VISIBLE_POS);
  }


  /**
   * Switches the shown tab: selects one button, shows its view and hides the others, optionally
   * stores the choice, then loads it. A tag equal to mCurrentTag does nothing, so a repeated click
   * does not reload.
   */
  private void setTab(int a_Tag, boolean a_Save) {
    if (mCurrentTag != a_Tag) {
      mCurrentTag = a_Tag;
      // An unknown tag still becomes mCurrentTag and triggers startQuery, but mSelection and the
      // views stay unchanged.
      if (a_Tag == TAG_BUTTON_AZ || a_Tag == TAG_BUTTON_FAVORITE || a_Tag == TAG_BUTTON_NEW
          || a_Tag == TAG_BUTTON_LOGS) {
        mButtonFilter.setSelected(false);
        if (a_Tag == TAG_BUTTON_AZ) {
          mButtonFavorites.setSelected(false);
          mButtonNew.setSelected(false);
          mButtonAZ.setSelected(true);
          mButtonFilter.setSelected(false);
          getListViewAZ().setVisibility(View.VISIBLE);
          getListViewNew().setVisibility(View.GONE);
          getListViewBest().setVisibility(View.GONE);
          getListViewLog().setVisibility(View.GONE);
          mFavoritesLauncher.onVisibilityChanged(View.GONE);
        } else if (a_Tag == TAG_BUTTON_NEW) {
          mButtonFavorites.setSelected(false);
          mButtonNew.setSelected(true);
          mButtonAZ.setSelected(false);
          mButtonFilter.setSelected(false);
          getListViewAZ().setVisibility(View.GONE);
          getListViewNew().setVisibility(View.VISIBLE);
          getListViewBest().setVisibility(View.GONE);
          getListViewLog().setVisibility(View.GONE);
          mFavoritesLauncher.onVisibilityChanged(View.GONE);
        } else if (a_Tag == TAG_BUTTON_FAVORITE) {
          mButtonFavorites.setSelected(true);
          mButtonNew.setSelected(false);
          mButtonAZ.setSelected(false);
          mButtonFilter.setSelected(false);
          getListViewAZ().setVisibility(View.GONE);
          getListViewNew().setVisibility(View.GONE);
          getListViewBest().setVisibility(View.VISIBLE);
          getListViewLog().setVisibility(View.GONE);
          mFavoritesLauncher.onVisibilityChanged(View.VISIBLE);
        } else if (a_Tag == TAG_BUTTON_LOGS) {
          mButtonFavorites.setSelected(false);
          mButtonNew.setSelected(false);
          mButtonAZ.setSelected(false);
          mButtonFilter.setSelected(true);
          getListViewAZ().setVisibility(View.GONE);
          getListViewNew().setVisibility(View.GONE);
          getListViewBest().setVisibility(View.GONE);
          getListViewLog().setVisibility(View.VISIBLE);
          mFavoritesLauncher.onVisibilityChanged(View.GONE);
        }

        mSelection = a_Tag;
      }

      // commit writes the preference synchronously before the query starts.
      if (a_Save) {
        SharedPreferences p = getSharedPreferences("MainSettings", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(TAG_PARAM, mCurrentTag);
        e.commit();
      }

      startQuery();
    }
  }


  /**
   * Routes clicks by view: the clear button, the tab buttons, views tagged with ApplicationInfo,
   * and anything else as a favorite whose tag must be an EventListItemCache.
   */
  public void onClick(View a_View) {
    Object tag = a_View.getTag();

    if (a_View == mHeaderClear) {
      // Clearing the text fires onTextChanged, which hides the clear button and refilters with
      // empty text.
      mHeaderView.getEditableText().clear();
      hideKeyboard();
    } else if (tag == TAG_BUTTON_AZ || tag == TAG_BUTTON_FAVORITE || tag == TAG_BUTTON_NEW
        || tag == TAG_BUTTON_LOGS) {
      hideKeyboard();
      // Tab changes from the buttons are saved, unlike those from onCreate and the search key.
      setTab((Integer) tag, true);
    } else if (tag instanceof ApplicationInfo) {
      ApplicationInfo cache = (ApplicationInfo) tag;
      Utils.launchApp(this, cache.appId, cache.packageName, cache.className);
    } else {
      onFavoriteClick(a_View);
    }
  }


  /**
   * Forces the keyboard open for the filter field and scrolls the A-Z list to position 0, which is
   * the filter header.
   */
  private void showKeyboard() {
    InputMethodManager lInputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    lInputMethodManager.toggleSoftInputFromWindow(mHeaderView.getWindowToken(),
        InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    mHeaderView.requestFocus();

    getListViewAZ().setSelectionFromTop(0, 0);
  }


  private void hideKeyboard() {
    InputMethodManager lInputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    lInputMethodManager.hideSoftInputFromWindow(mHeaderView.getWindowToken(), 0);
  }


  /**
   * Opens the details activity for a favorite through the parent toolbar activity, passing the
   * view's EventListItemCache and this activity, which implements ToolbarHost.IActivityAnimation.
   */
  public void onFavoriteClick(View a_View) {
    EventListItemCache cache = (EventListItemCache) a_View.getTag();

    mStartChild = true;
    ((ToolbarActivity) getParent()).startActivity("DetailsActivity", new Intent(this,
        AppPadActivity.class).putExtra("appItem", cache).setFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP), this);
  }


  /**
   * Handles taps on the A-Z list only; the other two lists report through onItemClick. Each row
   * tag must be an EventListItemCache.
   */
  protected void onListItemClick(ListView lv, View v, int position, long id) {
    EventListItemCache cache = (EventListItemCache) v.getTag();

    hideKeyboard();

    Utils.launchApp(this, cache.appId, cache.packageName, cache.className);
  }


  /**
   * Shared by all three lists: opens the per-app menu activity with the row's ids and names.
   * Returning true consumes the long press so no click follows; a null view is left unhandled.
   */
  public boolean onItemLongClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
    boolean processed = false;

    if (a_View != null) {
      EventListItemCache cache = (EventListItemCache) a_View.getTag();

      Intent intent = new Intent(this, ApplicationsMenuActivity.class);

      intent.putExtra("_appid", cache.appId).putExtra("_id",
          cache.eventId).putExtra("_pkgname", cache.packageName).putExtra("_clsname",
          cache.className).putExtra("_init", ApplicationsMenuActivity.INIT_1);
      startActivity(intent);

      processed = true;
    }

    return processed;
  }


  /**
   * Taps on the New and Logs lists; a row whose cache has no app id is ignored.
   */
  public void onItemClick(AdapterView<?> a_Parent, View a_View, int position, long id) {
    EventListItemCache cache = (EventListItemCache) a_View.getTag();
    if (cache.appId != null) {
      Utils.launchApp(this, cache.appId, cache.packageName, cache.className);
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu a_Menu) {
    super.onCreateOptionsMenu(a_Menu);
    // The menu items are built by ApplicationsMenu; returning true lets the menu show.
    ApplicationsMenu.onCreateOptionsMenu(this, a_Menu, true);

    return true;
  }


  /**
   * With an active list text filter and non-empty text the adapter refilters; otherwise the shown
   * tab is queried again.
   */
  public void onAdapterContentChanged(CharSequence a_TextFilter) {
    if (getListView().hasTextFilter() && !TextUtils.isEmpty(a_TextFilter)) {
      Filter filter = mAdapterAZ.getFilter();
      filter.filter(a_TextFilter);
    } else {
      startQuery();
    }
  }


  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }


  /**
   * Runs on every edit of the filter field. The filter result goes to the A-Z list, which as an
   * AbsListView is a Filter.FilterListener.
   */
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Filter f = mAdapterAZ.getFilter();
    if (f == null) {
      throw new IllegalStateException(
          "You cannot call onTextChanged with a non filterable adapter");
    }
    if (s.length() > 0) {
      mHeaderClear.setVisibility(View.VISIBLE);
    } else {
      mHeaderClear.setVisibility(View.GONE);
    }
    f.filter(s, getListView());
  }


  public void afterTextChanged(Editable s) {
  }


  /**
   * Empty or null text gives the unfiltered URI; other text is URI-encoded and appended as one
   * path segment, so "my app" is appended as my%20app to the filter URI.
   */
  private Uri getApplicationFilterUri(String a_Filter) {
    return !TextUtils.isEmpty(a_Filter) ? Uri.withAppendedPath(
        Applications.CONTENT_FILTER_URI, Uri.encode(a_Filter)) : Applications.CONTENT_URI;
  }


  /**
   * Called by the A-Z adapter's filter for each filter text and runs the query on the calling
   * thread. Unlike startQuery, the order is by _title without upper().
   */
  public Cursor runQuery(CharSequence a_Charsequence) {
    ContentResolver resolver = getContentResolver();

    return resolver.query(getApplicationFilterUri(a_Charsequence.toString()),
        ApplicationsAdapter.PROJECTION, "_action!=3", null,
        "_title ASC");
  }


  /**
   * Presents the rows of the wrapped cursor in the order of mRecentTasks rather than in query
   * order. Position N of this cursor is the row with the N-th lowest rank among the rows found, so
   * a recent app with no row leaves no gap. mRecentTasks and mRecentTasksCount must not change
   * while the cursor is in use.
   */
  private final class RecentTaskCursor extends CursorWrapper {
    /**
     * Virtual position reported to the list, kept apart from the wrapped cursor's own position.
     */
    private int mPosition;

    private Cursor mCursor;

    /**
     * Maps a virtual position to a row of the wrapped cursor; filled by computePositions.
     */
    private SparseIntArray mPositionMap;


    public RecentTaskCursor(Cursor a_Cursor) {
      super(a_Cursor);
      mPosition = 0;
      mCursor = a_Cursor;
      // Built once from the cursor's rows; a later requery does not rebuild the map.
      mPositionMap = new SparseIntArray(a_Cursor.getCount());
      computePositions();
    }


    /**
     * Linear search over the valid recent entries; an app id not among them gives -1.
     */
    private int getVirtualPosition(String a_AppId) {
      int i;
      for (i = 0; i < mRecentTasksCount; i++) {
        if (mRecentTasks[i].equals(a_AppId)) {
          return i;
        }
      }
      return -1;
    }


    // Maps each recent task rank to the matching row of the underlying cursor
    private void computePositions() {
      if (mCursor != null) {
        int nextPosition = 0;
        // Reads the wrapped cursor from its current position to the end, so it must start before
        // the first row, as a fresh query cursor does.
        while (mCursor.moveToNext()) {
          final String appId = mCursor.getString(ApplicationsAdapter.APP_ID_COLUMN_INDEX);
          // With mRecentTasks [B, A, C] and rows A, C, D at 0, 1, 2, this maps rank 1 to 0, rank 2
          // to 1 and -1 to 2; a second row with the same app id replaces the first.
          mPositionMap.put(getVirtualPosition(appId), nextPosition);
          nextPosition++;
        }
        // The ranks found, in rising order, become positions 0, 1, ...; key -1 is left out.
        SparseIntArray ranks = mPositionMap;
        // Continuing the example, keys in order -1, 1, 2 leave position 0 mapped to row 0 (A) and
        // position 1 to row 1 (C); B had no row and D had no rank.
        mPositionMap = new SparseIntArray(ranks.size());
        for (int i = 0; i < ranks.size(); i++) {
          if (ranks.keyAt(i) >= 0) {
            mPositionMap.put(mPositionMap.size(), ranks.valueAt(i));
          }
        }
      }
    }


    @Override
    public boolean moveToFirst() {
      mPosition = 0;
      return moveToPosition(mPosition);
    }


    @Override
    public boolean moveToLast() {
      // Uses the wrapped count, which includes rows whose app id had no rank.
      mPosition = mCursor.getCount() - 1;
      return moveToPosition(mPosition);
    }


    /**
     * Maps a position to a row of the wrapped cursor. A position with no entry in the map reads as
     * row 0, which is the default of SparseIntArray.get.
     */
    @Override
    public boolean moveToPosition(int a_Position) {
      mPosition = a_Position;
      return mCursor.moveToPosition(mPositionMap.get(a_Position));
    }


    @Override
    public boolean move(int a_Offset) {
      mPosition += a_Offset;
      return moveToPosition(mPosition);
    }


    @Override
    public boolean moveToNext() {
      mPosition++;
      moveToPosition(mPosition);
      // The result follows the wrapped cursor's count, not whether the move succeeded.
      return mPosition < mCursor.getCount();
    }


    @Override
    public int getPosition() {
      return mPosition;
    }


    @Override
    public boolean moveToPrevious() {
      mPosition--;
      moveToPosition(mPosition);
      return mPosition >= 0;
    }


    @Override
    public boolean isAfterLast() {
      return mPosition == mCursor.getCount();
    }


    @Override
    public boolean isBeforeFirst() {
      return mPosition == -1;
    }


    @Override
    public boolean isFirst() {
      return mPosition == 0;
    }


    @Override
    public boolean isLast() {
      return mPosition == mCursor.getCount() - 1;
    }
  }


  /**
   * The search key opens the filter: at once on the A-Z tab, otherwise after switching to it and
   * its query completes, through mSearch. The switch is not saved.
   */
  @Override
  public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
    if (a_KeyCode == KeyEvent.KEYCODE_SEARCH) {
      if (mCurrentTag == TAG_BUTTON_AZ) {
        showKeyboard();
      } else {
        mSearch = true;
        setTab(TAG_BUTTON_AZ, false);
      }
      return true;
    } else {
      return super.onKeyDown(a_KeyCode, a_Event);
    }
  }
}
