/*
 * UI tests of the categories tab. After launch, and once the four category pictures are in the
 * cache, the tab's indicator is tapped and its list is checked row by row. The tests cover order
 * and pictures, a missing picture file, opening a category's products and going back, an empty
 * category whose download panel opens nothing, and the tab indicators, including reselecting the
 * categories tab to leave a products screen.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.WebServiceStub;

public class CategoriesTabTest extends AppTest {

	private ListView categories() {
		launch();
		File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "categories");
		// Waits for all four files, with pic_14 non-empty, so every row can show its picture.
		waitFor(() -> pictures.list() != null && pictures.list().length == 4 && new File(pictures, "pic_14.png").length() > 0);
		tapTab(WelcomeSoundActivity.Tabs.CATEGORIES);
		return ((CategoriesActivity) screen()).getListView();
	}

	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each name is followed by a semicolon, the last one included.
			sb.append(((TextView) row(list, i).findViewById(R.id.name)).getText()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void categoriesInPositionOrderWithTheirPictures() {
		ListView list = categories();
		assertEquals("Pop;Rock;Variété française;Humour;", titles(list));
		// Index 0 is the left drawable, here the fourth row's category picture.
		assertNotNull(((TextView) row(list, 3).findViewById(R.id.name)).getCompoundDrawables()[0]);
	}

	@Test
	public void aCategoryWithoutItsPictureStillShowsTheArrow() {
		launch();
		File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "categories");
		waitFor(() -> new File(pictures, "pic_14.png").length() > 0);
		// The file is deleted after the sync but before the tab opens, so the row is built without
		// it.
		new File(pictures, "pic_14.png").delete();
		tapTab(WelcomeSoundActivity.Tabs.CATEGORIES);
		Drawable[] drawables = ((TextView) row(((CategoriesActivity) screen()).getListView(), 3).findViewById(R.id.name)).getCompoundDrawables();
		assertNull(drawables[0]);
		// The right-hand drawable stays even without a picture.
		assertNotNull(drawables[2]);
	}

	@Test
	public void aCategoryListsItsProductsUnderItsNameAndBackReturns() {
		ListView list = categories();
		// Position 1 is Rock, as the title header then confirms.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		ProductsActivity products = (ProductsActivity) screen();
		assertEquals("Rock", text(products, R.id.titleHeader));
		Cursor c = (Cursor) products.getListAdapter().getItem(0);
		// Rock holds three products, with Autoroute 9 first.
		assertEquals(3, c.getCount());
		assertEquals("Autoroute 9", c.getString(c.getColumnIndex("title")));

		// pressBack lets the screen or its group consume Back; the group is expected to return to
		// the list.
		pressBack();
		assertTrue(screen() instanceof CategoriesActivity);
	}

	@Test
	public void aCategoryWithoutProductsOpensNothingFromThePanel() throws Exception {
		JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), "UTF-8"));
		// The fourth category, Humour, gets an empty product list.
		catalog.getJSONArray("data").getJSONObject(3).put("products", new JSONArray());
		WebServiceStub.setCatalog(catalog.toString());
		ListView list = categories();
		list.performItemClick(row(list, 3), 3, list.getItemIdAtPosition(3));
		Activity products = screen();
		products.findViewById(R.id.switcher).performClick();
		products.findViewById(R.id.downloadPanel).performClick();
		// Still the same screen: neither tap opened another activity.
		assertEquals(products, screen());
	}

	@Test
	public void eachIndicatorShowsItsTabAndReselectingReturnsToTheFirstScreen() {
		ListView list = categories();
		list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
		assertTrue(screen() instanceof ProductsActivity);
		// The tab is already selected, so TabHost hands its intent over again and the group
		// returns to its first screen.
		tapTab(WelcomeSoundActivity.Tabs.CATEGORIES);
		assertTrue(screen() instanceof CategoriesActivity);

		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		assertTrue(screen() instanceof SearchActivity);
		tapTab(WelcomeSoundActivity.Tabs.USER);
		assertTrue(screen() instanceof UserActivity);
		tapTab(WelcomeSoundActivity.Tabs.TOP);
		assertTrue(screen() instanceof TopsActivity);
	}
}
