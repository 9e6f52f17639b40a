/*
 * Turns HttpGetThread into a JSON request thread. Parameters gathered with setParameter become the
 * query string of a fixed web service address, run fetches it, and the body's "code" decides
 * between success and error. Subclasses override the empty hooks: on success parse and then
 * onParsed are called, in that order; on any failure onError is called; all of them run on this
 * thread. LoadResult carries the code and message to those hooks.
 */
package fr.bravero.android.universal.welcomesound.util;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonThread extends HttpGetThread {

	protected static final String TAG = "JsonThread";

	private String mUrlHandler;

	/**
	 * Values are stored as strings; setting a key again replaces its value.
	 */
	private final HashMap<String, String> mParameters = new HashMap<String, String>();

	public JsonThread() {
		super();
	}

	public void setUrlHandler(String urlHandler) {
		mUrlHandler = urlHandler;
	}

	public void setParameter(String key, String value) {
		mParameters.put(key, value);
	}

	public void setParameter(String key, int value) {
		mParameters.put(key, Integer.toString(value));
	}

	public boolean hasParameter(String key) {
		return mParameters.containsKey(key);
	}

	public String getStringParameter(String key) {
		return hasParameter(key) ? mParameters.get(key) : null;
	}

	/**
	 * A missing key gives 0; a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getIntParameter(String key) {
		String value = getStringParameter(key);
		return (value != null ? Integer.parseInt(value) : 0);
	}

	/**
	 * Builds the scheme-less URL passed to getUriContents. Values are URL-encoded as UTF-8 and
	 * keys are not, and pairs follow HashMap order, which is unspecified. For example
	 * registration_id "a b" gives ".../enable_notification/?registration_id=a+b"; with no
	 * parameters no "?" is added.
	 */
	protected String getFullUrl() {
		String url = "//webservice.example/android/WelcomeSoundV2/doo/enable_notification/";
		Set<Map.Entry<String, String>> entrySet = mParameters.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
		String parametersGetUrlString = "";
		for (int index = 0; iterator.hasNext(); index++) {
			final Map.Entry<String, String> parameter = iterator.next();

			try {
				parametersGetUrlString += (index > 0 ? "&" : "")
						+ String.format("%s=%s", parameter.getKey(), URLEncoder.encode(parameter.getValue(), "UTF-8"));
			} catch (Exception e) {
				// Falls back to the raw value if encoding throws.
				parametersGetUrlString += (index > 0 ? "&" : "")
						+ String.format("%s=%s", parameter.getKey(), parameter.getValue());
			}
		}
		if (parametersGetUrlString.length() > 0) {
			url += "?" + parametersGetUrlString;
		}
		return url;
	}

	@Override
	public void run() {
		final String fullUrl = getFullUrl();

		try {
			final String response = getUriContents(fullUrl);
			Logger.i(TAG, "RESPONSE (http:" + fullUrl + "): " + response);
			// A body that is not valid JSON makes this constructor throw, which ends in the
			// generic branch with ERROR_CODE_UNKNOWN_ERROR.
			final JSONObject json = new JSONObject(response);
			final LoadResult result = parseResult(json);
			if (!result.isError()) {
				parse(json);
				onParsed(result);
			} else {
				onError(result);
			}
		} catch (HttpHostConnectException e) {
			Logger.e(TAG, "HttpHostConnectException: " + fullUrl, e);
			onError(new LoadResult(LoadResult.ERROR_CODE_CONNECTION_REFUSED, e.getMessage()));
		} catch (UnknownHostException e) {
			Logger.e(TAG, "UnknownHostException: " + fullUrl, e);
			onError(new LoadResult(LoadResult.ERROR_CODE_UNKNOWN_HOST, e.getMessage()));
		} catch (Exception e) {
			Logger.e(TAG, "Exception: " + fullUrl, e);
			onError(new LoadResult(LoadResult.ERROR_CODE_UNKNOWN_ERROR, e.getMessage()));
		}
	}

	protected void parse(final JSONObject json) throws Exception {

	}

	protected void onParsed(final LoadResult result) {

	}

	protected void onError(final LoadResult result) {

	}

	/**
	 * If "code" is missing or not an integer, the JSONException message is used and the code stays
	 * ERROR_CODE_UNKNOWN_ERROR. "message" is optional and defaults to the fixed text.
	 */
	protected LoadResult parseResult(JSONObject json) {
		String message = "Erreur inconnue";
		int code = LoadResult.ERROR_CODE_UNKNOWN_ERROR;
		try {
			code = json.getInt("code");
			if (json.has("message")) {
				message = json.getString("message");
			}
		} catch (JSONException e) {
			message = e.getMessage();
		}
		Logger.i(TAG, "code: " + code + " / message: " + message);
		return new LoadResult(code, message);
	}

	public static class LoadResult {
		public static final int ERROR_CODE_SEND_COMMENT = 501;
		public static final int ERROR_CODE_JSON_EXCEPTION = -4;
		public static final int ERROR_CODE_CONNECTION_REFUSED = -3;
		public static final int ERROR_CODE_UNKNOWN_HOST = -2;
		public static final int ERROR_CODE_UNKNOWN_ERROR = -1;
		public static final int SUCCESS_CODE = 200;

		private final int mCode;
		private final String mMessage;

		public LoadResult(int code, String message) {
			mCode = code;
			mMessage = message;
		}

		/**
		 * Any code other than SUCCESS_CODE counts as an error, including other 2xx values and the
		 * negative local codes.
		 */
		public boolean isError() {
			return mCode != SUCCESS_CODE;
		}

		public int getCode() {
			return mCode;
		}

		public String getMessage() {
			return mMessage;
		}
	}
}
