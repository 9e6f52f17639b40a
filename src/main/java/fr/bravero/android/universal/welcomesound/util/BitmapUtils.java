package fr.bravero.android.universal.welcomesound.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers to fetch pictures from the network.
 */
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private BitmapUtils() {
	}

	/**
	 * Fetches a picture over HTTP and decodes it. Blocking: call it off the UI thread.
	 *
	 * @param url address of the picture; a scheme-less "//host/path" address is read as http
	 * @return the decoded picture, or null when the fetch or the decoding fails
	 */
	public static Bitmap loadBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (url.startsWith("//")) {
			url = "http:" + url;
		}

		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, "loadBitmap(" + url + "): HTTP " + code);
				return null;
			}
			is = connection.getInputStream();

			// Reading all the bytes first avoids decoding a stream cut short by a slow network
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				Logger.e(TAG, "loadBitmap(" + url + "): not a picture");
			}
			return bitmap;
		} catch (Exception e) {
			Logger.e(TAG, "loadBitmap(" + url + ") failed", e);
			return null;
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "loadBitmap(" + url + ") ran out of memory", e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
