/*
 * Static helpers that read and write three content-provider tables through the ContentResolver: an
 * applications table, a settings table keyed by an event-type number, and a backup table. The
 * nested classes hold each table's URIs, column names and CREATE TABLE statement. The methods
 * build selections from those constants, run a query, read the first row or test whether one
 * exists, and close the cursor before writing anything. Some methods chain: updateOldBackup
 * selects applications whose installed version code is above the archived one and hands each row
 * to setArchived. setArchived writes a backup row and then stores that version code back on the
 * application row. Settings travel as TSettings records through loadSettings and saveSettings,
 * which address a row by its type.
 */
package com.obbetia.appkik.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;

import com.obbetia.appkik.ui.ApplicationsAdapter;

public class AppCommander 
{
	private static final String TAG = "MyPhone - ";
	
	/**
     * Applications table
     */    
    public static final class Applications implements BaseColumns  
    {
    	/**
    	 * Values stored in the ACTION column; the queries below that scan many rows skip
    	 * ACTION_REMOVED, so removed applications remain in the table but are filtered out.
    	 */
    	public static final int ACTION_ADDED = 1;
    	public static final int ACTION_UPDATED = 2;
    	public static final int ACTION_REMOVED = 3;
    	
    	/**
    	 * Bit flags OR-ed together in the FLAGS column and tested in SQL with a bitwise AND, as
    	 * hasAppsToMoveOnSdcard does; 0x010 is 16, the fifth bit.
    	 */
    	public static final int FLAG_SYSTEM = 0x01;
    	public static final int FLAG_LOCKED = 0x02;
    	public static final int FLAG_LOCATION_AUTO = 0x04;
    	public static final int FLAG_LOCATION_INTERNAL_ONLY = 0x08;
    	public static final int FLAG_EXTERNAL_STORAGE = 0x010;
    	
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.obbetia.appkik/applications");
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://com.obbetia.appkik/applications/filter");
        public static final Uri CONTENT_URI_WITH_ICON = Uri.parse("content://com.obbetia.appkik/applications/with_icon"); 
	    /**
	     * Carries notify=false as a query parameter and has no id segment, so
	     * setApplicationFavorite pairs it with its own _ID where clause when the caller asks for
	     * no notification.
	     */
	    public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.obbetia.appkik/applications?notify=false");
        public static Uri getContentUri(long id) 
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
	    public static Uri getContentUri(long id, boolean a_NeedNotify) 
	    {
	        return Uri.parse("content://com.obbetia.appkik/applications/"+id+"?notify="+a_NeedNotify);
	    }
        
        public static final String WITH_ICON     = "/with_icon"; 
        public static final String WITH_FILTER   = "/filter"; 
        
        /**
         * The table name offered by this provider
         */
        public static final String DATABASE_TABLE = "applications";
        
        public static final Uri getContentUriWithLimit(int a_Limit) 
        {
        	return Uri.parse(CONTENT_URI+"?limit="+Integer.toString(a_Limit));
        }        
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "";

        public static final String ACTION           = "_action";                  // Number (1:Added, 2:Updated, 3:Removed)
        
        public static final String FAVORITE         = "_favorite";                // Number  
        public static final String APP_ID           = "_appId";                  // String (Application ID)
        public static final String PACKAGE_NAME     = "_packagename";             // String (Application Name) 
        public static final String COUNT            = "_launch_count";                   // Number
        public static final String VERSION          = "_version";                 // String (Version Name)
        public static final String CREATED          = "_created";                 // Number (timet_t)
        public static final String MODIFIED         = "_modified";                // Number (timet_t)
        public static final String TITLE            = "_title";                   // String (Application Title)
        public static final String VERSION_CODE     = "_version_code";            // Number
        public static final String SIZE             = "_size";                    // Number
        public static final String ICON             = "_icon";                    // Blob
        public static final String CELLX            = "_cellX";                   // Number
        public static final String CELLY            = "_cellY";                   // Number
        public static final String SCREEN           = "_screen";                  // Number
        public static final String CLASS_NAME       = "_classname";
        public static final String LAST_CALL        = "_last_call";
        public static final String FLAGS            = "_flags";
        /**
         * Version code of the last archived copy; the schema defaults it to -1, so the "> 0" tests
         * in hasOldBackup and updateOldBackup skip applications that were never archived.
         */
        public static final String BACKUP_VERSION_CODE = "_backup_version_code";

