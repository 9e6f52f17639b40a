/*
 * Exercises the app's content provider: insert, query, update and delete on categories and
 * products, the one-row-per-guid products URI, default sort orders, the "-" filler for missing
 * text, and the refusal of unknown URIs. product() inserts a product row and returns its URI.
 * column() reads one column of any URI into a comma-joined string, so row order and row count show
 * in a single assert.
 */
package fr.bravero.android.universal.welcomesound.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.bravero.android.universal.welcomesound.provider.WelcomeSound.Categories;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound.Products;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSoundProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns the new row's URI, which ends in its _id and can be used for the single-row calls.
	 */
	private Uri product(String guid, String title, int category, int topOrder) {
		ContentValues v = new ContentValues();
		v.put("guid", guid);
		v.put("title", title);
		v.put("category", category);
		v.put("top_order", topOrder);
		return resolver.insert(Products.CONTENT_URI, v);
	}

	private String column(Uri uri, String column, String sort) {
		StringBuilder sb = new StringBuilder();
		// Only _id and the wanted column are asked for, so index 1 is the value.
		// Try-with-resources closes the cursor.
		try (Cursor c = resolver.query(uri, new String[] { "_id", column }, null, null, sort)) {
			while (c.moveToNext()) {
				// The comma goes before every value but the first, e.g. "Rock,-".
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(1));
			}
		}
		return sb.toString();
	}

	@Test
	public void categoriesInsertQueryUpdateDelete() {
		ContentValues v = new ContentValues();
		v.put(Categories._ID, 7);
		v.put(Categories.POSITION, 2);
		// An explicit _id is kept, so the returned URI ends in 7.
		Uri seven = resolver.insert(Categories.CONTENT_URI, v);
		assertEquals(ContentUris.withAppendedId(Categories.CONTENT_URI, 7), seven);
		v.put(Categories._ID, 3);
		v.put(Categories.POSITION, 1);
		v.put(Categories.NAME, "Rock");
		resolver.insert(Categories.CONTENT_URI, v);

		// Default order is by position; a missing name is filled with "-".
		assertEquals("Rock,-", column(Categories.CONTENT_URI, Categories.NAME, null));
		assertEquals("-", column(seven, Categories.NAME, null));

		ContentValues name = new ContentValues();
		name.put(Categories.NAME, "Pop");
		// The row URI and the selection both apply. Row 7 has position 2, not 9, so no row
		// changes.
		assertEquals(0, resolver.update(seven, name, Categories.POSITION + "=?", new String[] { "9" }));
		assertEquals(1, resolver.update(seven, name, null, null));
		// On the table URI only the selection limits the update, here to row 3.
		assertEquals(1, resolver.update(Categories.CONTENT_URI, name, Categories._ID + "=3", null));
		// Both rows are now named Pop, sorted by position: row 3 (position 1) then row 7 (position
		// 2).
		assertEquals("Pop,Pop", column(Categories.CONTENT_URI, Categories.NAME, null));

		assertEquals(1, resolver.delete(Categories.CONTENT_URI, Categories._ID + "=3", null));
		assertEquals("Pop", column(Categories.CONTENT_URI, Categories.NAME, null));

		// Without an id the key gives one; a single-row URI deletes its row alone.
		v.remove(Categories._ID);
		// v still holds position 1 and name Rock, so the new row sorts before row 7 (position 2),
		// giving "Rock,Pop".
		resolver.insert(Categories.CONTENT_URI, v);
		assertEquals("Rock,Pop", column(Categories.CONTENT_URI, Categories.NAME, null));
		// The row URI without a selection deletes row 7 only.
		assertEquals(1, resolver.delete(seven, null, null));
		assertEquals("Rock", column(Categories.CONTENT_URI, Categories.NAME, null));
	}

	@Test
	public void productsByIdAndOnePerGuid() {
		// b is the first g2 row. A second g2 row, with another category, is inserted two lines
		// below.
		Uri b = product("g2", "B", 1, 2);
		product("g1", "A", 1, 3);
		product("g2", "B", 2, 2);
		product("g3", "C", 2, 1);

		// Default order is by title; uniq_products keeps one row per guid.
		assertEquals("A,B,B,C", column(Products.CONTENT_URI, Products.TITLE, null));
		// The uniq URI keeps one g2 row. The top sort puts C (1) before B (2) and A (3).
		assertEquals("C,B,A", column(Products.CONTENT_URI_UNIQ, Products.TITLE, Products.TOP_SORT_ORDER));
		// No author was ever given, so the column reads "-".
		assertEquals("-", column(b, Products.AUTHOR, null));

		ContentValues v = new ContentValues();
		v.put(Products.AUTHOR, "X");
		assertEquals(1, resolver.update(b, v, null, null));
		// An update through the uniq URI reaches both g2 rows (count 2), not only the one it
		// lists.
		assertEquals(2, resolver.update(Products.CONTENT_URI_UNIQ, v, "guid=?", new String[] { "g2" }));
		// The row URI and the guid selection combine, so only b goes although both rows have g2.
		assertEquals(1, resolver.delete(b, "guid=?", new String[] { "g2" }));
		assertEquals("A,B,C", column(Products.CONTENT_URI, Products.TITLE, null));
	}

	@Test
	public void unknownUrisAreRefused() {
		Uri unknown = Uri.parse("content://" + WelcomeSound.AUTHORITY + "/tones");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		// The uniq URI accepts update but refuses insert.
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(Products.CONTENT_URI_UNIQ, new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
	}
}
