/*
 * Drives the main tab host through launch and navigation. Each test first sets the state of the
 * web service stub (subscription, latest version, server message) and only then starts or
 * launches, because the launch checks read that state. It then waits on what the user would see:
 * the splash giving way to the tabs, the promo screen, the update and server-message dialogs, the
 * quit dialog, back through a tab's screen stack, and a tab keeping that stack when the activity
 * is recreated.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import org.junit.Test;

import stubs.WebServiceStub;

public class LaunchTest extends AppTest {

	@Test
	public void splashSpinsThenFlipsToTheTopTabAfterTheSync() {
		WebServiceStub.subscribe();
		// The spinner animation is checked right after start, before any wait lets the sync end
		// and hide the splash.
		start();
		assertTrue(((AnimationDrawable) ((ImageView) main.findViewById(R.id.spinner)).getBackground()).isRunning());
		waitFor(() -> main.findViewById(android.R.id.tabhost).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
		assertTrue(screen() instanceof TopsActivity);
	}

	@Test
	public void aProspectGoesThroughThePromoView() {
		// No subscribe call here, so the stub answers as for a prospect, which is what the wait
		// below expects to turn DISPLAY_PROMO on.
		start();
		// The prospect answer is awaited before the looper runs the flip.
		waitForRealTime(() -> WelcomeSoundActivity.DISPLAY_PROMO);
		waitFor(() -> main.findViewById(R.id.screen_promo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(android.R.id.tabhost).getVisibility());
		// The promo shows only for a while, so a second wait is needed for the flip back to the
		// tabs.
		waitFor(() -> main.findViewById(android.R.id.tabhost).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.screen_promo).getVisibility());
	}

	@Test
	public void aNewerVersionBringsTheUpdateDialog() {
		// A latest version of 2 counts as newer than the installed one, so the launch check brings
		// up the update dialog.
		WebServiceStub.setLatestVersion(2);
		launch();
		waitForDialog(R.string.dialog_update_description);
	}

	@Test
	public void aServerMessageBringsItsDialogWhichCloses() {
		WebServiceStub.setServerMessage("Maintenance ce soir");
		launch();
		waitFor(() -> "Maintenance ce soir".equals(dialogMessage()));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The positive button of the server-message dialog closes the whole activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void theChecksRunAgainWhenTheAppComesBack() throws InterruptedException {
		launch();
		((Thread) main.mServerStatusThread).join();
		// The join above makes sure the launch check has ended before the message is set, so only
		// a check run again on resume can show it.
		WebServiceStub.setServerMessage("Maintenance ce soir");
		// Pausing then resuming is how the app coming back is simulated.
		controller.pause().resume();
		waitFor(() -> "Maintenance ce soir".equals(dialogMessage()));
	}

	@Test
	public void backAsksTheQuitDialog() {
		launch();
		pressBack();
		waitForDialog(R.string.dialog_quit_description);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// The negative button keeps the activity open, and the quit dialog can be asked for again.
		assertTrue(!main.isFinishing());
		pressBack();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAfterReselectingATabGoesOnceToThePreviousScreenThenToTheQuitDialog() {
		launch();
		// The second tap reselects the Search tab. The first back then lands on SearchActivity
		// once, and the next back reaches the quit dialog instead of looping.
		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		pressBack();
		assertTrue(screen() instanceof SearchActivity);
		pressBack();
		waitForDialog(R.string.dialog_quit_description);
	}

	@Test
	public void keysOtherThanBackAndSearchGoOnToTheDefaultHandling() {
		launch();
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// A false return from onKeyDown leaves the volume key to the framework's default handling.
		assertFalse(main.getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}

	@Test
	public void aRecreatedTabKeepsItsPreviousScreen() {
		launch();
		// The five Top rows show the launch sync has ended before the tab changes.
		waitFor(() -> ((TopsActivity) screen()).getListAdapter().getCount() == 5);
		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		// The product screen is pushed onto the Search tab's stack under the id "product", so back
		// returns to Search and leaves the product screen as the previous one.
		Intent product = new Intent(main, ProductResultActivity.class).putExtra("tone_id", 1L);
		((TabActivityGroup) main.getCurrentActivity()).replaceContentView("product", product);
		pressBack();
		assertTrue(screen() instanceof SearchActivity);

		// Recreate gives the controller a new activity, so main is read again. Back on the Search
		// tab must then go to the product screen kept from before recreation.
		controller.recreate();
		main = controller.get();
		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		pressBack();
		assertTrue(screen() instanceof ProductResultActivity);
	}
}