        /**
         * Database table creation sql statement
         */
        public static final String DATABASE_CREATE =
                "create table "+ DATABASE_TABLE + " ("+ _ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FAVORITE +" INTEGER,"
                + APP_ID +" TEXT,"
                + PACKAGE_NAME +" TEXT,"
                + CLASS_NAME +" TEXT,"
                + MODIFIED +" INTEGER,"
                + CREATED +" INTEGER,"
                + TITLE +" TEXT,"
                + VERSION +" TEXT,"
                + VERSION_CODE +" INTEGER,"
                + BACKUP_VERSION_CODE +" INTEGER DEFAULT -1,"
                + SIZE +" INTEGER,"
                + ACTION +" INTEGER,"
                + FLAGS +" INTEGER default 0,"
                + COUNT +" INTEGER default 0,"
                + LAST_CALL +" INTEGER default 0,"
                + CELLY +" INTEGER DEFAULT -1,"
                + CELLX +" INTEGER DEFAULT -1,"
                + SCREEN +" INTEGER DEFAULT -1,"
                + ICON +" BLOB);";
    };
    
    /**
     * Settings table
     */    
    public static final class Settings implements BaseColumns  
    {        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.obbetia.appkik/settings");
	    
        /**
	    * The table name offered by this provider
	    */
	    public static final String DATABASE_TABLE = "settings";
	    
	    /**
	    * The default sort order for this table
	    */
	    public static final String DEFAULT_SORT_ORDER = "";
	    
	    /**
	     * The event type is mapped onto the _id column, so a settings row's primary key is the
	     * type itself with no autoincrement; loadSettings, saveSettings and removeSettings address
	     * a row by appending the type to CONTENT_URI.
	     */
	    public static final String EVENT_TYPE   = "_id";
	    public static final String LAST_REFRESH = "_lastrefresh";
	    public static final String S_PARAM1     = "_sparam1";
	    public static final String S_PARAM2     = "_sparam2";
	    public static final String S_PARAM3     = "_sparam3";
	    public static final String S_PARAM4     = "_sparam4";
	    public static final String S_PARAM5     = "_sparam5";
	    public static final String S_PARAM6     = "_sparam6";
	    public static final String S_PARAM7     = "_sparam7";
	    public static final String S_PARAM8     = "_sparam8";
	    public static final String S_PARAM9     = "_sparam9";
	    public static final String S_PARAM10    = "_sparam10";
	    public static final String L_PARAM1     = "_lparam1";
	    public static final String L_PARAM2     = "_lparam2";
	    public static final String L_PARAM3     = "_lparam3";
	    public static final String L_PARAM4     = "_lparam4";

	    /**
	    * Database table creation sql statement
	    */
	    public static final String DATABASE_CREATE =
	            "create table "+ DATABASE_TABLE + " ("+ EVENT_TYPE+" INTEGER PRIMARY KEY, "
	            + S_PARAM1 +" TEXT, "
	            + S_PARAM2 +" TEXT, "
	            + S_PARAM3 +" TEXT, "
	            + S_PARAM4 +" TEXT, "
	            + S_PARAM5 +" TEXT, "
	            + S_PARAM6 +" TEXT, "
	            + S_PARAM7 +" TEXT, "
	            + S_PARAM8 +" TEXT, "
	            + S_PARAM9 +" TEXT, "
	            + S_PARAM10 +" TEXT, "
	            + L_PARAM1 +" INTEGER, "
	            + L_PARAM2 +" INTEGER, "
	            + L_PARAM3 +" INTEGER, "
	            + L_PARAM4 +" INTEGER, "
	            + LAST_REFRESH +" INTEGER);";
	};
	
	public static final class Backup implements BaseColumns  
    {        
        public static final String WITH_APP = "/with_app";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI     = Uri.parse("content://com.obbetia.appkik/backup");
        public static final Uri CONTENT_APP_URI = Uri.parse("content://com.obbetia.appkik/backup/with_app");
	    
	    /**
	    * The table name offered by this provider
	    */
	    public static final String DATABASE_TABLE = "backup";
	    
	    /**
	    * The default sort order for this table
	    */
	    public static final String DEFAULT_SORT_ORDER = "";
	    
