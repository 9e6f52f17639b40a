/*
 * Downloads a preview file on a background thread, then plays it from the cache with a MediaPlayer
 * on the main thread. startStreaming spawns the fetch, and the end of the fetch posts play. play
 * starts playback and a progress loop that repeats every PROGRESS_PERIOD ms until completion or
 * interrupt. interrupt sets a volatile flag read by the fetch loop and by play, drops queued
 * main-thread work and releases the player.
 */
package fr.bravero.android.universal.welcomesound.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Plays a preview: the file is fetched in the background into cacheDir/preview/, then played
 * with a MediaPlayer. Listeners are called on the main thread.
 */
public class StreamingMediaPlayer {

	private static final String TAG = "StreamingMediaPlayer";

	private static final int PROGRESS_PERIOD = 200;

	/** Progress of the playback, from 0 to 1. */
	public static interface OnProgressChangeListener {
		public void onProgress(StreamingMediaPlayer player, float progress);
	}

	/** End of the playback. */
	public static interface OnCompletionListener {
		public void onCompletion();
	}

	private final Context mContext;
	/**
	 * The handler is bound to the main looper, so play, the progress ticks and the completion
	 * listener run there, whichever thread posts.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The flag is never reset, so after interrupt this instance writes no fetched data and never
	 * plays again.
	 */
	private volatile boolean mInterrupted;
	private Thread mFetchThread;
	private MediaPlayer mMediaPlayer;

	private OnProgressChangeListener mOnProgressChangeListener;
	private OnCompletionListener mOnCompletionListener;

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// A zero duration is skipped so the ratio never divides by zero. At 1500 ms of 3000 ms
			// the listener receives 0.5.
			if (mMediaPlayer != null && mMediaPlayer.getDuration() > 0 && mOnProgressChangeListener != null) {
				mOnProgressChangeListener.onProgress(StreamingMediaPlayer.this,
						(float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration());
			}
			// The updater reposts itself even when it reported nothing; only removeCallbacks or
			// interrupt ends the loop.
			mHandler.postDelayed(this, PROGRESS_PERIOD);
		}
	};

	public StreamingMediaPlayer(Context context) {
		mContext = context;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		mOnProgressChangeListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Fetches the preview in the background into cacheDir/preview/&lt;last path segment of the
	 * URL&gt; and plays it. Returns at once.
	 */
	public void startStreaming(final String url) throws IOException {
		if (url == null || url.length() == 0) {
			throw new IOException("No URL to stream");
		}
		// The local name is the URL's last path segment: a URL ending in /previews/song.mp3 lands
		// in cacheDir/preview/song.mp3. Two URLs with the same last segment share one file.
		final File file = new File(new File(mContext.getCacheDir(), "preview"), Uri.parse(url).getLastPathSegment());
		Logger.i(TAG, "startStreaming(" + url + ") to " + file);

		mFetchThread = new Thread() {
			@Override
			public void run() {
				try {
					file.getParentFile().mkdirs();
					InputStream is = new URL(url).openStream();
					OutputStream os = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int read;
					// The flag is checked after each 8 KB read, so an interrupt stops writing
					// within one buffer.
					while ((read = is.read(buffer)) != -1 && !mInterrupted) {
						os.write(buffer, 0, read);
					}
					os.close();
					is.close();
				} catch (IOException e) {
					Logger.e(TAG, "Fetch of " + url + " failed", e);
					// When the fetch fails, nothing is played and no listener is called.
					return;
				}
				// Playback is handed to the main thread; interrupt removes this post if it has not
				// run yet.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						play(file);
					}
				});
			}
		};
		mFetchThread.start();
	}

	/**
	 * Stops the fetch and the playback and releases the player.
	 */
	public void interrupt() {
		mInterrupted = true;
		// Passing null removes every pending post, both the progress ticks and a queued play.
		mHandler.removeCallbacksAndMessages(null);
		if (mFetchThread != null) {
			mFetchThread.interrupt();
		}
		releasePlayer();
	}

	private void play(File file) {
		// Covers a play that was already dequeued when interrupt ran.
		if (mInterrupted) {
			return;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The progress loop stops before the player is released, so no tick reads a
				// released player.
				mHandler.removeCallbacks(mProgressUpdater);
				releasePlayer();
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion();
				}
			}
		});
		try {
			mMediaPlayer.setDataSource(file.getAbsolutePath());
			// prepare is synchronous and reads the local file on the main thread.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Logger.e(TAG, "Cannot play " + file, e);
			// If setting the source or preparing fails, the player is released; the progress loop
			// is not started and the completion listener is not called.
			releasePlayer();
			return;
		}
		mHandler.post(mProgressUpdater);
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
