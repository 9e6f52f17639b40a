/*
 * Checks what the catalogue sync writes through the content provider, by launching the activity
 * against the stub and joining its mProductsThread. Results are read back as comma-joined columns:
 * categories in query order, and product titles for a category id in _id order. One test edits the
 * stub catalogue step by step. It shows that a product missing a field is skipped, that dropped
 * categories are removed when last_update is newer, and that repeating the same last_update leaves
 * rows alone. Another test halts the sync after its first category and shows the next launch
 * completing it.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.WebServiceStub;

public class CatalogueSyncTest extends AppTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** A launch of the app, up to the end of its catalogue sync. */
	private void sync() throws InterruptedException {
		ActivityController<WelcomeSoundActivity> sync = Robolectric.buildActivity(WelcomeSoundActivity.class).setup();
		((Thread) sync.get().mProductsThread).join();
		sync.pause().stop().destroy();
	}

	private String rows(Uri uri, String column) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = resolver.query(uri, new String[] { "_id", column }, null, null, null)) {
			while (c.moveToNext()) {
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(1));
			}
		}
		return sb.toString();
	}

	private static JSONObject catalog() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), "UTF-8"));
	}

	@Test
	public void categoriesProductsAndPicturesLand() throws Exception {
		sync();
		// Positions 1 to 4 follow the order the names come back in.
		assertEquals("Pop,Rock,Variété française,Humour", rows(WelcomeSound.Categories.CONTENT_URI, "name"));
		assertEquals("1,2,3,4", rows(WelcomeSound.Categories.CONTENT_URI, "position"));
		assertEquals("Zone industrielle,Autoroute 9,Néon bleu", titles(12));
		// g1003 stands in Pop and Rock: a row in each.
		assertEquals("Soleil de minuit,Attends-moi,Néon bleu,Bord de mer", titles(11));
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "categories/pic_11.png");
		// The picture is written later, so the test waits for a non-empty file.
		waitFor(() -> picture.length() > 0);
	}

	@Test
	public void aLaterSyncRemovesWhatIsNoLongerSentAndTheSameDateChangesNothing() throws Exception {
		JSONObject catalog = catalog();
		JSONArray categories = catalog.getJSONArray("data");
		// A product missing a field is skipped alone.
		categories.getJSONObject(0).getJSONArray("products").getJSONObject(1).remove("author");
		WebServiceStub.setCatalog(catalog.toString());
		sync();
		// Only Attends-moi, the product stripped of its author, is missing.
		assertEquals("Soleil de minuit,Néon bleu,Bord de mer", titles(11));

		categories.remove(3);
		// The newer last_update lets the sync apply removals: Humour and its products disappear.
		catalog.put("last_update", catalog.getLong("last_update") + 1);
		// A sync stamps its rows to the second: the next one comes a second later.
		Thread.sleep(1000);
		WebServiceStub.setCatalog(catalog.toString());
		sync();
		assertEquals("Pop,Rock,Variété française", rows(WelcomeSound.Categories.CONTENT_URI, "name"));
		assertEquals("", titles(14));

		categories.remove(2);
		WebServiceStub.setCatalog(catalog.toString());
		sync();
		// Without a newer last_update the sync leaves the catalogue as it is, so Variété française
		// and its products stay.
		assertEquals("Pop,Rock,Variété française", rows(WelcomeSound.Categories.CONTENT_URI, "name"));
		assertEquals("Le café des Lilas,Valse à Pantin,Dimanche sous la pluie", titles(13));
	}

	@Test
	public void aSyncStoppedHalfwayIsTakenUpAtTheNextLaunch() throws Exception {
		// The sync waits after its first category until the app has stopped.
		CountDownLatch parsed = new CountDownLatch(1);
		CountDownLatch stoppedApp = new CountDownLatch(1);
		// With a null handler, onChange runs on the thread that notifies. The first category
		// notification therefore holds the sync thread itself until the latch opens.
		ContentObserver holder = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				parsed.countDown();
				try {
					stoppedApp.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		resolver.registerContentObserver(WelcomeSound.Categories.CONTENT_URI, false, holder);
		ActivityController<WelcomeSoundActivity> stopped = Robolectric.buildActivity(WelcomeSoundActivity.class).setup();
		// Fails the test if no category is stored within 20 seconds.
		assertTrue(parsed.await(20, TimeUnit.SECONDS));
		// The app is stopped before the sync is released, so the sync sees it stopped and ends
		// after its first category.
		stopped.pause().stop();
		stoppedApp.countDown();
		((Thread) stopped.get().mProductsThread).join();
		stopped.destroy();
		resolver.unregisterContentObserver(holder);
		// Only the first category survived the halted sync.
		assertEquals("Pop", rows(WelcomeSound.Categories.CONTENT_URI, "name"));

		sync();
		// The next launch stores the remaining categories.
		assertEquals("Pop,Rock,Variété française,Humour", rows(WelcomeSound.Categories.CONTENT_URI, "name"));
	}

	private String titles(int category) {
		StringBuilder sb = new StringBuilder();
		// Selects the product rows whose category column matches the id; _id order gives insertion
		// order.
		try (Cursor c = resolver.query(WelcomeSound.Products.CONTENT_URI, new String[] { "_id", "title" }, "category=" + category, null, "_id")) {
			while (c.moveToNext()) {
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(1));
			}
		}
		return sb.toString();
	}
}
