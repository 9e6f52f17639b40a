/*
 * Tests the product screen opened from the first Top row: its billing text, the select button with
 * and without credits, a refused set-profile call, the preview player, the conditions page and an
 * empty server answer. The helpers chain together: product() launches, opens the row through
 * openFirstTopProduct, then waits until the description is filled, which marks the billing answer
 * as shown. Stub state such as subscription and credits is set before product() is called, so the
 * first billing call already sees it.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.webkit.WebView;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.WebServiceStub;

public class ProductTest extends AppTest {

	/** Opens "Néon bleu" (g1003) from the Top list. */
	private void openFirstTopProduct() {
		TopsActivity top = (TopsActivity) screen();
		// Waits for all five rows so that row 0 is bound before its select button is clicked.
		waitFor(() -> top.getListAdapter().getCount() == 5);
		row(top.getListView(), 0).findViewById(R.id.select).performClick();
	}

	/** The product screen of "Néon bleu", once its billing info is shown. */
	private ProductActivity product() {
		launch();
		openFirstTopProduct();
		ProductActivity product = (ProductActivity) screen();
		// The description stays empty until the billing call has answered.
		waitFor(() -> text(product, R.id.description).length() > 0);
		return product;
	}

	private static WebView webView(ProductActivity product) {
		return (WebView) product.findViewById(R.id.webview);
	}

	@Test
	public void withoutCreditsSelectOpensTheBillingPageWhoseEndSetsTheProfile() {
		WebServiceStub.subscribe();
		ProductActivity product = product();
		assertEquals("Néon bleu", text(product, R.id.title));
		assertEquals("1,99€ la tonalité", text(product, R.id.description));
		// With no credits the tokens banner stays hidden.
		assertEquals(View.GONE, product.findViewById(R.id.bannerTokens).getVisibility());

		product.findViewById(R.id.select_tone).performClick();
		assertEquals(View.VISIBLE, product.findViewById(R.id.webview_container).getVisibility());
		// Without a credit, select opens the billing page in the in-screen web view instead of
		// setting the profile.
		assertEquals("http://service.example/brw/select.php", shadowOf(webView(product)).getLastLoadedUrl());

		// The billing page grants the tone, then ends on its io_process page.
		WebServiceStub.setCredits(1);
		// The billing flow's end is driven by calling the WebViewClient's onPageFinished with the
		// io_process address. This closes the web view and triggers the profile call that sets
		// g1003.
		shadowOf(webView(product)).getWebViewClient().onPageFinished(webView(product), "http://service.example/brw/io_process.php");
		assertEquals(View.GONE, product.findViewById(R.id.webview_container).getVisibility());
		waitFor(() -> "g1003".equals(WebServiceStub.activeTone()));
	}

	@Test
	public void withACreditSelectSetsTheProfileThenGoesToTheUserTab() {
		WebServiceStub.subscribe();
		WebServiceStub.setCredits(1);
		ProductActivity product = product();
		// A single credit shows as "1" and makes the tokens banner visible.
		assertEquals("1", text(product, R.id.creditNumber));
		assertEquals(View.VISIBLE, product.findViewById(R.id.bannerTokens).getVisibility());

		product.findViewById(R.id.select_tone).performClick();
		// The description switches to the set-profile text once the profile call has answered.
		waitFor(() -> product.getString(R.string.setProfile_isAvaible).equals(text(product, R.id.description)));
		assertEquals("g1003", WebServiceStub.activeTone());

		// After a profile is set, the conditions button leads to the User tab rather than to the
		// conditions page.
		product.findViewById(R.id.conditions).performClick();
		assertTrue(screen() instanceof UserActivity);
	}

	@Test
	public void aRefusedSetProfileShowsTheErrorDialog() {
		// Credits without a subscription: the stub refuses the set-profile call, which brings up
		// the error dialog.
		WebServiceStub.setCredits(1);
		product().findViewById(R.id.select_tone).performClick();
		waitForDialog(R.string.dialog_setProfileError_description);
	}

	@Test
	public void thePlayerPlaysThePreviewAndStopsAtItsEnd() {
		File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview/g1003.wav");
		// Registers a 2000 ms preview with no preparation delay for the cached file path, so the
		// media player shadow can prepare and complete it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ProductActivity product = product();
		ProgressBar bar = (ProgressBar) product.findViewById(R.id.player_progress);
		product.findViewById(R.id.player_play).performClick();
		assertEquals(View.VISIBLE, product.findViewById(R.id.player_stop).getVisibility());
		// Progress passes 50 on the way. At completion the play button comes back and the bar
		// becomes INVISIBLE.
		waitFor(() -> bar.getProgress() >= 50);
		waitFor(() -> product.findViewById(R.id.player_play).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void conditionsOpenInTheWebViewAndBackClosesIt() {
		ProductActivity product = product();
		product.findViewById(R.id.conditions).performClick();
		assertEquals(View.VISIBLE, product.findViewById(R.id.webview_container).getVisibility());
		assertEquals("http://service.example/brw/conditions_particulieres_android.php", shadowOf(webView(product)).getLastLoadedUrl());
		// Back closes the open web view first and shows the product again, rather than leaving the
		// screen.
		pressBack();
		assertEquals(View.GONE, product.findViewById(R.id.webview_container).getVisibility());
		assertEquals(View.VISIBLE, product.findViewById(R.id.productContainer).getVisibility());
	}

	@Test
	public void anEmptyAnswerShowsTheTemporarilyUnavailableDialog() {
		launch();
		// The stub goes down only after launch, so the Top list still loads and only the product
		// call gets the empty answer.
		WebServiceStub.setDown(true);
		openFirstTopProduct();
		waitForDialog(R.string.dialog_temporarilyunavailable_description);
	}
}
