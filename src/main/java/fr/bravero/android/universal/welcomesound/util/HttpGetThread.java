/*
 * Base thread for plain HTTP GET requests. One HttpGet is kept between calls and is rebuilt lazily
 * with the User-Agent header. getUriContents points it at a URI without a scheme, runs it with a
 * fresh DefaultHttpClient and reads the whole body as text, one "\n" per line. Subclasses call
 * getUriContents from their run method.
 */
package fr.bravero.android.universal.welcomesound.util;

import android.util.Log;

import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetThread extends Thread {

	private final String TAG = "HttpGetThread";

	private HttpGet mRequest;

	public HttpGetThread() {
		initRequest();
	}

	private void initRequest() {
		if (mRequest == null) {
			mRequest = new HttpGet();
			setHeader("User-Agent", WelcomeSoundApplication.USER_AGENT);
		}
	}

	public void setHeader(String name, String value) {
		initRequest();
		mRequest.setHeader(name, value);
	}

	protected String getUriContents(final String uri) throws URISyntaxException, Exception {
		initRequest();
		Log.i(TAG, "getUriContents(" + uri + ")");
		// The three-argument URI constructor puts "http:" before the given scheme-specific part
		// and quotes illegal characters, so callers pass "//host/path?query".
		URI uriObj = new URI("http", uri, null);
		mRequest.setURI(uriObj);
		HttpClient httpclient = new DefaultHttpClient();
		String response = null;
		try {
			HttpResponse responseObj = httpclient.execute(mRequest);
			HttpEntity httpentity = responseObj.getEntity();
			final InputStream is = httpentity.getContent();
			response = convertStreamToString(is);
			httpentity.consumeContent();
			// After a successful read the request is dropped, so the next call rebuilds it;
			// headers set earlier with setHeader are gone, and only User-Agent is restored.
			mRequest = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Null when an IOException was caught above.
		return response;
	}

	protected String convertStreamToString(final InputStream is) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		final StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		try {
			reader.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