	    public static final String APP_ID       = "_appId";         // String (Application ID)
	    /**
	     * Column name differs from Applications.PACKAGE_NAME; updateOldBackup fills it with the
	     * application's title through setArchived's a_AppName.
	     */
	    public static final String PACKAGE_NAME = "_package_name";  // String (Application Name)
	    public static final String CREATED      = "_created";       // Number (timet_t)
	    public static final String VERSION      = "_version";       // String (Version Name)
	    public static final String SIZE         = "_size";          // Number

	    /**
	    * Database table creation sql statement
	    */
	    public static final String DATABASE_CREATE =
	            "create table "+ DATABASE_TABLE + " ("+ _ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"
	            + APP_ID +" TEXT,"
	            + PACKAGE_NAME +" TEXT,"
	            + CREATED +" INTEGER,"
	            + VERSION +" TEXT,"
	            + SIZE +" INTEGER);";
	};
    
    /**
     * @param a_AppId: ApplicationProvider ID 
     * @return Application ID
     */
    public static String getApplicationId(Context a_Context, long a_AppId)
    {
    	// Queries the single row URI for the given table id and returns its APP_ID, or null when
    	// the resolver returns no cursor or the row is absent.
    	String l_RetValue = null;
    	
    	String[] l_SelectColumns = {Applications.APP_ID};
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.getContentUri(a_AppId), l_SelectColumns, null, null, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else 
    	{
	    	l_RetValue = l_Cursor.getString(0);
	    	l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    /**
     * @param a_AppId: ApplicationProvider ID 
     * @return Bitmap Icon
     */
    public static Bitmap getIconAndName(Context a_Context, long a_AppId, String[] a_Name)
    {
    	// a_Name works as an out parameter: when it is non-null and non-empty, element 0 receives
    	// the title. The icon blob is decoded into a Bitmap, and null is returned when no row is
    	// found.
    	Bitmap l_RetValue = null;
    	
    	String[] l_SelectColumns = {Applications.TITLE, Applications.ICON};
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.getContentUri(a_AppId), l_SelectColumns, null, null, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else 
    	{
    		// An OutOfMemoryError while decoding is swallowed and leaves the result null, but
    		// a_Name[0] may already hold the title.
    		try
    		{
    			if (a_Name != null && a_Name.length > 0)
    				a_Name[0] = l_Cursor.getString(0);
    			
    			byte[] l_Blob = l_Cursor.getBlob(1);
    			l_RetValue = BitmapFactory.decodeByteArray(l_Blob, 0, l_Blob.length);
    		}
    		catch (OutOfMemoryError l_Error)
    		{
    		}
	    	
    		l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    public static boolean hasOldBackup(Context a_Context)
    {   	
    	// True when at least one non-removed application was archived at a lower version than it
    	// has now, e.g. VERSION_CODE 12 with BACKUP_VERSION_CODE 10 matches, while 12 with -1 does
    	// not. Only whether a row exists is checked.
    	boolean l_RetValue = false;
    	
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, new String[]{}, 
    			Applications.ACTION + "!="+ Applications.ACTION_REMOVED + " AND " +
    			Applications.BACKUP_VERSION_CODE + "> 0 AND " +
    			Applications.VERSION_CODE + ">" + Applications.BACKUP_VERSION_CODE, 
    			null, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else
    	{
    		l_RetValue = true;
    		l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    /**
     * has application to move on sdcard
     */
    public static boolean hasAppsToMoveOnSdcard(Context a_Context) 
    {
    	// Looks for non-system applications that have FLAG_LOCATION_AUTO set and lack
    	// FLAG_EXTERNAL_STORAGE. For example, FLAGS 0x04 matches, 0x14 fails because 0x14 & 0x10
    	// is 16, and 0x05 fails because the system bit is set.
    	boolean l_RetValue = false;
    	
        final Uri contentUri = Applications.CONTENT_URI;
        Cursor l_Cursor = a_Context.getContentResolver().query(contentUri, ApplicationsAdapter.PROJECTION, 
        		Applications.ACTION + "!="+ Applications.ACTION_REMOVED + " AND " +
        		"(" + Applications.FLAGS + " & " + Applications.FLAG_SYSTEM + ") = 0 AND " +
        		"(" + Applications.FLAGS + " & " + Applications.FLAG_LOCATION_AUTO + ") > 0 AND " +
        		"(" + Applications.FLAGS + " & " + Applications.FLAG_EXTERNAL_STORAGE + ") = 0", 
        		null, null);
        if (null == l_Cursor)
        {
        }
        else
        {
        	// moveToFirst returns false on an empty cursor, so the result is simply whether any
        	// row matched.
        	l_RetValue = l_Cursor.moveToFirst();
        	l_Cursor.close();
        }
    	
        return l_RetValue;
    }
    
    /**
     * update old backup
     */
    public static void updateOldBackup(Context a_Context)
    {
    	// Uses the same selection as hasOldBackup. The projection order fixes the arguments handed
    	// to setArchived: _ID, APP_ID, TITLE, VERSION, VERSION_CODE at indices 0 to 4.
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, 
    			new String[]{Applications._ID, Applications.APP_ID, Applications.TITLE, Applications.VERSION, Applications.VERSION_CODE}, 
    			Applications.ACTION + "!="+ Applications.ACTION_REMOVED + " AND " +
    			Applications.BACKUP_VERSION_CODE + "> 0 AND " +
    			Applications.VERSION_CODE + ">" + Applications.BACKUP_VERSION_CODE, 
    			null, null);
    	if(null != l_Cursor)
        {
        	if (l_Cursor.moveToFirst())
        	{
	        	do
	        	{
	    			// setArchived copies VERSION_CODE into BACKUP_VERSION_CODE for this row, so
	    			// after the loop the row no longer meets the selection and hasOldBackup stops
	    			// reporting it.
	    			setArchived(a_Context, l_Cursor.getLong(0), l_Cursor.getString(1), l_Cursor.getString(2), 
	    					l_Cursor.getString(3), l_Cursor.getInt(4));
	        	}
	        	while (l_Cursor.moveToNext());
        	}
        	
        	l_Cursor.close();
		}
    }
    
    /**
     * Records one launch: it bumps the stored launch count and stamps LAST_CALL. A null or empty
     * application id returns before any query runs.
     */
    public static void newCall(Context a_Context, String a_AppId)
    {
    	int l_Count = -1;
    	long l_Id = 0L;
    	
    	if (a_AppId == null || a_AppId.length() == 0)
    		return;
    	
		Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, 
    			new String[]{Applications._ID, Applications.COUNT}, 
    			Applications.APP_ID + "=?", new String[]{a_AppId}, null);
		if (null != l_Cursor)
    	{
			if (l_Cursor.moveToFirst())
    		{
				// Only the first row with this APP_ID is counted. l_Id stays 0 when no row
				// matches, and 0 is treated below as not found.
				l_Id = l_Cursor.getInt(0);
				l_Count = l_Cursor.getInt(1);
    		}
			
			l_Cursor.close();
    	}
		
		if (l_Id != 0L)
    	{
    		ContentValues l_Values = new ContentValues(2);
    		l_Values.put(Applications.COUNT, l_Count+1);
    		// Time in milliseconds since the epoch, as System.currentTimeMillis returns it.
    		l_Values.put(Applications.LAST_CALL, System.currentTimeMillis());

    		a_Context.getContentResolver().update(Applications.getContentUri(l_Id), l_Values, null, null);
    	}
    }
    
    /**
     * Sets SIZE on every row whose APP_ID equals a_AppId, not just one.
     */
    public static void updateSize(Context a_Context, String a_AppId, long a_Size)
    {
		ContentValues l_Values = new ContentValues(2);
		l_Values.put(Applications.SIZE, a_Size);
		
		a_Context.getContentResolver().update(Applications.CONTENT_URI, l_Values, 
				Applications.APP_ID + "= ?", new String[]{a_AppId});
    }
    
    /**
     * Applies the caller's values unchanged to every row with the given APP_ID; which columns
     * change is up to the caller.
     */
    public static void update(Context a_Context, String a_AppId, ContentValues a_Values)
    {
		a_Context.getContentResolver().update(Applications.CONTENT_URI, a_Values, 
				Applications.APP_ID + "= ?", new String[]{a_AppId});
    }
    
    /**
     * @param a_AppId: Application ID 
     * @return id in table (raw id)
     */
    public static long getApplicationRawId(Context a_Context, String a_AppId)
    {
    	// Returns 0 when nothing matches, the same not-found value newCall relies on.
    	long l_RetValue = 0L;
    	
    	String[] l_SelectColumns = {Applications._ID};
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, l_SelectColumns, 
    			Applications.APP_ID + "= ?", new String[]{a_AppId}, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else 
    	{
    		l_RetValue = l_Cursor.getLong(0);
	    	l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    /**
     * @param a_AppId: Application ID 
     * @return name in table 
     */
    public static String getApplicationName(Context a_Context, String a_AppId)
    {
    	String l_RetValue = null;
    	
    	String[] l_SelectColumns = {Applications.TITLE};
    	
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, l_SelectColumns, 
    			Applications.APP_ID + "= ?", new String[]{a_AppId}, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else 
    	{
	    	l_RetValue = l_Cursor.getString(0);
	    	l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    /**
     * @param a_AppId: Application ID 
     * @return true or false 
     */
    public static boolean isApplicationExist(Context a_Context, String a_AppId)
    {
    	boolean l_RetValue = false;
    	
    	
    	// Unlike the scans above, this has no ACTION filter, so a row marked ACTION_REMOVED still
    	// counts as existing.
    	Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, new String[]{}, 
    			Applications.APP_ID + "= ?", new String[]{a_AppId}, null);
    	if (null == l_Cursor)
    	{
    	}
    	else if (l_Cursor.moveToFirst() == false) 
    	{
	    	l_Cursor.close();
    	}
    	else 
    	{
    		l_RetValue = true;
	    	l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    public static boolean isApplicationFavorite(Context a_Context, long a_AppId)
    {
    	boolean l_RetValue = false;
    	// Compares with exactly 1, the value setApplicationFavorite writes for a favorite.
    	final String whereClause = Applications._ID+"=? AND " + Applications.FAVORITE + "=1";
		final String[] whereValues = new String[]{Long.toString(a_AppId)};
		Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, null, 
				whereClause, whereValues, null);
		if (null != l_Cursor)
		{
			if(l_Cursor.moveToFirst())
			{
				l_RetValue = true;
			}
			
			l_Cursor.close();
		}
    	
    	return l_RetValue;
    }
    
    public static boolean isArchived(Context a_Context, String a_AppId, int a_VersionCode)
    {
    	// True when some row for this application has BACKUP_VERSION_CODE equal to a_VersionCode,
    	// the column setArchived fills. The version code is bound as a string argument.
    	boolean l_RetValue = false;
		Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, null, 
				Applications.APP_ID+"=? AND " + Applications.BACKUP_VERSION_CODE + "=?", 
				new String[]{a_AppId, Integer.toString(a_VersionCode)}, null);
		if (null != l_Cursor)
		{
			if(l_Cursor.moveToFirst())
			{
				l_RetValue = true;
			}
			
			l_Cursor.close();
		}
    	
    	return l_RetValue;
    }
    
    /**
     * set archived backup.
     * @param a_Context
     * @param a_Id: local id
     * @param a_AppId: application id
     * @param a_AppName: package name
     * @param a_AppVersionName: version name
     * @param a_AppVersionCode
     */
    public static void setArchived(Context a_Context, long a_Id, String a_AppId, String a_AppName, String a_AppVersionName, int a_AppVersionCode)
    {
    	// A null application id makes the whole call a no-op, so neither table is touched.
    	if (a_AppId != null)
		{
    		long l_Id = -1L;
    		
			// verify number of backup
			Cursor l_Cursor = a_Context.getContentResolver().query(Backup.CONTENT_URI, 
	    			new String[]{Backup._ID}, 
	    			Backup.APP_ID+"=?", new String[]{a_AppId},
	    			Backup.CREATED+" DESC");
			// Backups are ordered newest first. With three or more, the newest row's id is kept
			// and overwritten instead of inserting. Trace: two rows give a count of 2, which is
			// not above 2, so the call inserts a third; the next call sees 3 and updates the
			// newest row. For one application, this method stops adding rows at three.
			if (null != l_Cursor)
			{
				if (l_Cursor.getCount() > 2)
				{
					if (l_Cursor.moveToFirst())
					{
						l_Id = l_Cursor.getLong(0);
					}
				}
				
				l_Cursor.close();
			}
			
    		// Four values go in: APP_ID, CREATED, PACKAGE_NAME and VERSION. SIZE is not set here.
    		ContentValues l_Values = new ContentValues(4);
    		
			l_Values.put(Backup.APP_ID, a_AppId);
    		l_Values.put(Backup.CREATED, System.currentTimeMillis());
			l_Values.put(Backup.PACKAGE_NAME, a_AppName);
			l_Values.put(Backup.VERSION, a_AppVersionName);
    		
			if (l_Id == -1L)
			{
				a_Context.getContentResolver().insert(Backup.CONTENT_URI, l_Values);
			}
			else
			{
				a_Context.getContentResolver().update(ContentUris.withAppendedId(Backup.CONTENT_URI, l_Id), l_Values, null, null);
			}
			
			// The application row is stamped only for a positive local id; with 0 or less, only
			// the backup table changes.
			if (a_Id > 0L)
			{
				ContentValues l_Values2 = new ContentValues(1);
				l_Values2.put(Applications.BACKUP_VERSION_CODE, a_AppVersionCode);
				
				a_Context.getContentResolver().update(Applications.getContentUri(a_Id), l_Values2, null, null);
			}
		}
    }
    
    /**
     * set favorite
     */
    public static void setApplicationFavorite(Context a_Context, long a_AppId, boolean a_Favorite, boolean a_Notification)
    {
    	// -1 means no application and skips everything. The existence check first means a missing
    	// id causes no update at all.
    	if (a_AppId != -1L)
		{
			final String whereClause = Applications._ID+"=?";
			final String[] whereValues = new String[]{Long.toString(a_AppId)};
			
			boolean l_RecordExist = false;
			Cursor l_Cursor = a_Context.getContentResolver().query(Applications.CONTENT_URI, 
					new String[]{Applications._ID}, 
					whereClause, whereValues,
	    			null);
			if (null != l_Cursor)
			{
				if(l_Cursor.moveToFirst())
				{
					l_RecordExist = true;
				}
				
				l_Cursor.close();
			}
			
			if (l_RecordExist)
			{
	    		ContentValues l_Values = new ContentValues(2);
				    		
				if (a_Favorite)
    			{
					l_Values.put(Applications.FAVORITE, 1);
    			}
    			else
    			{
					// Un-favoriting also resets SCREEN, CELLX and CELLY to -1, the schema
					// defaults, which removes the item's stored placement.
					l_Values.put(Applications.FAVORITE, 0);
					l_Values.put(Applications.SCREEN, -1);
	    			l_Values.put(Applications.CELLX, -1);
	    			l_Values.put(Applications.CELLY, -1);
    			}
				
				// The notifying path targets the per-id URI. The silent path has no id in its URI,
				// so it needs whereClause to restrict the update to this row.
				if (a_Notification)
				{
					a_Context.getContentResolver().update(Applications.getContentUri(a_AppId), l_Values, null, null);
				}
				else
				{
					a_Context.getContentResolver().update(Applications.CONTENT_URI_NO_NOTIFICATION, l_Values, whereClause, whereValues);
				}
			}
		}
    }
    
    /**
     * Maps null to the empty string and returns other strings unchanged.
     */
    public static String notNull(String a_String)
    {
    	if (a_String == null)
    		return "";
    	else
    		return a_String;
    }
    
    public static void removeSettings(Context a_Context, long a_EventType)
    {
		// Deletes the settings row whose _id equals a_EventType.
		a_Context.getContentResolver().delete(ContentUris.withAppendedId(Settings.CONTENT_URI, a_EventType), null, null);
    }
    
    public static long[] loadSn(Context a_Context)
    {
    	long[] l_RetValue = null;
    	
    	// Collects the event type of every settings row. The array is sized from getCount, so no
    	// rows give an empty array, while a null cursor gives null.
    	Cursor l_Cursor = a_Context.getContentResolver().query(Settings.CONTENT_URI, new String[]{Settings.EVENT_TYPE}, null, null, null);
    	if (l_Cursor != null)
    	{
    		l_RetValue = new long[l_Cursor.getCount()];
    		
    		if(l_Cursor.moveToFirst())
        	{
    			int l_Index = 0;
        		do
        		{
        			l_RetValue[l_Index++] = l_Cursor.getLong(0);
        		}
        		while(l_Cursor.moveToNext());
        	}
    		
    		l_Cursor.close();
    	}
    	
    	return l_RetValue;
    }
    
    public static TSettings loadSettings(Context a_Context, long a_EventType)
    {
    	TSettings l_SettingsRecord = null;
    	
		// Cursor indices 0 to 14 below depend on this projection order; inserting a column here
		// shifts every getter. Returns null when no row has this type.
		Cursor l_Cursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(Settings.CONTENT_URI, a_EventType), 
    			new String[]{Settings.LAST_REFRESH,
				Settings.S_PARAM1, Settings.S_PARAM2, Settings.S_PARAM3, Settings.S_PARAM4,
				Settings.S_PARAM5, Settings.S_PARAM6, Settings.S_PARAM7, Settings.S_PARAM8,
				Settings.S_PARAM9, Settings.S_PARAM10, 
				Settings.L_PARAM1, Settings.L_PARAM2, Settings.L_PARAM3, Settings.L_PARAM4}, 
				null, null, null);
		if (null != l_Cursor)
		{
			if(l_Cursor.moveToFirst())
			{
				l_SettingsRecord = new TSettings(a_EventType);
				
				l_SettingsRecord.LastRefresh = l_Cursor.getLong(0);
				l_SettingsRecord.SParam1     = l_Cursor.getString(1);
				l_SettingsRecord.SParam2     = l_Cursor.getString(2);
				l_SettingsRecord.SParam3     = l_Cursor.getString(3);
				l_SettingsRecord.SParam4     = l_Cursor.getString(4);
				l_SettingsRecord.SParam5     = l_Cursor.getString(5);
				l_SettingsRecord.SParam6     = l_Cursor.getString(6);
				l_SettingsRecord.SParam7     = l_Cursor.getString(7);
				l_SettingsRecord.SParam8     = l_Cursor.getString(8);
				l_SettingsRecord.SParam9     = l_Cursor.getString(9);
				l_SettingsRecord.SParam10    = l_Cursor.getString(10);
				l_SettingsRecord.LParam1     = l_Cursor.getLong(11);
				l_SettingsRecord.LParam2     = l_Cursor.getLong(12);
				l_SettingsRecord.LParam3     = l_Cursor.getLong(13);
				l_SettingsRecord.LParam4     = l_Cursor.getLong(14);
			}
			
			l_Cursor.close();
		}
    	
    	return l_SettingsRecord;
    }
    
    public static void saveSettings(Context a_Context, TSettings a_Settings)
    {
		// Works as an upsert keyed by a_Settings.Type: an existing row is updated in place,
		// otherwise a new row is inserted.
		boolean l_RecordExist = false;
		Cursor l_Cursor = a_Context.getContentResolver().query(Settings.CONTENT_URI, 
				null, Settings.EVENT_TYPE+"=?", new String[]{Long.toString(a_Settings.Type)}, null);
		if (null != l_Cursor)
		{
			if(l_Cursor.moveToFirst())
			{
				l_RecordExist = true;
			}
			
			l_Cursor.close();
		}
		
		ContentValues l_Values = new ContentValues(5);
		// The key column is written only on insert; an update addresses the row through its id URI
		// and leaves the key unchanged.
		if (! l_RecordExist)
		{
			l_Values.put(Settings.EVENT_TYPE, a_Settings.Type);
		}
		l_Values.put(Settings.LAST_REFRESH, a_Settings.LastRefresh);
		l_Values.put(Settings.S_PARAM1,     a_Settings.SParam1);
		l_Values.put(Settings.S_PARAM2,     a_Settings.SParam2);
		l_Values.put(Settings.S_PARAM3,     a_Settings.SParam3);
		l_Values.put(Settings.S_PARAM4,     a_Settings.SParam4);
		l_Values.put(Settings.S_PARAM5,     a_Settings.SParam5);
		l_Values.put(Settings.S_PARAM6,     a_Settings.SParam6);
		l_Values.put(Settings.S_PARAM7,     a_Settings.SParam7);
		l_Values.put(Settings.S_PARAM8,     a_Settings.SParam8);
		l_Values.put(Settings.S_PARAM9,     a_Settings.SParam9);
		l_Values.put(Settings.S_PARAM10,    a_Settings.SParam10);
		l_Values.put(Settings.L_PARAM1,     a_Settings.LParam1);
		l_Values.put(Settings.L_PARAM2,     a_Settings.LParam2);
		l_Values.put(Settings.L_PARAM3,     a_Settings.LParam3);
		l_Values.put(Settings.L_PARAM4,     a_Settings.LParam4);

		if (l_RecordExist)
		{
			a_Context.getContentResolver().update(ContentUris.withAppendedId(Settings.CONTENT_URI, a_Settings.Type), l_Values, null, null);
		}
		else
		{
			a_Context.getContentResolver().insert(Settings.CONTENT_URI, l_Values);
		}
    }
    
}
