/*
 * Contract for the content provider: the authority, content URIs, MIME types, column names and
 * sort orders used by both the provider and the activities. Categories and Products also inherit
 * _ID through BaseColumns, which both tables use as their integer primary key.
 */
package fr.bravero.android.universal.welcomesound.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WelcomeSound
{
	public static final String AUTHORITY = "fr.bravero.android.universal.welcomesound";

	public WelcomeSound(){}

	public static final class Categories implements BaseColumns
	{
		/**
		 * Matched by the provider as the category list; with "/" and a numeric id appended, as a
		 * single category.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");

		public static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haiku.category";
		public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haiku.category";
		
		/**
		 * The category name
		 * <P>Type: TEXT</P>
		 */
		public static final String NAME = "name";
		/**
		 * Both columns are created with defaults, so rows inserted without them still get values.
		 */
		public static final String UPDATE_DATE = "update_date";
		public static final String POSITION = "position";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = POSITION+" ASC";
	}

	public static final class Products implements BaseColumns{

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/products");
		/**
		 * Served from the same products table as CONTENT_URI, grouped by guid so each guid yields
		 * one row.
		 */
		public static final Uri CONTENT_URI_UNIQ = Uri.parse("content://" + AUTHORITY + "/uniq_products");

		public static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haiku.product";
		public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haiku.product";
		

		/**
		 * The column is named "category" and holds the _ID of a categories row.
		 */
		public static final String CATEGORY_ID = "category";
		public static final String AUTHOR = "author";
		public static final String DESCRIPTION = "description";
		public static final String GUID = "guid";
		public static final String IMG = "img";
		public static final String PREUSE = "preuse";
		public static final String TITLE = "title";
		public static final String TOP = "top";
		public static final String TOP_ORDER = "top_order";
		public static final String TYPE = "type";
		public static final String UPDATE_DATE = "update_date";


		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = TITLE+" ASC";
		/**
		 * Ascending top_order, the order TopsActivity uses for its list.
		 */
		public static final String TOP_SORT_ORDER = TOP_ORDER+" ASC";
	}

}
