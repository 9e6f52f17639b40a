/*
 * A content provider over one SQLite file holding a categories table and a products table. A
 * static UriMatcher maps five URI shapes to codes, and each operation switches on the code to pick
 * the table, add a row-id filter for item URIs and, for uniq_products queries, group by guid.
 * Queries run through SQLiteQueryBuilder with a projection map and DISTINCT, and set a
 * notification URI; delete, insert and update notify the resolver, so cursors watching those URIs
 * reload. Insert only takes the two collection URIs and fills missing text columns with "-". Any
 * change of database version drops both tables and recreates them empty.
 */
package fr.bravero.android.universal.welcomesound.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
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

import fr.bravero.android.universal.welcomesound.provider.WelcomeSound.Categories;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound.Products;
import fr.bravero.android.universal.welcomesound.util.Logger;

import java.util.HashMap;

public class WelcomeSoundProvider extends ContentProvider {
	private static final String TAG = "WelcomeSoundProvider";
	private static final String DATABASE_NAME = "welcome_sound.db";
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade on existing files, which wipes
	 * all rows.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String CATEGORIES_TABLE_NAME = "categories";
	private static final String PRODUCTS_TABLE_NAME = "products";
	/**
	 * Built in the static block; each maps an allowed column name to itself.
	 */
	private static HashMap<String, String> sCategoriesProjectionMap;
	private static HashMap<String, String> sProductsProjectionMap;

	/**
	 * Codes the UriMatcher returns; the "_ID" codes stand for a URI ending in a numeric row id.
	 */
	private static final int CATEGORY = 1;
	private static final int CATEGORY_ID = 2;
	private static final int PRODUCT = 3;
	private static final int PRODUCT_UNIQ = 4;
	private static final int PRODUCT_ID = 5;

