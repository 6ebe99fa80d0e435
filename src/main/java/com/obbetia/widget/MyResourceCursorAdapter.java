/*
 * Abstract list adapter that shows the rows of a Cursor together with section separators, built in
 * one of three ways. Date mode inserts extra separator rows wherever the relative-day group read
 * from a date column rises. Indexer mode marks section starts found by an alpha, date or size
 * SectionIndexer and shows them as headers inside item views. Merged-cursor mode treats the
 * group-title rows of a MyMergeCursor as separators. The separator tables are rebuilt whenever the
 * cursor is set, replaced or requeried, and the count, view, id and type queries translate list
 * positions through them before moving the shared cursor; once enableSeparator is called,
 * MyListView scroll and drawing callbacks track the first visible header child and drive a
 * floating title through the setSeparatorValue hook.
 */
package com.obbetia.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import com.obbetia.tools.DateTools;

/**
 * Filtering goes through a CursorFilter. The scroll and draw callbacks let the floating section
 * title follow the first visible header, but they run only after enableSeparator registers them
 * with the list.
 */
public abstract class MyResourceCursorAdapter extends BaseAdapter implements
        MyListView.DrawingListener, AbsListView.OnScrollListener, Filterable,
        CursorFilter.CursorFilterClient {
    private static final String TAG = "MyResourceCursorAdapter - ";

    /**
     * Mirrors whether mCursor can be read. It is false for a null or invalidated cursor, and while
     * it is false every data query returns empty or zero.
     */
    protected boolean mDataValid;
    /**
     * When true, content changes requery the cursor and rebuild the separators. Every constructor
     * passes true.
     */
    protected boolean mAutoRequery;
    protected Cursor mCursor;
    protected Context mContext;
    /**
     * Column read by getItemId, resolved again from mParamRowIDColumn for each cursor that is set.
     */
    protected int mRowIDColumn;
    /**
     * Row id column given by the caller, or -1 to look up the "_id" column on each cursor.
     */
    protected int mParamRowIDColumn;
    protected ChangeObserver mChangeObserver;
    protected DataSetObserver mDataSetObserver = new MyDataSetObserver();
    /**
     * True while mCursor is a MyMergeCursor. Its group-title rows then become separators, and the
     * date is read from MyMergeCursor.DATE_COLUMN.
     */
    protected boolean mMergeCursor;

    /**
     * View types returned by getItemViewType. They start at zero because the list requires every
     * type to be below getViewTypeCount.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    /**
     * View ids put on indexer-mode item views so onEndDrawingChild can tell rows showing a section
     * header from plain rows.
     */
    public static final int ID_SEPARATOR = 9;
    public static final int ID_ITEM = 10;

    /**
     * Values for mIndexType that select which SectionIndexer getNewIndexer builds.
     */
    public static final int INDEX_ALPHA = 1;
    public static final int INDEX_DATE = 2;
    public static final int INDEX_SIZE = 3;

    protected int mIndexType;
    /**
     * Column the section indexer reads; -1 turns indexer mode off.
     */
    protected int mColumnIndex;
    /**
     * Date column for date mode; -1 turns it off, and separators are then not extra list rows.
     */
    protected int mDateColumn;
    /**
     * Separators keyed by position: the list position (separator rows included) in date mode, the
     * cursor position in indexer mode.
     */
    private SparseArray<Separator> mPositionToSeparator;
    /**
     * Separator positions in ascending order. In date mode checkDistinctDates resets it to null
     * and getCursorPosition rebuilds it on first use.
     */
    private int[] mSeparatorPositions;
    private int mItemLayout;
    private int mSeparatorLayout;
    private LayoutInflater mInflater;
    /**
     * Number of separator rows inserted in date mode, which getCount adds to the cursor count. It
     * stays zero in the other modes.
     */
    private int mDatesCount;

    // ListView Separator
    private SectionIndexer mIndexer;

    public static final int SCROLL_UP = 1;
    public static final int SCROLL_DOWN = 2;

    /**
     * Set at the start of each draw pass and cleared at the first header child, so only the
     * topmost header in a frame drives the title.
     */
    private boolean mFirstDraw;
    /**
     * Guards the one-time measuring of the list in onBeginDrawing.
     */
    private boolean mBeginDraw;
    /**
     * False until a header child has first been seen, and false again after clearCache.
     */
    private boolean mBeginDrawChild;
    /**
     * True while an approaching header is pushing the floating title with a non-zero offset.
     * onScroll leaves the title alone while it is set.
     */
    private boolean mScrolling;
    /**
     * Section last shown by onScroll, so the title is rebound only when the section changes.
     */
    private int mLastSeparatorPosition;
    private int mLastFirstVisibleItem;
    /**
     * Position and text of the section currently shown in the floating title.
     */
    private int mSeparatorPosition;
    private String mSeparatorValue;
    /**
     * Direction of the previous header movement, SCROLL_UP or SCROLL_DOWN.
     */
    private int mLastScroll;
    /**
     * Record that the title was just switched to another section while moving up or down. If the
     * direction then reverses, the switch can be undone.
     */
    private boolean mNewSeparatorUp;
    private boolean mNewSeparatorDown;
    /**
     * Keep a section switch at the top edge from repeating on later frames that move in the same
     * direction.
     */
    private boolean mChangeSeparatorUp;
    private boolean mChangeSeparatorDown;
    /**
     * Reused buffer for getLocationInWindow; element 1 holds the window y.
     */
    private final int[] mFirstViewLocations = new int[2];

    /**
     * Title height from getSeparatorHeight. mListY is the list's top in window coordinates, and
     * mTitleY is that top plus the title height, the lower edge of the zone where a header pushes
     * the title.
     */
    private int mTitleHeight;
    private int mTitleY;
    private int mListY;

    /**
     * Created on the first getFilter call and returned by every later call.
     */
    protected CursorFilter mCursorFilter;
    protected FilterQueryProvider mFilterQueryProvider;

    /**
     * Same as the six-argument constructor with separators, but without a date
     * column and with the "_id" column as row id.
     *
     * @param context
     *            The context where the ListView associated with this
     *            MyResourceCursorAdapter is running
     * @param a_ItemLayout
     *            resource identifier of a layout file that defines the views
     *            for this list item.
     * @param a_SeparatorLayout
     *            resource identifier of a layout file that defines the views
     *            for this Separator item.
     * @param c
     *            The database cursor.
     */
    public MyResourceCursorAdapter(Context context, int a_ItemLayout,
            int a_SeparatorLayout, Cursor c) {
        // Passing -1 for both the date column and the row id selects neither date nor indexer
        // mode. Separators then come only from a MyMergeCursor's group titles, and the row id is
        // the "_id" column.
        this(context, a_ItemLayout, a_SeparatorLayout, c, -1, -1);

    }

    /**
     * Date-mode constructor. A non-negative a_DateColumn makes checkDistinctDates insert separator
     * rows, and an a_RowId of -1 means the "_id" column is used.
     */
    public MyResourceCursorAdapter(Context context, int a_ItemLayout,
            int a_SeparatorLayout, Cursor c, int a_DateColumn, int a_RowId) {
        mItemLayout = a_ItemLayout;
        mSeparatorLayout = a_SeparatorLayout;
        mDateColumn = a_DateColumn;
        // The mode fields are set before init because init reads them to decide which separator
        // table to build.
        mColumnIndex = -1;
        // The inflater is fetched once and used by newView for every inflation.
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init(context, c, true, a_RowId);
    }

    /**
     * Indexer-mode constructor. There is no separator layout, so getViewTypeCount is 1 and
     * bindSectionHeader draws section headers inside item views.
     */
    public MyResourceCursorAdapter(Context context, int a_ItemLayout, Cursor c,
            int a_IndexType, int a_ColumnIndex, int a_RowId) {
        mItemLayout = a_ItemLayout;
        mSeparatorLayout = -1;
        mDateColumn = -1;
        mIndexType = a_IndexType;
        mColumnIndex = a_ColumnIndex;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init(context, c, true, a_RowId);
    }

    /**
     * Shared setup for the constructors: stores the cursor, resolves the row id column, attaches
     * both observers and builds the separator table for the active mode. A null cursor leaves the
     * adapter invalid and empty until changeCursor supplies one.
     */
    protected void init(Context context, Cursor c, boolean autoRequery, int a_RowIDColumn) {
        boolean cursorPresent = c != null;
        mAutoRequery = autoRequery;

        mCursor = c;
        mDataValid = cursorPresent;
        mContext = context;
        mParamRowIDColumn = a_RowIDColumn;
        // getColumnIndexOrThrow throws IllegalArgumentException when no explicit column was given
        // and the cursor has no "_id" column.
        if (a_RowIDColumn == -1)
            mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        else
            mRowIDColumn = a_RowIDColumn;

        // ChangeObserver requeries and rebuilds separators on content changes, while
        // MyDataSetObserver passes validity changes on to the list.
        mChangeObserver = new ChangeObserver();
        if (cursorPresent) {
            c.registerContentObserver(mChangeObserver);
            c.registerDataSetObserver(mDataSetObserver);
        }

        // Must be known before the separator tables are built, since checkDistinctDates and the
        // indexers read it.
        if (mCursor instanceof MyMergeCursor)
            mMergeCursor = true;
        else
            mMergeCursor = false;

        // Only date mode allocates the table here; updateIndexer creates its own when needed.
        if (mDateColumn != -1) {
            mPositionToSeparator = new SparseArray<Separator>();
            checkDistinctDates();
        }
        if (mColumnIndex != -1 && cursorPresent)
            updateIndexer(c);
    }

    /**
     * Rebuilds the date-mode separators in one pass over the cursor. A separator is added whenever
     * the DateTools relative-day value rises above the highest seen so far, and it takes its own
     * list slot just before that row. Rows are expected in an order where this value never falls;
     * a row with an equal or lower value joins the current group. Example: values A, A, B with A <
     * B give separators at 0 and 3 and rows at 1, 2 and 4, so mDatesCount is 2 and getCount is 5.
     */
    public void checkDistinctDates() {
        // A single reference time is used for the whole pass so every row is grouped against the
        // same instant.
        long now = System.currentTimeMillis();
        long date;
        int resId;
        int previous = -1;
        int lastResId = -1;

        // Nulling mSeparatorPositions forces getCursorPosition to rebuild it from the new keys.
        mPositionToSeparator.clear();
        mSeparatorPositions = null;
        mDatesCount = 0;
        // An invalid, null or empty cursor leaves the table empty and mDatesCount at zero.
        if (mDataValid && mCursor != null && mCursor.moveToFirst()) {
            int i = 0;
            do {
                // merged cursors expose the date under a special column index
                if (mMergeCursor)
                    date = mCursor.getLong(MyMergeCursor.DATE_COLUMN);
                else
                    date = mCursor.getLong(mDateColumn);
                resId = DateTools.getRelativeTimeByDay(now, date);
                if (resId > lastResId) {
                    lastResId = resId;
                    // Each separator stores its group value, its own list position, the date of
                    // its first row and the previous separator's position (-1 for the first).
                    mPositionToSeparator.put(i, new Separator(resId, i, date, previous));
                    previous = i;
                    // Skips the slot just taken by the separator, so the current row lands one
                    // position later.
                    i++;
                }
                i++;
            } while (mCursor.moveToNext());
            mDatesCount = mPositionToSeparator.size();
        }
    }

    /**
     * Returns null when no table has been built, as in plain merged-cursor mode.
     */
    private Separator getSeparator(int a_Position) {
        return mPositionToSeparator == null ? null : mPositionToSeparator
                .get(a_Position);
    }

    /**
     * Returns the start of the section holding a_Position, the largest stored position not above
     * it. With positions 0, 3 and 7, position 5 stops at index 2 because 7 > 5 and returns 3;
     * position 9 falls through and returns 7. Returns -1 when the array is absent.
     */
    private int getSeparatorPosition(int a_Position) {
        if (mSeparatorPositions != null) {
            for (int i = 1; i < mSeparatorPositions.length; i++) {
                if (mSeparatorPositions[i] > a_Position) {
                    return mSeparatorPositions[i - 1];
                }
            }
            return mSeparatorPositions[mSeparatorPositions.length - 1];
        } else {
            return -1;
        }
    }

    /**
     * Finds the section a list position belongs to. It uses the position array in date or indexer
     * mode, asks the MyMergeCursor when there is no array, and otherwise returns null.
     */
    public Separator getSeparatorByPosition(int a_Position) {
        int separatorPosition;

        if (mSeparatorPositions == null) {
            if (mMergeCursor)
                return ((MyMergeCursor) mCursor).getSeparatorByPosition(a_Position);
            else
                return null;
        } else {
            separatorPosition = getSeparatorPosition(a_Position);
            return separatorPosition == -1 ? null : getSeparator(separatorPosition);
        }
    }

    /**
     * Converts a date-mode list position to a cursor position by subtracting the separators at or
     * before it. On first use it builds mSeparatorPositions from the table's keys, which
     * SparseArray keeps ascending. With separators at 0 and 3, list position 4 subtracts 2 and
     * reads cursor row 2. A separator slot maps to the row just before it, and the slot at 0 maps
     * to -1.
     */
    private int getCursorPosition(int a_Position) {
        int previousSeparator = 0;

        if (mSeparatorPositions == null) {
            int length = mPositionToSeparator.size();

            mSeparatorPositions = new int[length];

            for (int i = 0; i < length; i++) {
                mSeparatorPositions[i] = mPositionToSeparator.keyAt(i);
                if (mSeparatorPositions[i] <= a_Position)
                    previousSeparator++;
            }
        } else {
            // The keys are ascending, so counting stops at the first key beyond the position.
            for (int i = 0; i < mSeparatorPositions.length
                    && mSeparatorPositions[i] <= a_Position; i++) {
                previousSeparator++;
            }
        }

        return a_Position - previousSeparator;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * In date mode each separator row adds one to the cursor's row count; in the other modes
     * mDatesCount is zero.
     */
    public int getCount() {
        if (mDataValid && mCursor != null) {
            return mDatesCount + mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns the shared cursor itself, moved to the row, so any later move by another call
     * changes what the caller reads.
     */
    public final Object getItem(int position) {
        if (mDataValid && mCursor != null) {
            // In date mode separator rows are not in the cursor, so the position is shifted back.
            mCursor.moveToPosition(mDateColumn == -1 ? position : getCursorPosition(position));
            return mCursor;
        } else {
            return null;
        }
    }

    /**
     * Reads the row id column after moving the cursor. Returns 0 when the data is invalid or the
     * move fails, for example the date-mode slot at 0, which maps to -1.
     */
    public final long getItemId(int position) {
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToPosition(mDateColumn == -1 ? position : getCursorPosition(position))) {
                return mCursor.getLong(mRowIDColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Declared stable because ids are read from the row id column rather than derived from
     * positions.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Only date mode with at least one date group makes separators into list rows. Merged-cursor
     * group titles are checked row by row in isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return mDateColumn == -1 || mDatesCount <= 0;
    }

    /**
     * Separator rows cannot be selected or clicked. Outside date mode the cursor is moved to the
     * row first, because isSeparator reads its current row.
     */
    @Override
    public boolean isEnabled(int a_Position) {
        if (mDateColumn == -1) {
            if (isSeparator((Cursor) getItem(a_Position))) {
                return false;
            }
        } else {
            if (mDatesCount > 0 && mPositionToSeparator.get(a_Position) != null)
                return false;
        }

        return true;
    }

    /**
     * Uses the same separator test as isEnabled, so the list recycles separator views and item
     * views separately.
     */
    @Override
    public int getItemViewType(int a_Position) {
        if (mDateColumn == -1) {
            if (isSeparator((Cursor) getItem(a_Position))) {
                return TYPE_SEPARATOR;
            }
        } else {
            if (mPositionToSeparator.get(a_Position) != null)
                return TYPE_SEPARATOR;
        }

        return TYPE_ITEM;
    }

    /**
     * Returns two types only when a separator layout exists. The indexer constructor sets none, so
     * its headers live inside item views.
     */
    @Override
    public int getViewTypeCount() {
        return mSeparatorLayout == -1 ? 1 : 2;
    }

    /**
     * Binds a row according to the mode. Without a date column the list position is the cursor
     * position, and a merged-cursor group title gets a separator view. In indexer mode an item
     * view also shows a section header when its row starts a section. In date mode separator slots
     * are bound with a null cursor, and item slots are shifted back by getCursorPosition. A
     * recycled view is reused as is, because getItemViewType keeps separator and item views apart.
     */
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        View v;

        if (mDateColumn == -1) {
            if (!mCursor.moveToPosition(a_Position)) {
                throw new IllegalStateException("couldn't move cursor to position " + a_Position);
            }
            // Indexer mode always uses item views, even for merged-cursor group titles.
            if (mColumnIndex == -1 && isSeparator(mCursor)) {
                Separator separatorData = mMergeCursor ? ((MyMergeCursor) mCursor).getSeparatorByPosition(a_Position)
                        : null;

                if (a_ConvertView == null) {
                    v = newView(mContext, a_Parent, TYPE_SEPARATOR);
                } else {
                    v = a_ConvertView;
                }
                bindView(v, mContext, mCursor, true, separatorData);
            } else {

                boolean displaySeparator = false;
                if (a_ConvertView == null) {
                    v = newView(mContext, a_Parent, TYPE_ITEM);
                } else {
                    v = a_ConvertView;
                }
                // The view id tells onEndDrawingChild whether this possibly recycled view now
                // shows a section header.
                if (mColumnIndex != -1) {
                    v.setId(ID_ITEM);
                    displaySeparator = bindSectionHeader(v, a_Position, true);
                    if (displaySeparator)
                        v.setId(ID_SEPARATOR);
                    else {
                        // The tag is read here as a SeparatorCache and in bindSectionHeader as a
                        // ListItemCache, so item views need a tag usable as both. Clearing it
                        // keeps a recycled view from carrying a stale section value into the
                        // drawing callbacks.
                        SeparatorCache temp = (SeparatorCache) v.getTag();
                        if (temp != null) {
                            temp.Position = -1;
                            temp.Previous = -1;
                            temp.Value = null;
                        }
                    }
                }
                bindView(v, mContext, mCursor, displaySeparator, null);
            }
        } else {
            Separator separator = mPositionToSeparator.get(a_Position);

            if (a_ConvertView == null) {
                if (separator != null)
                    v = newView(mContext, a_Parent, TYPE_SEPARATOR);
                else
                    v = newView(mContext, a_Parent, TYPE_ITEM);
            } else
                v = a_ConvertView;

            if (separator != null) {
                // A separator row has no cursor row, so null is passed and the data comes from the
                // Separator.
                bindView(v, mContext, null, true, separator);
            } else {
                int position = getCursorPosition(a_Position);
                if (!mCursor.moveToPosition(position)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
                bindView(v, mContext, mCursor, false, null);
            }
        }
        return v;
    }

    /**
     * Drop-down rows use the same views and bindings as the list.
     */
    public View getDropDownView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {

        return getView(a_Position, a_ConvertView, a_Parent);
    }

    /**
     * Makes a new view, inflated from the separator layout or the item layout.
     * 
     * @param context
     *            Interface to application's global information
     * @param parent
     *            The parent the new view will be attached to
     * @param a_ViewType
     *            TYPE_SEPARATOR for a separator view, otherwise an item view
     * @return A new view
     */
    public View newView(Context context, ViewGroup parent, int a_ViewType) {
        // The view is inflated without attaching it, so the list can add it itself.
        if (a_ViewType == TYPE_SEPARATOR)
            return mInflater.inflate(mSeparatorLayout, parent, false);
        else
            return mInflater.inflate(mItemLayout, parent, false);
    }

    /**
     * Ignores its argument and tests the current row of mCursor, so callers must move mCursor
     * first. Only a MyMergeCursor can report separator rows.
     */
    public boolean isSeparator(Cursor a_Cursor) {
        return mMergeCursor ? ((MyMergeCursor) mCursor).isGroupTitle() : false;
    }

    /**
     * Resets the drawing state so the next frame reads the title again from the first header
     * child. It runs before each requery.
     */
    protected void clearCache() {
        mBeginDrawChild = false;
        mFirstDraw = true;
        mLastFirstVisibleItem = 0;
        mLastSeparatorPosition = 0;
    }

    /**
     * A new index type drops the indexer and takes the new column. With an unchanged type, the
     * existing indexer and column are kept, and changeCursor points that indexer at the new
     * cursor.
     */
    public void changeCursor(Cursor a_Cursor, int a_IndexType, int a_ColumnIndex) {
        if (mIndexType != a_IndexType) {
            mIndexer = null;
            mIndexType = a_IndexType;
            mColumnIndex = a_ColumnIndex;
        }
        changeCursor(a_Cursor);
    }

    /**
     * Replaces the cursor and closes the old one, so the adapter owns every cursor handed to it.
     * Observers move to the new cursor and the separator tables are rebuilt before the list is
     * notified, so the list never sees counts that disagree with the tables.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.unregisterDataSetObserver(mDataSetObserver);
            mCursor.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
            // An explicit row id column from the constructor is reused for every cursor; otherwise
            // "_id" is looked up again.
            if (mParamRowIDColumn == -1)
                mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
            else
                mRowIDColumn = mParamRowIDColumn;
            mDataValid = true;
            if (mCursor instanceof MyMergeCursor)
                mMergeCursor = true;
            else
                mMergeCursor = false;
            if (mDateColumn != -1)
                checkDistinctDates();
            if (mColumnIndex != -1)
                updateIndexer(mCursor);
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            // A null cursor leaves the adapter empty: getCount returns 0, and getView throws
            // IllegalStateException.
            mRowIDColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetInvalidated();
        }
    }

    /**
     * <p>
     * Converts the cursor into a CharSequence. Subclasses should override this
     * method to convert their results. The default implementation returns an
     * empty String for null values or the default String representation of the
     * value.
     * </p>
     * 
     * @param cursor
     *            the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Runs a query with the specified constraint. This query is requested by
     * the filter attached to this adapter. The query is provided by a
     * {@link android.widget.FilterQueryProvider}. If no provider is specified,
     * the current cursor is not filtered and returned.
     * 
     * @param constraint
     *            the constraint with which the query must be filtered
     * @return a Cursor representing the results of the new query
     * @see #getFilter()
     * @see #getFilterQueryProvider()
     * @see #setFilterQueryProvider(android.widget.FilterQueryProvider)
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (mFilterQueryProvider != null) {
            return mFilterQueryProvider.runQuery(constraint);
        }

        return mCursor;
    }

    /**
     * Returns a Filter that can query the adapter for a subset of its data.
     * 
     * @return a Filter that queries the adapter
     */
    public Filter getFilter() {
        // One filter per adapter, bound to this adapter as its CursorFilterClient.
        if (mCursorFilter == null) {
            mCursorFilter = new CursorFilter(this);
        }
        return mCursorFilter;
    }

    /**
     * Returns the query filter provider used for filtering.
     * 
     * @return an instance of
     *         {@link android.widget.FilterQueryProvider}, or null.
     * @see #runQueryOnBackgroundThread(CharSequence)
     */
    public FilterQueryProvider getFilterQueryProvider() {
        return mFilterQueryProvider;
    }

    /**
     * Sets the query filter provider used to filter the current Cursor. The
     * provider's job is to return a Cursor corresponding to a filter specified
     * as a CharSequence. This method can be used to customize filtering
     * behavior.
     * 
     * @param filterQueryProvider
     *            the filter query provider or null to remove it
     * @see #runQueryOnBackgroundThread(CharSequence)
     */
    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    /**
     * Hook for subclasses that returns the floating-title text for a section; the base class
     * returns null.
     */
    protected String getSeparatorValue(Separator a_Value) {
        return null;
    }

    /**
     * Hook giving the floating title's height, read once in onBeginDrawing; the base class returns
     * 0.
     */
    protected int getSeparatorHeight() {
        return 0;
    }

    /**
     * Hook that shows a_Value in the floating title shifted by a_TranslationY. The drawing code
     * passes 0 to rest the title, and mTitleY minus the header's y while a header pushes it. It
     * does nothing in the base class.
     */
    protected void setSeparatorValue(int a_TranslationY, String a_Value) {
    }

    /**
     * Needed for the floating title, since the scroll and draw callbacks below run only once they
     * are registered with the list.
     */
    public void enableSeparator(MyListView a_ListView) {
        a_ListView.setOnScrollListener(this);
        a_ListView.setDrawingListener(this);
    }

    /**
     * While no header is pushing the title, a change of first visible item looks up that item's
     * section. If the section differs from the last one shown, its text is shown with no offset.
     * With sections at 0, 3 and 7, moving the first visible item from 2 to 4 switches the title to
     * the section at 3.
     */
    @Override
    public void onScroll(AbsListView a_ListView, int a_FirstVisibleItem, int a_VisibleItemCount,
            int a_TotalItemCount) {
        if (mScrolling == false && mLastFirstVisibleItem != a_FirstVisibleItem) {
            mLastFirstVisibleItem = a_FirstVisibleItem;
            Separator separatorData = getSeparatorByPosition(a_FirstVisibleItem);
            if (separatorData != null && mLastSeparatorPosition != separatorData.Position) {
                mLastSeparatorPosition = separatorData.Position;
                mSeparatorValue = getSeparatorValue(separatorData);
                mSeparatorPosition = separatorData.Position;
                mNewSeparatorUp = false;
                mNewSeparatorDown = false;
                setSeparatorValue(0, mSeparatorValue);
            }
        } else if (mScrolling == true) {

        }
    }

    /**
     * No per-state tracking is kept; all tracking happens in onScroll and the draw callbacks.
     */
    @Override
    public void onScrollStateChanged(AbsListView a_ListView, int a_ScrollState) {
    }

    // ///////////////////////////////////////////////////////////////////

    @Override
    public void onBeginDrawing(MyListView a_ListView) {
        // Measured once: the list's window y and the title height fix mListY and mTitleY for the
        // frames that follow.
        if (mBeginDraw == false) {
            mBeginDraw = true;
            mTitleHeight = getSeparatorHeight();
            a_ListView.getLocationInWindow(mFirstViewLocations);
            mListY = mFirstViewLocations[1];
            mTitleY = mFirstViewLocations[1] + mTitleHeight;
        }
        // Re-armed every frame so that onEndDrawingChild handles the first header child of this
        // frame.
        mFirstDraw = true;
    }

    @Override
    public void onEndDrawing(MyListView a_ListView) {
    }

    @Override
    public void onBeginDrawingChild(MyListView a_View, View a_Child) {
    }

    private int mLastPosY;

    /**
     * Moves the floating title using the y of the first header child drawn in each frame. Example:
     * with mListY 100 and a title 40 high, mTitleY is 140. A header moving from y 130 to 120 is
     * moving up inside the push zone, so the title gets offset 140 - 120 = 20, and a header
     * reaching y 100 switches the title to its section. Moving back down undoes this, restoring
     * the previous section found through the row before the current section start.
     */
    @Override
    public void onEndDrawingChild(MyListView a_View, View a_Child) {
        if (a_Child != null) {
            if (mFirstDraw) {
                // Non-header children drawn before the first header leave mFirstDraw set and go to
                // the branch at the end, which resets the offset.
                if (a_Child.getId() == ID_SEPARATOR) {
                    mFirstDraw = false;

                    // First header ever seen, or the first after clearCache: its cached value
                    // becomes the title, without tracking movement yet.
                    if (mBeginDrawChild == false) {
                        SeparatorCache holder = (SeparatorCache) a_Child.getTag();
                        // -1 makes the next frame count as movement whatever the header's y is.
                        mLastPosY = -1;
                        mBeginDrawChild = true;
                        mSeparatorValue = holder.Value;
                        mSeparatorPosition = holder.Position;
                        setSeparatorValue(0, mSeparatorValue);
                    } else {

                        a_Child.getLocationInWindow(mFirstViewLocations);
                        int currentY = mFirstViewLocations[1];
                        // A header already above the list's top is skipped and mFirstDraw is
                        // re-armed, so the next header child drawn this frame is used instead.
                        if (currentY < mListY) {
                            mFirstDraw = true;
                        } else if (mLastPosY != currentY) {
                            // A smaller y than in the last frame means the content moved up.
                            if (mLastPosY > currentY) {
                                // The user is scrolling up
                                if (currentY < mTitleY) {
                                    // Inside the push zone, between the list top and mTitleY, the
                                    // header overlaps the title and pushes it.
                                    if (currentY > mTitleY - mTitleHeight) {
                                        // If the title had just switched to the previous section
                                        // while moving down, the direction has reversed, so this
                                        // header's section is restored first.
                                        if (mLastScroll == SCROLL_DOWN && mNewSeparatorDown) {
                                            SeparatorCache holder = (SeparatorCache) a_Child
                                                    .getTag();
                                            mChangeSeparatorUp = true;
                                            mScrolling = false;
                                            mNewSeparatorUp = true;
                                            mSeparatorValue = holder.Value;
                                            mSeparatorPosition = holder.Position;
                                            setSeparatorValue(0, mSeparatorValue);
                                        }

                                        mNewSeparatorUp = false;
                                        mChangeSeparatorUp = false;
                                        // We scroll the separator up
                                        mScrolling = true;
                                        setSeparatorValue(mTitleY - currentY, mSeparatorValue);
                                    } else {
                                        // The header has reached the list top. The title switches
                                        // to its section once, guarded by mChangeSeparatorUp, with
                                        // no offset.
                                        if (mChangeSeparatorUp == false) {
                                            SeparatorCache holder = (SeparatorCache) a_Child
                                                    .getTag();
                                            mChangeSeparatorUp = true;
                                            mScrolling = false;
                                            mNewSeparatorUp = true;
                                            mSeparatorValue = holder.Value;
                                            mSeparatorPosition = holder.Position;
                                            setSeparatorValue(0, mSeparatorValue);
                                        }
                                    }
                                } else {
                                    // The header is below the push zone, so the title rests at
                                    // offset 0.
                                    if (mScrolling) {
                                        mScrolling = false;
                                        mNewSeparatorUp = false;
                                        setSeparatorValue(0, mSeparatorValue);
                                    } else
                                        mNewSeparatorUp = false;
                                }
                                // Recording the direction and clearing the down flags lets a later
                                // reversal be detected.
                                mLastScroll = SCROLL_UP;
                                mNewSeparatorDown = false;
                                mChangeSeparatorDown = false;
                            } else {
                                // The user is scrolling down
                                if (currentY < mTitleY) {
                                    // Content is moving down with the header inside the push zone.
                                    if (currentY > mTitleY - mTitleHeight) {
                                        mNewSeparatorDown = false;
                                        // If the title had just switched to this header's section
                                        // while moving up, the reversal means the title belongs to
                                        // the previous section again. mSeparatorPosition - 1 is
                                        // that section's last row: with sections at 0, 3 and 7 and
                                        // the title at 7, looking up 6 gives the section at 3.
                                        if (mLastScroll == SCROLL_UP && mNewSeparatorUp) {
                                            mNewSeparatorUp = false;
                                            mChangeSeparatorDown = true;
                                            Separator separatorData = getSeparatorByPosition(mSeparatorPosition - 1);
                                            if (separatorData != null) {
                                                mSeparatorValue = getSeparatorValue(separatorData);
                                                mSeparatorPosition = separatorData.Position;
                                                mNewSeparatorDown = true;
                                            }
                                        }

                                        mChangeSeparatorDown = false;
                                        mScrolling = true;
                                        setSeparatorValue(mTitleY - currentY, mSeparatorValue);
                                    } else {
                                        // The header is at the list top while moving down. The
                                        // title switches once to the previous section and is
                                        // marked as pushed.
                                        if (mChangeSeparatorDown == false) {
                                            mChangeSeparatorDown = true;
                                            Separator separatorData = getSeparatorByPosition(mSeparatorPosition - 1);
                                            if (separatorData != null) {
                                                mSeparatorValue = getSeparatorValue(separatorData);
                                                mSeparatorPosition = separatorData.Position;
                                                mScrolling = true;
                                                mNewSeparatorDown = true;
                                            }
                                        } else {
                                            // The section was already switched, so pushing stops
                                            // and the title rests.
                                            if (mScrolling) {
                                                mScrolling = false;
                                                setSeparatorValue(0, mSeparatorValue);
                                            }
                                        }
                                    }
                                } else {
                                    // The header is below the push zone right after an upward
                                    // switch, so the previous section is restored at offset 0.
                                    if (mLastScroll == SCROLL_UP && mNewSeparatorUp) {
                                        mNewSeparatorUp = false;
                                        mChangeSeparatorDown = true;
                                        Separator separatorData = getSeparatorByPosition(mSeparatorPosition - 1);
                                        if (separatorData != null) {
                                            mSeparatorValue = getSeparatorValue(separatorData);
                                            mSeparatorPosition = separatorData.Position;
                                            mNewSeparatorDown = true;
                                            setSeparatorValue(0, mSeparatorValue);
                                        }
                                    } else {
                                        if (mScrolling) {
                                            mScrolling = false;
                                            setSeparatorValue(0, mSeparatorValue);
                                        }
                                    }
                                }
                                mLastScroll = SCROLL_DOWN;
                                mNewSeparatorUp = false;
                            }
                            // Stored so the next frame can tell the direction; an unchanged y
                            // counts as no movement and is skipped.
                            mLastPosY = currentY;
                        }
                    }
                } else {
                    // A non-header child is drawn before any header, so no header is near the
                    // title and any push offset is removed.
                    if (mScrolling) {
                        mScrolling = false;
                        setSeparatorValue(0, mSeparatorValue);
                    }
                }
            }
        }
    }

    /**
     * Builds the indexer for mIndexType over column mColumnIndex; any other index type yields
     * null.
     */
    private SectionIndexer getNewIndexer(Cursor c) {
        SectionIndexer indexer = null;

        switch (mIndexType) {
            case INDEX_ALPHA:
                indexer = new AlphaIndexer(c, mColumnIndex, mMergeCursor);
                break;
            case INDEX_DATE:
                indexer = new DateIndexer(c, mColumnIndex, mMergeCursor);
                break;
            case INDEX_SIZE:
                indexer = new SizeIndexer(c, mColumnIndex, mMergeCursor);
                break;
        }

        return indexer;
    }

    /**
     * Rebuilds the indexer-mode separators. Each section start given by the indexer becomes a
     * Separator keyed by that cursor position and linked to the previous section's start (-1 for
     * the first). These keys are also list positions, because this mode inserts no separator rows.
     */
    private void updateIndexer(Cursor c) {
        // Get a new mIndexer or set the old one to use the given cursor.
        if (mIndexer == null) {
            mIndexer = getNewIndexer(c);
        } else {
            // An indexer of a known type is reused by pointing it at the new cursor; changeCursor
            // nulls the indexer when the type changes.
            if (mIndexer instanceof AlphaIndexer) {
                ((AlphaIndexer) mIndexer).setCursor(c);
            } else if (mIndexer instanceof DateIndexer) {
                ((DateIndexer) mIndexer).setCursor(c);
            } else if (mIndexer instanceof SizeIndexer) {
                ((SizeIndexer) mIndexer).setCursor(c);
            } else {
                mIndexer = getNewIndexer(c);
            }
        }

        Object[] sections = mIndexer.getSections();

        // A null section array counts as zero sections.
        int nbSection = sections != null ? sections.length : 0;

        // The array is reused when the section count matches and reallocated otherwise.
        if (mSeparatorPositions == null
                || mSeparatorPositions != null && mSeparatorPositions.length != nbSection)
            mSeparatorPositions = new int[nbSection];
        if (mPositionToSeparator == null)
            mPositionToSeparator = new SparseArray<Separator>(mSeparatorPositions.length);
        else
            mPositionToSeparator.clear();

        int previousPosition = -1;
        int pos;

        for (int i = 0; i < nbSection; i++) {
            pos = mIndexer.getPositionForSection(i);

            mSeparatorPositions[i] = pos;

            switch (mIndexType) {
                case INDEX_ALPHA:
                    // Alphabetic sections carry the trimmed label and resource id 0.
                    mPositionToSeparator.put(pos, new Separator(0, pos, mIndexer.getSections()[i]
                            .toString().trim(), previousPosition));

                    break;

                case INDEX_DATE:
                    // Date sections carry the resource id and date from the indexer's DateInf.
                    DateIndexer.DateInf dateInf = (DateIndexer.DateInf) mIndexer.getSections()[i];
                    mPositionToSeparator.put(pos, new Separator(dateInf.resId, pos, dateInf.date,
                            previousPosition));
                    break;
                case INDEX_SIZE:
                    // Size sections are Integer values widened to long.
                    mPositionToSeparator.put(pos, new Separator(0, pos,
                            ((Integer) mIndexer.getSections()[i]).longValue(), previousPosition));
                    break;
            }
            previousPosition = pos;
        }
    }

    /**
     * Binds a section header into an item view in indexer mode; returning false keeps the header
     * hidden.
     */
    public abstract boolean bindSeparatorView(View a_View, Context a_Context, Cursor a_Cursor,
            Separator a_Separator);

    /**
     * Shows or hides the header part of an item view and returns whether it is shown; getView
     * turns true into ID_SEPARATOR. In indexer mode a_Position is both the list and the cursor
     * position. The view tag must be a ListItemCache with a header view, while the divider may be
     * null.
     */
    private boolean bindSectionHeader(View a_View, int a_Position, boolean a_DisplaySectionHeaders) {
        final ListItemCache cache = (ListItemCache) a_View.getTag();
        boolean bindView = false;

        if (!a_DisplaySectionHeaders) {
            // With headers off, the divider is shown instead; getView always passes true.
            cache.header.setVisibility(View.GONE);
            if (cache.divider != null) {
                cache.divider.setVisibility(View.VISIBLE);
            }
        } else {
            // Get the section header for this item
            Separator separator = mPositionToSeparator.get(a_Position);
            if (separator != null) {
                bindView = bindSeparatorView(a_View, mContext, mCursor, separator);

                if (bindView)
                    cache.header.setVisibility(View.VISIBLE);
                else
                    cache.header.setVisibility(View.GONE);
            } else {
                // Don't show the header
                cache.header.setVisibility(View.GONE);
            }
        }

        return bindView;
    }

    /**
     * Binds a row. For date-mode separators the cursor is null and the Separator holds the data.
     * For items the cursor sits on the row, and isSeparator tells whether a header or group title
     * is shown.
     */
    public abstract void bindView(View v, Context context, Cursor cursor, boolean isSeparator,
            Separator separator);

    /**
     * Requeries on content changes and rebuilds the separator tables.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // The no-argument Handler binds to the constructing thread's Looper, so the adapter
            // must be created on a thread that has one; onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes reported through this same observer also lead to a requery.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mAutoRequery && mCursor != null) {
                // Drawing state is reset so the title is rebuilt from the new rows.
                clearCache();
                mDataValid = mCursor.requery();
                // Separators are recomputed before notifying. In plain merged-cursor mode only
                // MyDataSetObserver, which a successful requery triggers, notifies the list.
                if (mDataValid && (mDateColumn != -1 || mColumnIndex != -1)) {
                    if (mDateColumn != -1)
                        checkDistinctDates();
                    if (mColumnIndex != -1)
                        updateIndexer(mCursor);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the cursor's own validity changes to the list and keeps mDataValid in step with them.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }
}
