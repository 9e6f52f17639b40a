/*
 * Sends a notification subscription request in the background and reports the outcome to
 * registered listeners. Each send starts a new SubscribeThread, a JsonThread that adds the
 * registration key as a parameter. Its success and error hooks forward the LoadResult, with the
 * caller's done flag, to every success or error listener. Listeners are therefore called on that
 * worker thread, not on the caller's thread.
 */
package fr.bravero.android.universal.welcomesound.util;

import java.util.LinkedList;

import org.json.JSONException;

public class SubscribeNotificationDiscovery {

	public static interface OnSubscribeListener {
		public void onSubscribeSent(final JsonThread.LoadResult result, final boolean done);
	}

	public static interface OnSubscribeErrorListener {
		public void onSubscribeError(final JsonThread.LoadResult result, final boolean done);
	}

	private LinkedList<OnSubscribeListener> mOnSubscribeListener = new LinkedList<SubscribeNotificationDiscovery.OnSubscribeListener>();

	private LinkedList<OnSubscribeErrorListener> mOnSubscribeErrorListener = new LinkedList<SubscribeNotificationDiscovery.OnSubscribeErrorListener>();

	public void send(final String idUser, final boolean done) {
		send(idUser, done, null);

	}

	/**
	 * A null keySender sends the request with no parameters. The catch turns a JSONException from
	 * the constructor into an error callback with ERROR_CODE_JSON_EXCEPTION.
	 */
	public void send(final String idUser, final boolean done, final String keySender) {
		try {
			JsonThread thread = new SubscribeThread(idUser, done, keySender);
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
			fireError(new JsonThread.LoadResult(JsonThread.LoadResult.ERROR_CODE_JSON_EXCEPTION, e.getMessage()), done);
		}
	}

	public void addSubscribeListener(final OnSubscribeListener listener) {
		mOnSubscribeListener.add(listener);
	}

	/**
	 * Clears the success and error listeners together.
	 */
	public void clearSubscribeListener() {
		mOnSubscribeListener.clear();
		mOnSubscribeErrorListener.clear();
	}

	/**
	 * Adds to the list rather than replacing it, so repeated calls register several error
	 * listeners.
	 */
	public void setSubscribeErrorListener(final OnSubscribeErrorListener listener) {
		mOnSubscribeErrorListener.add(listener);
	}

	private class SubscribeThread extends JsonThread {
		/**
		 * Passed back unchanged to every listener callback.
		 */
		boolean mDone;

		public SubscribeThread(final String idUser, final boolean done, final String keySender) throws JSONException {
			super();
			mDone = done;
			if (keySender != null) {
				setParameter("registration_id", keySender);
			}
		}

		@Override
		protected void onParsed(final LoadResult result) {
			fireSuccess(result, mDone);
		}

		@Override
		protected void onError(final LoadResult result) {
			fireError(result, mDone);
		}

	}

	private void fireSuccess(final JsonThread.LoadResult result, final boolean done) {
		for (final OnSubscribeListener listener : mOnSubscribeListener) {
			Logger.i("fireSuccess " + listener);
			listener.onSubscribeSent(result, done);
		}
	}

	private void fireError(final JsonThread.LoadResult result, final boolean done) {
		for (final OnSubscribeErrorListener listener : mOnSubscribeErrorListener) {
			listener.onSubscribeError(result, done);
		}
	}

}
