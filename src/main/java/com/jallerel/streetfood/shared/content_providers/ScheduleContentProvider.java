/*
 * Serves vendors, their timed openings and favorite markers to other components through an
 * abstract Android content provider backed by one SQLite file, "schedule.db". The static
 * initWithContentAuthority must run first, because it builds the public URIs and the UriMatcher
 * that getType, query, insert, update and delete switch on. onCreate opens a single writable
 * database that every method then shares. applyBatch runs a list of operations in one transaction
 * and then notifies the vendors URI. Adding or removing a favorite also bumps the matching vendor
 * row's rating and favorite flag, inside a transaction of its own.
 */
package com.jallerel.streetfood.shared.content_providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public abstract class ScheduleContentProvider extends ContentProvider {
	/**
	 * These public URIs stay null until initWithContentAuthority builds them from the authority it
	 * is given.
	 */
	static public Uri FAVORITES_URI;
	static public Uri VENDORS_CONTENT_URI;
	static public Uri ALL_OPENINGS_CONTENT_URI;
	static public Uri OPEN_VENDORS_CONTENT_URI;

	// The index (key) column name for use in where clauses.
	static public final String KEY_ID = BaseColumns._ID;
	
	/**
	 * insert stamps this with System.currentTimeMillis() on each new vendor and opening row.
	 */
	static public final String KEY_LAST_UPDATE_TIME = "last_update_time";

	/**
	 * Favorites rows, and the rating and favorite updates they trigger, find vendors by this text
	 * column rather than by _id.
	 */
	static public final String KEY_IDENTIFIER = "identifier";
	// The name column.
	static public final String KEY_NAME = "name";

	// Type: TEXT
	static public final String KEY_DESCRIPTION = "description";

	// The street thingy times.
	static public final String KEY_START = "start";
	/**
	 * query compares start and end against strftime('%s','now'), which is Unix seconds, so
	 * openings must store seconds for the open-now and upcoming filters to hold.
	 */
	static public final String KEY_END = "end";
	static public final String KEY_LATITUDE = "latitude";
	static public final String KEY_LONGITUDE = "longitude";
	static public final String KEY_DISTANCE = "distance";
	static public final String KEY_OPEN = "open";
	static public final String KEY_CLOSED = "closed";
	static public final String KEY_RATING = "rating";
	static public final String KEY_VENDOR = "vendor";
	static public final String KEY_DISPLAY = "display";
	static public final String KEY_SPECIAL = "special";
	static public final String KEY_URL = "url";
	static public final String KEY_TWITTER = "twitter";
	static public final String KEY_PHONE = "phone";
	static public final String KEY_EMAIL = "email";
	static public final String KEY_FAVORITE = "favorite";

	/**
	 * query tests the sort argument with equals against this exact string to pick its nulls-last
	 * distance ordering.
	 */
	static public final String SORT_RATING = KEY_RATING + " desc";
	static public final String SORT_DISTANCE = KEY_DISTANCE + " asc";
	static public final String SORT_ALPHABETICAL = KEY_NAME + " asc";

	static private final String OPENINGS_TABLE = "openings";

	static private final String VENDORS_TABLE = "vendors";

	static private final String FAVORITES_TABLE = "favorites";
	
	/**
	 * One handle shared by every operation; it is set to null when onCreate fails to open the
	 * file.
	 */
	private SQLiteDatabase database;

	/**
	 * Builds the schema on first open, and on a version change rebuilds vendors and openings while
	 * favorites is left in place.
	 */
	static private class ScheduleDatabaseHelper extends SQLiteOpenHelper {

		public ScheduleDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// SQL Statement to create a new database.
		private static final String DATABASE_CREATE_VENDORS_TABLE = "create table "
				+ VENDORS_TABLE
				+ " ("
				+ KEY_ID
				+ " INTEGER PRIMARY KEY ASC"
				+ ", "
				+ KEY_IDENTIFIER
				+ " TEXT NOT NULL"
				+ ", "
				+ KEY_NAME
				+ " TEXT NOT NULL"
				+ ", "
				+ KEY_DESCRIPTION
				+ " TEXT NOT NULL"
				+ ", "
				+ KEY_START
				+ " LONG"
				+ ", "
				+ KEY_END
				+ " LONG"
				+ ", "
				+ KEY_LATITUDE
				+ " FLOAT"
				+ ", "
				+ KEY_LONGITUDE
				+ " FLOAT"
				+ ", "
				+ KEY_DISTANCE
				+ " FLOAT"
				+ ", "
				+ KEY_OPEN
				+ " INT NOT NULL"
				+ ", "
				+ KEY_CLOSED
				+ " INT NOT NULL"
				+ ", "
				+ KEY_RATING
				+ " INT NOT NULL"
				+ ", "
				+ KEY_FAVORITE
				+ " INT NOT NULL"
				+ ", "
				+ KEY_URL
				+ " TEXT"
				+ ", "
				+ KEY_PHONE
				+ " TEXT"
				+ ", "
				+ KEY_EMAIL
				+ " TEXT"
				+ ", "
				+ KEY_LAST_UPDATE_TIME
				+ " LONG NOT NULL"
				+ ", "
				+ KEY_TWITTER
				+ " TEXT"
				+ ");";

		/**
		 * The vendor column holds a vendors _id, the same number that the vendors/<id>/openings
		 * URIs carry in their second segment.
		 */
		private static final String DATABASE_CREATE_OPENINGS_TABLE = "create table "
				+ OPENINGS_TABLE
				+ "("
				+ KEY_ID
				+ " INTEGER PRIMARY KEY ASC"
				+ ", "
				+ KEY_VENDOR
				+ " INTEGER NOT NULL"
				+ ", "
				+ KEY_START
				+ " LONG NOT NULL"
				+ ", "
				+ KEY_END
				+ " LONG NOT NULL"
				+ ", "
				+ KEY_LATITUDE
				+ " FLOAT NOT NULL"
				+ ", "
				+ KEY_LONGITUDE
				+ " FLOAT NOT NULL"
				+ ", "
				+ KEY_DISPLAY
				+ " TEXT NOT NULL"
				+ ", "
				+ KEY_SPECIAL
				+ " TEXT"
				+ ", "
				+ KEY_LAST_UPDATE_TIME
				+ " LONG NOT NULL"
				+ ", "
				+ "FOREIGN KEY("
				+ KEY_VENDOR
				+ ") REFERENCES "
				+ VENDORS_TABLE
				+ "(" + KEY_ID + ") ON DELETE RESTRICT" + ");";

		/**
		 * "if not exists" lets onUpgrade create this table and then call onCreate, which creates
		 * it again, without an error, and leaves existing favorites untouched.
		 */
		private static final String DATABASE_CREATE_FAVORITES_TABLE = "create table if not exists "
			+ FAVORITES_TABLE
			+ "("
			+ KEY_VENDOR
			+ " STRING PRIMARY KEY ASC"
			+ ");";

		// indexes to speed up lookups later
		private static final String DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER ON "
			+ VENDORS_TABLE
			+ "("
			+ KEY_IDENTIFIER 
			+ ");";	
		
		private static final String DATABASE_CREATE_VENDORS_INDEX_NAME = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_NAME ON "
			+ VENDORS_TABLE
			+ "("
			+ KEY_NAME
			+ ");";	

		private static final String DATABASE_CREATE_VENDORS_INDEX_DISTANCE = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_DISTANCE ON "
			+ VENDORS_TABLE
			+ "("
			+ KEY_DISTANCE
			+ ");";	
		
		private static final String DATABASE_CREATE_VENDORS_INDEX_RATING = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_RATING ON "
			+ VENDORS_TABLE
			+ "("
			+ KEY_RATING
			+ ");";	
		
		private static final String DATABASE_CREATE_VENDORS_INDEX_FAVORITE = "CREATE INDEX DATABASE_CREATE_VENDORS_INDEX_FAVORITE ON "
			+ VENDORS_TABLE
			+ "("
			+ KEY_FAVORITE
			+ ");";	

		private static final String DATABASE_CREATE_OPENINGS_INDEX_VENDOR = "CREATE INDEX DATABASE_CREATE_OPENINGS_INDEX_VENDOR ON "
			+ OPENINGS_TABLE
			+ "("
			+ KEY_VENDOR 
			+ ");";	
		
		private static final String DATABASE_CREATE_OPENINGS_INDEX_START = "CREATE INDEX DATABASE_CREATE_OPENINGS_INDEX_START ON "
			+ OPENINGS_TABLE
			+ "("
			+ KEY_START
			+ ");";	
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each index is created after the table it covers, so these statements must keep this
			// order.
			db.execSQL(DATABASE_CREATE_VENDORS_TABLE);
			db.execSQL(DATABASE_CREATE_OPENINGS_TABLE);	
			db.execSQL(DATABASE_CREATE_VENDORS_INDEX_IDENTIFIER );	
			db.execSQL(DATABASE_CREATE_VENDORS_INDEX_NAME);	
			db.execSQL(DATABASE_CREATE_VENDORS_INDEX_DISTANCE);	
			db.execSQL(DATABASE_CREATE_VENDORS_INDEX_RATING);	
			db.execSQL(DATABASE_CREATE_VENDORS_INDEX_FAVORITE);		
			db.execSQL(DATABASE_CREATE_OPENINGS_INDEX_VENDOR);	
			db.execSQL(DATABASE_CREATE_OPENINGS_INDEX_START);	
			db.execSQL(DATABASE_CREATE_FAVORITES_TABLE);
		}

		// Called when the database needs to be upgraded.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Dropping a table also drops its indexes, so the CREATE INDEX statements that
			// onCreate runs next do not collide with old ones.
			db.execSQL("DROP TABLE IF EXISTS " + OPENINGS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + VENDORS_TABLE);	
			db.execSQL(DATABASE_CREATE_FAVORITES_TABLE);
			onCreate(db);
		}

	}

	// context / environment specific constants
	static public String CONTENT_AUTHORITY;
	private static final String CONTENT_SCHEME = "content://";

	static public void initWithContentAuthority(String authority) {
		CONTENT_AUTHORITY = authority;
		FAVORITES_URI = Uri.parse(CONTENT_SCHEME
				+ CONTENT_AUTHORITY + "/" + FAVORITES_TABLE);
		
		VENDORS_CONTENT_URI = Uri.parse(CONTENT_SCHEME
				+ CONTENT_AUTHORITY + "/" + VENDORS_TABLE);
		
		ALL_OPENINGS_CONTENT_URI = Uri.parse(CONTENT_SCHEME
				+ CONTENT_AUTHORITY + "/" + OPENINGS_TABLE);
		
		OPEN_VENDORS_CONTENT_URI = Uri.parse(CONTENT_SCHEME
				+ CONTENT_AUTHORITY + "/open");
		
		// Each call replaces the matcher, so only the patterns for the latest authority are
		// recognised.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE, VENDORS);
		uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*", VENDOR);
		uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*/" + OPENINGS_TABLE, OPENINGS);
		uriMatcher.addURI(CONTENT_AUTHORITY, VENDORS_TABLE + "/*/" + OPENINGS_TABLE + "/*", OPENING);
		uriMatcher.addURI(CONTENT_AUTHORITY, OPENINGS_TABLE, ALL_OPENINGS);
		uriMatcher.addURI(CONTENT_AUTHORITY, "open", OPEN);
		uriMatcher.addURI(CONTENT_AUTHORITY, FAVORITES_TABLE, FAVORITES);
		uriMatcher.addURI(CONTENT_AUTHORITY, FAVORITES_TABLE + "/*", FAVORITE);
	}

	static private final String SORT_DIR_ASC = " asc";
	static private final String SORT_DIR_DESC = " desc";
	
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade, which deletes all vendor and
	 * opening data.
	 */
	static private final int DATABASE_VERSION = 31;
	static private final String DATABASE_NAME = "schedule.db";

	static private UriMatcher uriMatcher;
	static private final int VENDORS = 1;
	static private final int VENDOR = 2;
	static private final int OPENINGS = 3;
	static private final int OPENING = 4;
	static private final int ALL_OPENINGS = 5;
	static private final int OPEN = 6;
	static private final int FAVORITES = 7;
	static private final int FAVORITE = 8;
	static private final String TAG = "ScheduleContentProvider";

	@Override
	public boolean onCreate() {
		// Returns false when the database cannot be opened; the cause is logged only at debug
		// level.
		Context context = getContext();
		ScheduleDatabaseHelper dbHelper = new ScheduleDatabaseHelper(context,
				DATABASE_NAME, null, DATABASE_VERSION);
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			database = null;
			Log.d(TAG, "Failed to open database: " + ex.getLocalizedMessage());
		}
		return database != null;
	}

	@Override
	public String getType(Uri uri) {
		String contentType;

		// OPEN returns rows from the openings table, so it reports the same directory type as the
		// other opening lists.
		switch (uriMatcher.match(uri)) {

		case VENDORS:
			contentType = "vnd.android.cursor.dir/vnd.streetfoodapp.vendor";
			break;
		case VENDOR:
			contentType = "vnd.android.cursor.item/vnd.streetfoodapp.vendor";
			break;
		case OPENINGS:
		case ALL_OPENINGS:
		case OPEN:
			contentType = "vnd.android.cursor.dir/vnd.streetfoodapp.opening";
			break;
		case OPENING:
			contentType = "vnd.android.cursor.item/vnd.streetfoodapp.opening";
			break;
		case FAVORITES:
			contentType = "vnd.android.cursor.dir/vnd.streetfoodapp.favorite";
			break;
		case FAVORITE:
			contentType = "vnd.android.cursor.item/vnd.streetfoodapp.favorite";
			break;			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
	        ArrayList<ContentProviderOperation> operations)
	                throws OperationApplicationException {
		
	    // The insert, update and delete calls made by super.applyBatch all run on this same
	    // database. They therefore join this transaction and commit or roll back together.
	    database.beginTransaction();
	    ContentProviderResult[] result;
	    try {
	        result = super.applyBatch(operations);
	        database.setTransactionSuccessful();

	    } catch (OperationApplicationException e) {
	    	throw e;
	        
	    } finally {
	    	// If the transaction was not marked successful, it rolls back here, including when a
	    	// nested favorites transaction failed without being marked.
	    	database.endTransaction();
	    }
	    // The notification goes out only after a commit, because an exception leaves the method
	    // before this point.
	    getContext().getContentResolver().notifyChange(
                ScheduleContentProvider.VENDORS_CONTENT_URI, null);
	    return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {		

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String orderBy = null;

		// With no sort, vendors are ordered by name. With SORT_DISTANCE, rows with a null distance
		// come last and ties fall back to name: distances 2.0, null, 0.5 give 0.5, 2.0, null.
		switch (uriMatcher.match(uri)) {
		case VENDORS:
			queryBuilder.setTables(VENDORS_TABLE);
			if (TextUtils.isEmpty(sort)) {
				// If no sort order is specified sort by name
				orderBy = KEY_NAME + " ASC";
			} else if (sort.equals(SORT_DISTANCE)) {
				// vendors without a distance go last
				orderBy = "case when " + KEY_DISTANCE
						+ " is null then 1 else 0 end, " + KEY_DISTANCE
						+ ", " + KEY_NAME;
			} else {
				// Any other sort string is passed through unchanged as the ORDER BY clause.
				orderBy = sort;
			}
			break;
		case VENDOR:
			// If this is a row query, limit the result set to the passed in
			// row.
			queryBuilder.setTables(VENDORS_TABLE);
			queryBuilder.appendWhere(KEY_ID + "=");
			// appendWhereEscapeString quotes the segment as an SQL string literal, so vendors/7
			// becomes _id='7'.
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		case OPENINGS:
			queryBuilder.setTables(OPENINGS_TABLE);
			// Lists one vendor's openings that have not yet ended, earliest start first.
			orderBy = KEY_START + " ASC";
			queryBuilder.appendWhere(KEY_VENDOR + "=");
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			// end date after now
			queryBuilder.appendWhere(" AND " + KEY_END + ">=strftime('%s','now')");			
			break;
		case OPENING:
			queryBuilder.setTables(OPENINGS_TABLE);
			queryBuilder.appendWhere(KEY_ID + "=");
			// Only the opening id at index 3 is used; the vendor segment in the URI is not
			// checked.
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
			break;
		case OPEN:
			queryBuilder.setTables(OPENINGS_TABLE);
	        // Keeps openings in progress right now, start <= now <= end in seconds. setDistinct
	        // merges identical rows, which matters when the projection is narrowed to a few
	        // columns.
	        queryBuilder.appendWhere(KEY_START + "<=strftime('%s','now')" + " and " + KEY_END + ">=strftime('%s','now')");
	        queryBuilder.setDistinct(true);
			break;
		case FAVORITES:
			queryBuilder.setTables(FAVORITES_TABLE);
			break;
		case FAVORITE:
			queryBuilder.setTables(FAVORITES_TABLE);
			queryBuilder.appendWhere(KEY_VENDOR + "=");
			// favorites.vendor holds the vendor identifier string, not its _id.
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// SQLiteQueryBuilder ANDs the caller's selection with any WHERE text appended above; no
		// grouping is applied.
		Cursor cursor = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, orderBy);
		// The cursor watches the exact URI it was queried with.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		// Insert the new row. The call to database.insert will return the row
		// number if it is successful.
		long rowID;
		// Vendor and opening inserts write last_update_time into the caller's ContentValues object
		// itself. A failed insert returns -1 and falls through to the SQLException at the end.
		switch (uriMatcher.match(_uri)) {
		case VENDORS:

			_initialValues.put(KEY_LAST_UPDATE_TIME, System
					.currentTimeMillis());

			// need to specify either of the other columns being inserted in
			// case _initialValues is empty
			rowID = database.insert(VENDORS_TABLE, "nullhack", _initialValues);

			// Return a URI to the newly inserted row on success.
			if (rowID > 0) {
				Uri uri = ContentUris.withAppendedId(VENDORS_CONTENT_URI,
						rowID);
				return uri;
			}
			break;
			
		case ALL_OPENINGS:

			_initialValues.put(KEY_LAST_UPDATE_TIME, System
					.currentTimeMillis());

			// need to specify either of the other columns being inserted in
			// case _initialValues is empty
			rowID = database.insert(OPENINGS_TABLE, "nullhack", _initialValues);

			// wasteful but for simplicity lets reuse code that can take vendor ID
			if (rowID > 0) {
				// The values must include the vendor column, because the Integer result is unboxed
				// here.
				int vendorID = _initialValues.getAsInteger(KEY_VENDOR);
				Uri openingByVendorUri = ContentUris.withAppendedId(
						VENDORS_CONTENT_URI, vendorID);
				openingByVendorUri = Uri.withAppendedPath(openingByVendorUri,
						OPENINGS_TABLE);
				// Vendor 7 and new row 12 give vendors/7/openings/12, a URI that the OPENING
				// pattern matches.
				openingByVendorUri = ContentUris.withAppendedId(
						openingByVendorUri, rowID);
				return openingByVendorUri;
			}
			break;
			
		case FAVORITES:

			/*
			 * To add favorites, we keep track of each vendor we favorite, we
			 * throw that into the favorites table. We then update the vendor's
			 * favorite column to be true and its rating column to be +1. To
			 * undo a favorites, we delete our vendor from favorites, and at the
			 * same time set the vendor's favorite column to be false, and its
			 * rating column to be -1.
			 * 
			 * In both scenarios, we wrap everything inside a single
			 * transaction.
			 */

			database.beginTransaction();
			try {
				String vendorID = _initialValues.getAsString(KEY_VENDOR);
				// The favorites vendor column is the primary key, so adding the same identifier
				// twice makes insert return -1. The rating is then not raised a second time.
				rowID = database.insert(FAVORITES_TABLE, "nullhack",
						_initialValues);
				if (rowID > 0) database.execSQL("update " + VENDORS_TABLE + " set "
						+ KEY_RATING + "=" + KEY_RATING + "+1, " + KEY_FAVORITE
						+ "=1 where " + KEY_IDENTIFIER + "=?;",
						new Object[] { vendorID });
				// The transaction is marked successful even when rowID is -1. A duplicate
				// therefore commits nothing and still reaches the SQLException below.
				database.setTransactionSuccessful();
				if (rowID > 0) {
					Uri uri = Uri.withAppendedPath(
							FAVORITES_URI, vendorID);
					return uri;
				}

			} catch (Exception ex) {
				// Exceptions here are logged and swallowed. The transaction is left unmarked, so
				// it rolls back, and the method ends with the SQLException below.
				Log.e(TAG, "Failed to add favorite: " + ex.getMessage());
				// bury exception
			}

			finally {
				// Inside applyBatch this ends only the nested transaction; the outer batch decides
				// the final commit.
				database.endTransaction();
			}
			break;
		
		default:
			throw new IllegalArgumentException("Unsupported URI: " + _uri);
		}
		// If, for some reason, we didn't get a new row ID returned we throw an
		// exception.
		throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case VENDORS:
			// Updates all vendor rows matching the caller's selection. This method sends no change
			// notification itself.
			count = database.update(VENDORS_TABLE, values, selection,
					selectionArgs);
			break;
		case VENDOR:
			String vendorID = uri.getPathSegments().get(1);
			// The escaped id is ANDed with the caller's selection in parentheses. For example,
			// vendors/7 with "rating>2" becomes _id='7' AND (rating>2).
			count = database.update(VENDORS_TABLE, values, KEY_ID
					+ "=" + DatabaseUtils.sqlEscapeString(vendorID)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case VENDORS:
			// A null selection removes every vendor row.
			count = database.delete(VENDORS_TABLE, selection, selectionArgs);
			break;
		case ALL_OPENINGS:
			// The selection arguments are ignored here; every opening is deleted.
			count = database.delete(OPENINGS_TABLE, null, null);
			break;
		case FAVORITE:
			database.beginTransaction();
			try {
				String vendorID = uri.getPathSegments().get(1);
				// The rating is lowered only when a favorites row was actually removed. Deleting a
				// favorite that is not present leaves the vendor unchanged.
				count = database.delete(FAVORITES_TABLE,
						KEY_VENDOR + "=?", new String[] { vendorID });
				if (count > 0) database.execSQL("update " + VENDORS_TABLE + " set "
						+ KEY_RATING + "=" + KEY_RATING + "-1, " + KEY_FAVORITE
						+ "=0 where " + KEY_IDENTIFIER + "=?;",
						new Object[] { vendorID });
				database.setTransactionSuccessful();
			} catch (Exception ex) {
				// The error is logged and not rethrown, so the caller only sees the returned
				// count.
				Log.e(TAG, "Failed to delete favorite: " + ex.getMessage());
				// bury exception
			} finally {
				database.endTransaction();
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// For FAVORITE, the count covers favorites rows removed, not the vendor rows that were
		// updated.
		return count;
	}
}