	private static final UriMatcher sUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.i(TAG, "Create tables");
			// _ID is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and insert
			// returns it.
			db.execSQL("CREATE TABLE " + CATEGORIES_TABLE_NAME + " ("
					+ Categories._ID + " INTEGER PRIMARY KEY,"
					+ Categories.UPDATE_DATE + " DATETIME NOT NULL default '0000-00-00 00:00:00', "
					+ Categories.NAME + " TEXT, "
					+ Categories.POSITION + " INTEGER NOT NULL default 0"
					+ ");");
			db.execSQL("CREATE TABLE " + PRODUCTS_TABLE_NAME + " ("
					+ Products._ID + " INTEGER PRIMARY KEY,"
					+ Products.CATEGORY_ID + " INTEGER, "
					+ Products.UPDATE_DATE + " DATETIME NOT NULL default '0000-00-00 00:00:00', "
					+ Products.AUTHOR + " TEXT,"
					+ Products.DESCRIPTION + " TEXT,"
					+ Products.GUID + " TEXT,"
					+ Products.IMG + " TEXT,"
					+ Products.PREUSE + " TEXT,"
					+ Products.TITLE + " TEXT,"
					+ Products.TYPE + " TEXT,"
					+ Products.TOP + " INTEGER,"
					+ Products.TOP_ORDER + " INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.i(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PRODUCTS_TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;

		String tableName;
		// The table is taken from the URI. A single-row URI's id is always applied, then falls
		// through to its table; a caller's where clause can only narrow it further.
		switch (sUriMatcher.match(uri)) {

		// Example: deleting .../products/5 with where "top=1" gives "(top=1) AND (_id=?)" with "5"
		// appended to the arguments; with a null where only "_id=?" remains.
		case CATEGORY_ID:
			where = DatabaseUtils.concatenateWhere(where, Categories._ID + "=?");
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getPathSegments().get(1) });
		case CATEGORY:
			tableName = CATEGORIES_TABLE_NAME;
			break;
		case PRODUCT_ID:
			where = DatabaseUtils.concatenateWhere(where, Products._ID + "=?");
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getPathSegments().get(1) });
		case PRODUCT:
		case PRODUCT_UNIQ:
			tableName = PRODUCTS_TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// For a collection URI with a null where, every row of the table is deleted.
		count = db.delete(tableName, where, whereArgs);

		// Notifies the URI as given, so observers of that exact URI or of its parents are told.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String returnedType;

		// uniq_products shares the product list type, since both read the same table.
		switch (sUriMatcher.match(uri)) {

		case CATEGORY:
			returnedType = Categories.CONTENT_TYPE;
			break;
		case CATEGORY_ID:
			returnedType = Categories.CONTENT_ITEM_TYPE;
			break;			
		case PRODUCT:
		case PRODUCT_UNIQ:
			returnedType = Products.CONTENT_TYPE;
			break;
		case PRODUCT_ID:
			returnedType = Products.CONTENT_ITEM_TYPE;
			break;	
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnedType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		long rowId;

		// Put into any listed column the caller left out, so those columns are never NULL after
		// insert.
		String colDefaultValue = "-";
		String [] nullStringColumns;
		String tableName;
		Uri contentUri;
		// Only the two collection URIs can take an insert; item and uniq_products URIs fall to the
		// exception.
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			nullStringColumns = new String [] { Categories.NAME };
			tableName = CATEGORIES_TABLE_NAME;
			contentUri = Categories.CONTENT_URI;
			break;
		case PRODUCT:
			// CATEGORY_ID, TOP_ORDER and UPDATE_DATE are not listed; the first two stay NULL when
			// absent and UPDATE_DATE takes its table default.
			nullStringColumns = new String [] { Products.AUTHOR, Products.DESCRIPTION, Products.GUID, Products.IMG, Products.PREUSE, Products.TITLE, Products.TOP, Products.TYPE };
			tableName = PRODUCTS_TABLE_NAME;
			contentUri = Products.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (initialValues != null) {
			// The caller's values are copied, so the defaults added below do not change them.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		for (String col : nullStringColumns) {
			if (!values.containsKey(col)) {
				values.put(col, colDefaultValue);
				Logger.i(TAG, col + " default Value");
			}
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// SQLiteDatabase.insert returns -1 on failure, which ends in the SQLException below.
		rowId = db.insert(tableName, null, values);
		if (rowId > -1) {

			Uri productUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(productUri, null);
			return productUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultOrderBy = null;

		String groupBy = null;

		int uriType = sUriMatcher.match(uri);

		switch (uriType) {

		case CATEGORY:
			qb.setTables(CATEGORIES_TABLE_NAME);
			qb.setProjectionMap(sCategoriesProjectionMap);
			defaultOrderBy = Categories.DEFAULT_SORT_ORDER;
			break;
		case CATEGORY_ID:
			qb.setTables(CATEGORIES_TABLE_NAME);
			qb.setProjectionMap(sCategoriesProjectionMap);
			// The "#" pattern only matches digits, so segment 1 of "categories/42" is "42" and
			// goes into the where as is.
			qb.appendWhere(Categories._ID + "=" + uri.getPathSegments().get(1));
			defaultOrderBy = Categories.DEFAULT_SORT_ORDER;
			break;
		case PRODUCT_UNIQ:
			// one row per guid, then falls through to the plain products query
			groupBy = Products.GUID;
		case PRODUCT:
			qb.setTables(PRODUCTS_TABLE_NAME);
			qb.setProjectionMap(sProductsProjectionMap);
			defaultOrderBy = Products.DEFAULT_SORT_ORDER;
			break;
		case PRODUCT_ID:
			qb.setTables(PRODUCTS_TABLE_NAME);
			qb.setProjectionMap(sProductsProjectionMap);
			qb.appendWhere(Products._ID + "=" + uri.getPathSegments().get(1));
			defaultOrderBy = Products.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri + " (" + uriType + ")");
		}

		// If no sort order is specified use the default
		String orderBy;
		// An empty or null sort order falls back to the table default; SearchActivity and
		// TopsActivity pass their own.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrderBy;
		} else {
			orderBy = sortOrder;
		}
		
		// Applies to every URI, so identical result rows collapse into one.
		qb.setDistinct(true);


		// Rebuilt here if query is reached before onCreate has set the helper.
		if(mOpenHelper == null)
			mOpenHelper = new DatabaseHelper(this.getContext());
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// groupBy is null except for uniq_products; no HAVING clause is ever used.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);
		// Ties the cursor to the queried URI, so a notifyChange on it or on a child URI refreshes
		// the cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String finalWhere;

		String tableName;

		switch (sUriMatcher.match(uri)) {

		case CATEGORY:
			tableName = CATEGORIES_TABLE_NAME;
			// For collection URIs the caller's where is used unchanged; a null where updates every
			// row.
			count = db.update(tableName, values, where, whereArgs);
			break;
		case CATEGORY_ID:
			String categoryId = uri.getPathSegments().get(1);

			// Example: updating .../categories/3 with where "position=0" gives "_id=3 AND
			// (position=0)"; the caller's arguments still bind only the caller's placeholders.
			finalWhere = Categories._ID + "=" + categoryId;
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			tableName = CATEGORIES_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);

			break;
		case PRODUCT:
		case PRODUCT_UNIQ:
			tableName = PRODUCTS_TABLE_NAME;
			count = db.update(tableName, values, where, whereArgs);
			break;
		case PRODUCT_ID:
			String productId = uri.getPathSegments().get(1);

			finalWhere = Products._ID + "=" + productId;
			if (!TextUtils.isEmpty(where)) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}

			tableName = PRODUCTS_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies even when no row changed, and only for the URI as given.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	static {

		// URIs matching no pattern get NO_MATCH and reach each operation's default case, which
		// throws IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(WelcomeSound.AUTHORITY, "categories", CATEGORY);
		// "#" matches a path segment of digits only, so "categories/abc" gets no match.
		sUriMatcher.addURI(WelcomeSound.AUTHORITY, "categories/#", CATEGORY_ID);		
		sUriMatcher.addURI(WelcomeSound.AUTHORITY, "products", PRODUCT);
		sUriMatcher.addURI(WelcomeSound.AUTHORITY, "uniq_products", PRODUCT_UNIQ);
		sUriMatcher.addURI(WelcomeSound.AUTHORITY, "products/#", PRODUCT_ID);



		// Category queries may select _id, name, update_date and position.
		sCategoriesProjectionMap = new HashMap<String, String>();
		sCategoriesProjectionMap.put(Categories._ID, Categories._ID);
		sCategoriesProjectionMap.put(Categories.NAME, Categories.NAME);
		sCategoriesProjectionMap.put(Categories.UPDATE_DATE, Categories.UPDATE_DATE);

		sCategoriesProjectionMap.put(Categories.POSITION, Categories.POSITION);

		// Product queries may select any of the twelve product columns, each under its own name.
		sProductsProjectionMap = new HashMap<String, String>();
		sProductsProjectionMap.put(Products._ID, Products._ID);
		sProductsProjectionMap.put(Products.CATEGORY_ID, Products.CATEGORY_ID);
		sProductsProjectionMap.put(Products.AUTHOR, Products.AUTHOR);
		sProductsProjectionMap.put(Products.DESCRIPTION, Products.DESCRIPTION);
		sProductsProjectionMap.put(Products.GUID, Products.GUID);
		sProductsProjectionMap.put(Products.IMG, Products.IMG);
		sProductsProjectionMap.put(Products.PREUSE, Products.PREUSE);
		sProductsProjectionMap.put(Products.TITLE, Products.TITLE);
		sProductsProjectionMap.put(Products.TOP, Products.TOP);
		sProductsProjectionMap.put(Products.TYPE, Products.TYPE);
		sProductsProjectionMap.put(Products.UPDATE_DATE, Products.UPDATE_DATE);
		sProductsProjectionMap.put(Products.TOP_ORDER, Products.TOP_ORDER);


	}
}
