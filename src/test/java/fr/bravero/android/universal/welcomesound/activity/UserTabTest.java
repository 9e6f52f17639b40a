package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import org.junit.Test;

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
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen() instanceof TopsActivity);
	}

	@Test
	public void aSubscriberTicksATone_cancelUnticksIt_confirmSetsIt() {
		WebServiceStub.subscribe("g1001", "g3001");
		ListView basket = (ListView) user().findViewById(R.id.userProducts);
		waitFor(() -> basket.getAdapter() != null && basket.getAdapter().getCount() == 2);
		assertEquals("Le café des Lilas", ((TextView) row(basket, 0).findViewById(R.id.title)).getText());

		CheckBox tick = (CheckBox) row(basket, 0).findViewById(R.id.select);
		tick.performClick();
		waitForDialog(R.string.confirm_changeTone);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(tick.isChecked());

		tick.performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "g3001".equals(WebServiceStub.activeTone()));
	}

	@Test
	public void theUnsubscribePageOpens() {
		WebServiceStub.subscribe();
		UserActivity user = user();
		View unsub = user.findViewById(R.id.btnUnsub);
		waitFor(() -> unsub.getVisibility() == View.VISIBLE);
		unsub.performClick();
		assertEquals(View.VISIBLE, user.findViewById(R.id.webview_container).getVisibility());
		assertEquals("http://service.example/brw/unsub.php", shadowOf((WebView) user.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
