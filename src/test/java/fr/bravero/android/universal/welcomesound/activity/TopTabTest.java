/*
 * Tests the Top tab: which products it lists and in what order, the cover images, the list/gallery
 * switcher, preview playback from a row and from the gallery player, and the select and info
 * buttons. top() launches and waits for five rows, the count that marks the Top sync as done.
 * Every test starts from it. Preview tests register the cached preview file with the media player
 * shadow before launching, so the player finds media to prepare.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TopTabTest extends AppTest {

	/**
	 * Five rows is the full Top list once the sync has ended.
	 */
	private TopsActivity top() {
		launch();
		TopsActivity top = (TopsActivity) screen();
		waitFor(() -> top.getListAdapter().getCount() == 5);
		return top;
	}

	@Test
	public void onlyTopProductsInTopOrderWithTheirPictures() {
		TopsActivity top = top();
		File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "products/g1003.jpg");
		ImageView image = (ImageView) row(top.getListView(), 0).findViewById(R.id.image);
		// The cover first has to land in the cache directory. The row image becomes a
		// BitmapDrawable only once it is set from that file.
		waitFor(() -> cover.length() > 0 && image.getDrawable() instanceof BitmapDrawable);

		// The item is the adapter's cursor placed at row 0. The do-while reads that row before
		// moving, so all five rows are read in list order.
		Cursor c = (Cursor) top.getListAdapter().getItem(0);
		StringBuilder titles = new StringBuilder();
		do {
			titles.append(c.getString(c.getColumnIndex("title"))).append(';');
		} while (c.moveToNext());
		// Only top products appear, sorted by their top order.
		assertEquals("Néon bleu;Le café des Lilas;Soleil de minuit;Allô, c'est occupé;Zone industrielle;", titles.toString());
	}

	@Test
	public void switcherTogglesListAndGallery() {
		TopsActivity top = top();
		top.findViewById(R.id.switcher).performClick();
		assertEquals(View.VISIBLE, top.findViewById(R.id.galleryPanel).getVisibility());
		assertEquals(View.GONE, top.getListView().getVisibility());
		top.findViewById(R.id.switcher).performClick();
		assertEquals(View.GONE, top.findViewById(R.id.galleryPanel).getVisibility());
		assertEquals(View.VISIBLE, top.getListView().getVisibility());
	}

	@Test
	public void aRowPlaysItsPreviewAndResetsAtItsEnd() {
		File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview/g1003.wav");
		// A 2000 ms preview with no preparation delay, long enough to see progress before
		// completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ListView list = top().getListView();
		View row = row(list, 0);
		// Clicking row 0 starts its preview: the button switches to the btn_stop1 drawable and the
		// bar shows.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));

		ImageView extrait = (ImageView) row.findViewById(R.id.extrait);
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar);
		assertEquals(R.drawable.btn_stop1, shadowOf(extrait.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitFor(() -> bar.getProgress() >= 50);
		// At completion the bar becomes GONE and the button returns to btn_extrait.
		waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals(R.drawable.btn_extrait, shadowOf(extrait.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRowBoundWhileAnotherPlaysStillLetsTheNextRowTakeOver() {
		ListView list = top().getListView();
		// Row 0 plays, then row 4 is bound freshly while it plays. The click on row 1 must still
		// reset row 0's button to btn_extrait.
		list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
		// A row scrolled into view is bound.
		list.getAdapter().getView(4, null, list);
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		ImageView first = (ImageView) list.getChildAt(0).findViewById(R.id.extrait);
		assertEquals(R.drawable.btn_extrait, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theGalleryPlayerPlaysThePickedPreviewAndResetsAtItsEnd() {
		File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview/g1003.wav");
		// A 1000 ms preview with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TopsActivity top = top();
		top.findViewById(R.id.switcher).performClick();
		// The first gallery item, Néon bleu, fills the player title once the gallery shows.
		waitFor(() -> "Néon bleu".equals(text(top, R.id.player_title)));
		top.findViewById(R.id.player_play).performClick();
		assertEquals(View.VISIBLE, top.findViewById(R.id.player_stop).getVisibility());
		waitFor(() -> top.findViewById(R.id.player_play).getVisibility() == View.VISIBLE);
		// At completion the stop button becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, top.findViewById(R.id.player_stop).getVisibility());
	}

	@Test
	public void theGalleryPickIsNoPlayingRowInTheList() {
		TopsActivity top = top();
		top.findViewById(R.id.switcher).performClick();
		((Gallery) top.findViewById(R.id.gallery)).setSelection(2);
		// Gallery position 2 is the third Top product, and the player title follows the selection.
		waitFor(() -> "Soleil de minuit".equals(text(top, R.id.player_title)));
		top.findViewById(R.id.switcher).performClick();
		// Picking in the gallery only fills the player. The same product's list row keeps its play
		// drawable.
		ImageView extrait = (ImageView) row(top.getListView(), 2).findViewById(R.id.extrait);
		assertEquals(R.drawable.btn_extrait, shadowOf(extrait.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theSelectButtonOpensTheProduct() {
		row(top().getListView(), 1).findViewById(R.id.select).performClick();
		assertTrue(screen() instanceof ProductActivity);
		assertEquals("Le café des Lilas", text(screen(), R.id.title));
	}

	@Test
	public void theInfoButtonOpensTheInfoScreenWithThePromoForAProspectOnly() {
		top().findViewById(R.id.btn_info).performClick();
		// The info screen's intent is read from the application shadow, then built by hand once
		// per case.
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		for (boolean prospect : new boolean[] { true, false }) {
			// DISPLAY_PROMO is static and read when InfosActivity is set up, so it is set before
			// each build. The promo layout is VISIBLE for true and GONE for false.
			WelcomeSoundActivity.DISPLAY_PROMO = prospect;
			ActivityController<InfosActivity> infos = Robolectric.buildActivity(InfosActivity.class, info).setup();
			assertEquals(prospect ? View.VISIBLE : View.GONE, infos.get().findViewById(R.id.promo_layout).getVisibility());
			infos.get().findViewById(R.id.btn_close).performClick();
			assertTrue(infos.get().isFinishing());
		}
	}
}
