/*
 * Lists categories from the content provider, labelling each row with its name, a picture chosen
 * by category id and a right-hand arrow. onCreate queries the intent's URI for _id and name,
 * defaulting to the categories URI. A SimpleCursorAdapter fills each row, and its view binder asks
 * getCategoryDrawable for the picture, which caches drawables in mDrawables. Tapping a row swaps
 * the hosting TabActivityGroup's content to ProductsActivity, so the activity must run inside that
 * group, and for Back that group's parent must be a WelcomeSoundActivity.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.XitiCall;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CategoriesActivity extends ListActivity {

	private static String TAG = "CategoriesActivity";
	private static final String[] PROJECTION = new String[] {
			"_id", "name", };
	private File mCachePath;
	private Resources mResources;
	private String mPackageName;
	private Cursor mCursor;
	private int mIdColumnIndex;

	/**
	 * Keyed by "pic_<id>" and filled only by getCategoryDrawable, so each picture is loaded at
	 * most once per activity; ids with no picture are not stored and are looked up again on every
	 * bind.
	 */
	private final HashMap<String, Drawable> mDrawables = new HashMap<String, Drawable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the intent and default its data to the categories URI
		Intent intent = getIntent();
		if (intent.getData() == null) {
			intent.setData(WelcomeSound.Categories.CONTENT_URI);
		}

		mPackageName = this.getPackageName();
		mCachePath = getApplicationContext().getCacheDir();
		mResources = this.getResources();

		// managedQuery ties the cursor to the activity lifecycle; the _id index is read once here
		// and reused by the binder for every row.
		mCursor = managedQuery(intent.getData(), PROJECTION, null, null, null);
		mIdColumnIndex = mCursor.getColumnIndex("_id");

		setContentView(R.layout.screen_categories);

		((TextView) findViewById(R.id.titleHeader)).setText(R.string.categories_title);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.item_category, mCursor, new String[] { "name" }, new int[] { R.id.name });
		final Drawable flecheNoir = getResources().getDrawable(R.drawable.fleche_noir);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				long id = cursor.getLong(mIdColumnIndex);

				// Set on every bind, so a recycled row without a picture drops the previous one
				// and keeps its arrow.
				Drawable d = getCategoryDrawable(id);
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(d, null, flecheNoir, null);
				// Returning false lets the adapter still put the name text into the view after the
				// drawables are set.
				return false;
			}
		});
		
		/**
		 * Appel xitiCall
		 */
		XitiCall xCall = new XitiCall("Catalogue::ListeCategories");
		xCall.start();
		
		setListAdapter(adapter);
	}

	/**
	 * Tries a bundled drawable resource first, then a PNG in the app cache, and returns null if
	 * neither exists; e.g. id 7 looks for drawable/pic_7, then <cacheDir>/categories/pic_7.png.
	 */
	private Drawable getCategoryDrawable(long id) {
		Drawable d = null;
		String imageName = "pic_" + id;
		if (mDrawables.containsKey(imageName)) {
			d = mDrawables.get(imageName);
		} else {
			int identifier = mResources.getIdentifier(mPackageName + ":drawable/" + imageName, null, null);
			Logger.i("TEST", "cat " + identifier +" /  " + id);
			// getIdentifier returns 0 when no resource of that name exists, which sends the lookup
			// to the cache directory.
			if (identifier != 0) {
				d = mResources.getDrawable(identifier);
				mDrawables.put(imageName, d);
			} else {
				File imagePath = new File(mCachePath, "categories" + File.separator + imageName + ".png");
				if (imagePath.exists()) {
					try {
						// Whatever createFromPath returns is cached, so this file is read only
						// once.
						d = Drawable.createFromPath(imagePath.getCanonicalPath());
						mDrawables.put(imageName, d);

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return d;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "category " + id);
		/**
		 * On va afficher un listview d'items de categories
		 */
		Intent intent = new Intent(getApplicationContext(), ProductsActivity.class);
		// The content is registered under the key "category/<id>", one per category.
		intent.putExtra("category_id", id);
		intent.putExtra("display_return", true);
		((TabActivityGroup) getParent()).replaceContentView("category/" + id, intent);
	}

	/**
	 * Returns true to consume Back and Search; every other key returns false without calling
	 * super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back asks the top-level activity to show the quit dialog instead of finishing this screen.
		// Search is swallowed.
		case KeyEvent.KEYCODE_BACK: {
			((WelcomeSoundActivity) ((TabActivityGroup) getParent()).getParent()).showDialog(WelcomeSoundActivity.DIALOG_QUIT_APPLICATION);
			result = true;
		}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			result = true;
			break;
		}

		return result; // false to allow passing event further
	}
}
