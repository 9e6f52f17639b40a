package fr.bravero.android.universal.welcomesound.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.bravero.android.universal.welcomesound.AppTest;

import org.junit.Test;

public class JsonThreadTest extends AppTest {

	/** A request of the app's JSON thread to the given address, with what came back. */
	private static class Request extends JsonThread {
		private final String mUrl;
		LoadResult mParsed;
		LoadResult mError;

		Request(String url) throws InterruptedException {
			mUrl = url;
			start();
			join();
		}

		@Override
		protected String getFullUrl() {
			return mUrl;
		}

		@Override
		protected void onParsed(LoadResult result) {
			mParsed = result;
		}

		@Override
		protected void onError(LoadResult result) {
			mError = result;
		}
	}

	@Test
	public void aCode200IsParsedAndAnyOtherCodeIsAnError() throws InterruptedException {
		Request ok = new Request("//webservice.example/android/WelcomeSoundV2/doo/enable_notification/?registration_id=r1");
		assertEquals(200, ok.mParsed.getCode());
		assertNull(ok.mError);

		Request refused = new Request("//api.service.example/android/WelcomeSoundV2/doo/set_profile/?guid=g1001");
		assertNull(refused.mParsed);
		assertEquals(403, refused.mError.getCode());
		assertEquals("Abonnement requis", refused.mError.getMessage());
	}

	@Test
	public void anUnreachableServerIsAnError() throws InterruptedException {
		// HttpGetThread answers null for a failed connection, which JsonThread reports as an error.
		for (String url : new String[] { "//localhost:1/", "//nowhere.invalid/" }) {
			Request unreachable = new Request(url);
			assertNull(unreachable.mParsed);
			assertTrue(unreachable.mError.isError());
		}
	}
}
