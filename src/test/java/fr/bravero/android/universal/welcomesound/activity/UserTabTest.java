/*
 * Tests the User tab. A prospect gets the not-subscribed dialog, and a subscriber's basket lists
 * the subscribed tones. Ticking a tone asks for confirmation before it is set, a basket row plays
 * its preview, and the unsubscribe button opens its page. user() launches, waits for the Top list,
 * taps the User tab and returns its activity. Subscription and profile status are set on the stub
 * before user() is called.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.WebServiceStub;

public class UserTabTest extends AppTest {

	private UserActivity user() {
		launch();
		waitFor(() -> ((TopsActivity) screen()).getListAdapter().getCount() == 5);
		tapTab(WelcomeSoundActivity.Tabs.USER);
		return (UserActivity) screen();
	}

	@Test
	public void aProspectIsToldHeIsNotSubscribed() {
		user();
		waitForDialog(R.string.dialog_notsubscribe_description);
		// Confirming the not-subscribed dialog sends the user back to the Top tab.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen() instanceof TopsActivity);
	}

	@Test
	public void aSubscriberTicksATone_cancelUnticksIt_confirmSetsIt() {
		// Two subscribed tones give two basket rows. After ticking row 0 the stub's active tone is
		// g3001, so row 0 is that tone, not the first one passed here.
		WebServiceStub.subscribe("g1001", "g3001");
		ListView basket = (ListView) user().findViewById(R.id.userProducts);
		// The adapter is null until the basket answer arrives, so the wait checks for null before
		// counting rows.
		waitFor(() -> basket.getAdapter() != null && basket.getAdapter().getCount() == 2);
		assertEquals("Le café des Lilas", ((TextView) row(basket, 0).findViewById(R.id.title)).getText());

		CheckBox tick = (CheckBox) row(basket, 0).findViewById(R.id.select);
		tick.performClick();
		waitForDialog(R.string.confirm_changeTone);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// Cancel unticks the box again and sets nothing.
		assertFalse(tick.isChecked());

		tick.performClick();
		// Confirm sets the tone on the stub, and the activated dialog follows.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "g3001".equals(WebServiceStub.activeTone()));
		waitForDialog(R.string.setProfile_isActivated);
	}

	@Test
	public void anUnknownStatusListsTheBasket() {
		WebServiceStub.subscribe("g1001");
		// An unrecognised status still lists the basket instead of treating the user as a
		// prospect.
		WebServiceStub.setProfileStatus("abo_inconnu");
		ListView basket = (ListView) user().findViewById(R.id.userProducts);
		waitFor(() -> basket.getAdapter() != null && basket.getAdapter().getCount() == 1);
	}

	@Test
	public void aRowPlaysItsPreviewAndResetsAtItsEnd() {
		File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview/g3001.wav");
		// A 1000 ms preview with no preparation delay for the subscribed tone's cached file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		WebServiceStub.subscribe("g3001");
		ListView basket = (ListView) user().findViewById(R.id.userProducts);
		waitFor(() -> basket.getAdapter() != null && basket.getAdapter().getCount() == 1);
		View row = row(basket, 0);
		basket.performItemClick(row, 0, basket.getItemIdAtPosition(0));

		ImageView extrait = (ImageView) row.findViewById(R.id.extrait);
		assertEquals(R.drawable.btn_stop1, shadowOf(extrait.getDrawable()).getCreatedFromResId());
		// At completion the bar is GONE and the button is back to btn_extrait.
		waitFor(() -> row.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(R.drawable.btn_extrait, shadowOf(extrait.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theUnsubscribePageOpens() {
		WebServiceStub.subscribe();
		UserActivity user = user();
		View unsub = user.findViewById(R.id.btnUnsub);
		// The unsubscribe button becomes visible only once the subscribed status has arrived.
		waitFor(() -> unsub.getVisibility() == View.VISIBLE);
		unsub.performClick();
		assertEquals(View.VISIBLE, user.findViewById(R.id.webview_container).getVisibility());
		assertEquals("http://service.example/brw/unsub.php", shadowOf((WebView) user.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
