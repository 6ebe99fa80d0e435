/*
 * Exposes an SQLite database with three tables (applications, settings, backup) through content
 * URIs under one authority. The URI matcher maps each path to a code, and query, insert, update,
 * delete and getType each switch on that code to pick the table and any row filter. The helper is
 * built in onCreate, and the database itself is opened on each call. Writes end by notifying
 * observers through sendNotify, and query cursors watch the requested URI so they see those
 * notices.
 */
package com.obbetia.appkik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class AppCommanderProvider  extends ContentProvider {
  private static final String TAG = "MyPhoneProvider - ";

  private static final String DATABASE_NAME = "appdiune.db";
  private static final int DATABASE_VERSION = 16;

  // The URI matcher.
  private static final UriMatcher URL_MATCHER;
  
  private static final String AUTHORITIES = "com.obbetia.appkik";
  
  
  /**
   * Creating or upgrading the schema happens here; any change to DATABASE_VERSION runs onUpgrade,
   * which discards all stored rows.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The _backup_version_code, _cell and _screen columns default to -1, and the counters and
      // flags default to 0, so inserts may leave them out.
      db.execSQL("create table applications (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "_favorite INTEGER," +
          "_appId TEXT," +
          "_packagename TEXT," +
          "_classname TEXT," +
          "_modified INTEGER," +
          "_created INTEGER," +
          "_title TEXT," +
          "_version TEXT," +
          "_version_code INTEGER," +
          "_backup_version_code INTEGER DEFAULT -1," +
          "_size INTEGER," +
          "_action INTEGER," +
          "_flags INTEGER default 0," +
          "_launch_count INTEGER default 0," +
          "_last_call INTEGER default 0," +
          "_cellY INTEGER DEFAULT -1," +
          "_cellX INTEGER DEFAULT -1," +
          "_screen INTEGER DEFAULT -1," +
          "_icon BLOB);");
      
      db.execSQL("create table settings ("
          + "_id INTEGER PRIMARY KEY, "
          + "_sparam1 TEXT, "
          + "_sparam2 TEXT, "
          + "_sparam3 TEXT, "
          + "_sparam4 TEXT, "
          + "_sparam5 TEXT, "
          + "_sparam6 TEXT, "
          + "_sparam7 TEXT, "
          + "_sparam8 TEXT, "
          + "_sparam9 TEXT, "
          + "_sparam10 TEXT, "
          + "_lparam1 INTEGER, "
          + "_lparam2 INTEGER, "
          + "_lparam3 INTEGER, "
          + "_lparam4 INTEGER, "
          + "_lastrefresh INTEGER);");
      
      db.execSQL("create table backup (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      		+ "_appId TEXT," 
      		+ "_package_name TEXT," 
      		+ "_created INTEGER," 
      		+ "_version TEXT," 
      		+ "_size INTEGER);");

      // The lookup table holds search tokens, each tied through source to an applications _id, and
      // the filter query searches it.
      db.execSQL("CREATE TABLE applicationLookup (" + "token TEXT"
          + ",source INTEGER REFERENCES applications(_id));");
      db.execSQL("CREATE INDEX applicationLookupIndex" + " ON applicationLookup (token,source);");

      // Renaming a title first deletes that row's old tokens, then calls _TOKENIZE with the table
      // name, the row id, the new title and a space as separator so the tokens are rebuilt.
      db.execSQL("CREATE TRIGGER applicationLookup_update UPDATE OF " + "_title" + " ON applications"
          + " BEGIN DELETE FROM applicationLookup WHERE source = new._id;" + "SELECT _TOKENIZE('applicationLookup', new._id, new."
          + "_title" + ", ' ');" + "END");

      db.execSQL("CREATE TRIGGER applicationLookup_insert AFTER INSERT ON applications"
          + " BEGIN SELECT _TOKENIZE('applicationLookup', new._id, new." + "_title" + ", ' ');" + "END");

      // Deleting an application removes its tokens, so the lookup table never points at a missing
      // row.
      db.execSQL("CREATE TRIGGER application_cleanup DELETE ON applications BEGIN DELETE FROM applicationLookup WHERE source = old._id;END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // upgrading
      Log.w("APPDIUNE", TAG + "Upgrading database from version " + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      // The tables are dropped before the index and triggers; IF EXISTS keeps the later drops from
      // failing, since in SQLite dropping a table also removes its indexes and triggers.
      db.execSQL("DROP TABLE IF EXISTS applications");
      db.execSQL("DROP TABLE IF EXISTS settings");
      db.execSQL("DROP TABLE IF EXISTS backup");
      db.execSQL("DROP TABLE IF EXISTS applicationLookup");
      db.execSQL("DROP INDEX IF EXISTS applicationLookupIndex");
      db.execSQL("DROP TRIGGER IF EXISTS applicationLookup_update");
      db.execSQL("DROP TRIGGER IF EXISTS applicationLookup_insert");
      db.execSQL("DROP TRIGGER IF EXISTS application_cleanup");
      onCreate(db);
    }
  }

  /**
   * The match codes only need to be distinct; getType folds several of them into one MIME type.
   */
  private static final int APPLICATION = 17;
  private static final int APPLICATION_ID = 18;
  private static final int APPLICATION_FILTER = 19;
  private static final int SETTINGS = 36;
  private static final int SETTINGS_ID = 37;
  private static final int BACKUP = 38;
  private static final int BACKUP_ID = 39;
  private static final int BACKUP_APP = 40;
  
  static {
    URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    
    // Application
    URL_MATCHER.addURI(AUTHORITIES, "applications", APPLICATION);
    // "#" matches only a numeric segment, so "applications/5" maps to APPLICATION_ID while
    // "applications/filter/x" needs its own pattern.
    URL_MATCHER.addURI(AUTHORITIES, "applications/#", APPLICATION_ID);
    URL_MATCHER.addURI(AUTHORITIES, "applications/filter/*", APPLICATION_FILTER);

    // Application settings
    URL_MATCHER.addURI(AUTHORITIES, "settings", SETTINGS);
    URL_MATCHER.addURI(AUTHORITIES, "settings/#", SETTINGS_ID);
    
    // Backup 
    URL_MATCHER.addURI(AUTHORITIES, "backup", BACKUP);
    URL_MATCHER.addURI(AUTHORITIES, "backup/#", BACKUP_ID);
    // "with_app" is not numeric, so it is not caught by "backup/#" above.
    URL_MATCHER.addURI(AUTHORITIES, "backup/with_app", BACKUP_APP);

  }

  private SQLiteOpenHelper _openHelper;

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onCreate() {
    // Only the helper is built here; the database file is opened on the first get*Database call.
    _openHelper = new DatabaseHelper(getContext());
    return true;
  }

  public static final String PARAMETER_NOTIFY = "notify";

  public static final String PARAMETER_LIMIT = "limit";
  
  /**
   * An empty or absent limit parameter becomes null, which leaves the query without a LIMIT
   * clause.
   */
  private String getLimit(Uri uri) {
    String limit = uri.getQueryParameter(PARAMETER_LIMIT);
    return (limit == null || limit.length() <= 0) ? null : limit;
  }
  
  /**
   * Notification is on by default: with no parameter or "notify=true" observers are told, while
   * any other value, such as "false", suppresses it.
   */
  private void sendNotify(Uri uri) {
    String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
    if (notify == null || "true".equals(notify)) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
  }
  
  /**
   * Builds a subquery that keeps applications having a token that starts with the filter text's
   * hex collation key; the trailing "*" makes GLOB a prefix match, and the escaping quotes the
   * pattern as an SQL literal.
   */
  private String buildApplicationLookupWhereClause(String filterParam) {
    StringBuilder where = new StringBuilder("_id IN ");
    where.append("(SELECT source FROM applicationLookup WHERE token GLOB ");

    DatabaseUtils.appendEscapedSQLString(where, DatabaseUtils.getHexCollationKey(filterParam) + "*");

    where.append(')');
    return where.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    String prefix = "";

    switch (URL_MATCHER.match(url)) {
    // Application
    case APPLICATION: {
      qb.setTables("applications");
      break;
    }
    case APPLICATION_ID: {
      qb.setTables("applications");
      qb.appendWhere("_id=" + url.getLastPathSegment());
      break;
    }
    // Path segments are "applications", "filter" and the filter text, so the clause is added only
    // when that third segment is present; otherwise all applications are returned.
    case APPLICATION_FILTER: {
      qb.setTables("applications");
      if (url.getPathSegments().size() > 2) {
        qb.appendWhere(buildApplicationLookupWhereClause(url.getLastPathSegment()));
      }
      break;
    }
    // Settings
    case SETTINGS: {
      qb.setTables("settings");
      break;
    }
    case SETTINGS_ID: {
      qb.setTables("settings");
      qb.appendWhere("_id=" + url.getLastPathSegment());
      break;
    }
    // Backup
    case BACKUP: {
      qb.setTables("backup");
      break;
    }
    case BACKUP_ID: {
      qb.setTables("backup");
      qb.appendWhere("_id=" + url.getLastPathSegment());
      break;
    }
    case BACKUP_APP: {
      qb.setTables("applications JOIN backup ON(applications._appId = backup._appId)");
      // Both joined tables have an _id column, so the default sort must be qualified to avoid an
      // ambiguous column.
      prefix = "applications.";
      break;
    }
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    // A caller's sort order wins; with none, rows come out by _id, or by applications._id for the
    // join.
    String defaultSort = prefix + "_id";
    String orderBy;
    if (TextUtils.isEmpty(sort)) {
      orderBy = defaultSort;
    } else {
      orderBy = sort;
    }

    SQLiteDatabase db = _openHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, getLimit(url));

    if (c != null) {
      // Cursors watch the exact requested URI, so a notice sent by sendNotify to that URI or to
      // one of its parent paths reaches them.
      c.setNotificationUri(getContext().getContentResolver(), url);
    }

    return c;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType(Uri url) {
    int match = 0;

    switch (URL_MATCHER.match(url)) {
    // The filter and join URIs return rows from applications, so they report the applications
    // directory type.
    case APPLICATION_FILTER:
    case BACKUP_APP:
    case APPLICATION:
      match = APPLICATION;
      break;
    case APPLICATION_ID:
      match = APPLICATION_ID;
      break;
    case SETTINGS:
      match = SETTINGS;
      break;
    case SETTINGS_ID:
      match = SETTINGS_ID;
      break;
    case BACKUP:
      match = BACKUP;
      break;
    case BACKUP_ID:
      match = BACKUP_ID;
      break;
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }
    String type = null;
    switch (match) {
    case APPLICATION:
      type = "vnd.phonebooks.cursor.dir/vnd.myphone.application";
      break;
    case APPLICATION_ID:
      type = "vnd.phonebooks.cursor.item/vnd.myphone.application";
      break;
    case SETTINGS:
      type = "vnd.phonebooks.cursor.dir/vnd.myphone.settings";
      break;
    case SETTINGS_ID:
      type = "vnd.phonebooks.cursor.item/vnd.myphone.settings";
      break;
    case BACKUP:
      type = "vnd.phonebooks.cursor.dir/vnd.myphone.backup";
      break;
    case BACKUP_ID:
      type = "vnd.phonebooks.cursor.item/vnd.myphone.backup";
      break;
    }
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Uri insert(Uri url, ContentValues initialValues) {
    ContentValues values;
    if (initialValues != null) {
      // The caller's values are copied before the insert.
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    long rowID;
    Uri uri = null;
    SQLiteDatabase db = _openHelper.getWritableDatabase();

    // Validate the requested url
    switch (URL_MATCHER.match(url)) {
    case APPLICATION: {
      rowID = db.insert("applications", "applications", values);
      // A failed insert yields -1, so only a positive row id counts as success; otherwise uri
      // stays null and the method throws below.
      if (rowID > 0)
        uri = AppCommander.Applications.CONTENT_URI;
      break;
    }
    case SETTINGS: {
      rowID = db.insert("settings", "settings", values);
      if (rowID > 0)
        uri = AppCommander.Settings.CONTENT_URI;
      break;
    }
    case BACKUP: {
      rowID = db.insert("backup", "backup", values);
      if (rowID > 0)
        uri = AppCommander.Backup.CONTENT_URI;
      break;
    }
    default: {
      throw new IllegalArgumentException("Unknown URL " + url);
    }
    }

    if (rowID > 0 && uri != null) {
      // Observers of the table URI are notified, not the new row's URI, unless the caller's
      // "notify" parameter says otherwise.
      sendNotify(uri.buildUpon().encodedQuery(url.getEncodedQuery()).build());
      // The returned URI is the table URI plus the new id, for example ".../applications/42" when
      // the row id is 42.
      return Uri.withAppendedPath(uri, Long.toString(rowID));
    }

    throw new SQLException("Failed to insert row into " + url);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int delete(Uri url, String where, String[] whereArgs) {
    int count = 0;
    SQLiteDatabase db = _openHelper.getWritableDatabase();

    switch (URL_MATCHER.match(url)) {
    case APPLICATION: {
      count = db.delete("applications", where, whereArgs);
      break;
    }
    case APPLICATION_ID: {
      String segment = url.getLastPathSegment();
      // The caller's filter is ANDed with the id; for "backup/7" and where "_size>?" the clause
      // becomes "_id=7 AND (_size>?)", and whereArgs bind only the caller's part.
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.delete("applications", "_id=" + segment + userWhere, whereArgs);
      // After a single-row delete, the notification goes to the table URI, with the caller's
      // parameters.
      url = AppCommander.Applications.CONTENT_URI.buildUpon().encodedQuery(url.getEncodedQuery()).build();
      break;
    }
    case SETTINGS: {
      count = db.delete("settings", where, whereArgs);
      break;
    }
    case SETTINGS_ID: {
      String segment = url.getLastPathSegment();
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.delete("settings", "_id=" + segment + userWhere, whereArgs);
      url = AppCommander.Settings.CONTENT_URI.buildUpon().encodedQuery(url.getEncodedQuery()).build();
      break;
    }
    case BACKUP: {
      count = db.delete("backup", where, whereArgs);
      break;
    }
    case BACKUP_ID: {
      String segment = url.getLastPathSegment();
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.delete("backup", "_id=" + segment + userWhere, whereArgs);
      url = AppCommander.Backup.CONTENT_URI.buildUpon().encodedQuery(url.getEncodedQuery()).build();
      break;
    }
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    // Table-level deletes notify the request URI; id-level deletes notify the rebuilt table URI.
    sendNotify(url);

    return count;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
    int count = 0;

    SQLiteDatabase db = _openHelper.getWritableDatabase();

    // Unlike delete, update notifies the request URI itself, so an id-level update is sent to the
    // item URI.
    switch (URL_MATCHER.match(url)) {
    case APPLICATION: {
      count = db.update("applications", values, where, whereArgs);
      break;
    }
    case APPLICATION_ID: {
      String segment = url.getLastPathSegment();
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.update("applications", values, "_id=" + segment + userWhere, whereArgs);
      break;
    }
    case SETTINGS: {
      count = db.update("settings", values, where, whereArgs);
      break;
    }
    case SETTINGS_ID: {
      String segment = url.getLastPathSegment();
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.update("settings", values, "_id=" + segment + userWhere, whereArgs);
      break;
    }
    case BACKUP: {
      count = db.update("backup", values, where, whereArgs);
      break;
    }
    case BACKUP_ID: {
      String segment = url.getLastPathSegment();
      String userWhere = (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
      count = db.update("backup", values, "_id=" + segment + userWhere, whereArgs);
      break;
    }
    default:
      throw new IllegalArgumentException("Unknown URL " + url);
    }

    sendNotify(url);

    return count;
  }

}
