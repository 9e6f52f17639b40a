package fr.bravero.android.universal.welcomesound.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a sound preview: the file is fetched in the background into cacheDir/preview/, then
 * played with a MediaPlayer. Listeners are called on the main thread.
 */
public class StreamingMediaPlayer {

	private static final String TAG = "StreamingMediaPlayer";

	private static final String PREVIEW_DIR = "preview";
	private static final int PROGRESS_PERIOD = 200;
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** Progress of the playback, from 0 to 1. */
	public static interface OnProgressChangeListener {
		public void onProgress(StreamingMediaPlayer player, float progress);
	}

	/** End of the playback. */
	public static interface OnCompletionListener {
		public void onCompletion();
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mInterrupted;
	private Thread mFetchThread;
	private MediaPlayer mMediaPlayer;

	private OnProgressChangeListener mOnProgressChangeListener;
	private OnCompletionListener mOnCompletionListener;

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mInterrupted || mMediaPlayer == null) {
				return;
			}
			try {
				if (mMediaPlayer.isPlaying()) {
					int duration = mMediaPlayer.getDuration();
					if (duration > 0 && mOnProgressChangeListener != null) {
						float progress = (float) mMediaPlayer.getCurrentPosition() / duration;
						mOnProgressChangeListener.onProgress(StreamingMediaPlayer.this, progress);
					}
				}
			} catch (IllegalStateException e) {
				Logger.e(TAG, "Progress unavailable", e);
			}
			if (!mInterrupted && mMediaPlayer != null) {
				mHandler.postDelayed(this, PROGRESS_PERIOD);
			}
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
	 * URL&gt; (kept from an earlier fetch if it is there and not empty) and plays it.
	 * Returns at once.
	 *
	 * @throws IOException if the URL is empty
	 */
	public void startStreaming(final String url) throws IOException {
		if (url == null || url.length() == 0) {
			throw new IOException("No URL to stream");
		}
		final File file = getPreviewFile(url);
		Logger.i(TAG, "startStreaming(" + url + ") to " + file);

		mFetchThread = new Thread() {
			@Override
			public void run() {
				if (!(file.exists() && file.length() > 0) && !download(url, file)) {
					return;
				}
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
	 * Stops the fetch and the playback and releases the player. Safe to call more than once.
	 */
	public void interrupt() {
		mInterrupted = true;
		mHandler.removeCallbacksAndMessages(null);
		if (mFetchThread != null) {
			mFetchThread.interrupt();
			mFetchThread = null;
		}
		releasePlayer();
	}

	private File getPreviewFile(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end != -1) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end != -1) {
			path = path.substring(0, end);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = Integer.toHexString(url.hashCode());
		}
		return new File(new File(mContext.getCacheDir(), PREVIEW_DIR), name);
	}

	/**
	 * Main thread: plays the fetched file.
	 */
	private void play(File file) {
		if (mInterrupted) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		mMediaPlayer = player;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.i(TAG, "Playback completed");
				mHandler.removeCallbacks(mProgressUpdater);
				releasePlayer();
				if (!mInterrupted && mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "Playback error " + what + "/" + extra);
				// false: the completion listener is called next
				return false;
			}
		});
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			Logger.e(TAG, "Cannot play " + file, e);
			releasePlayer();
			return;
		}
		mHandler.post(mProgressUpdater);
	}

	private void releasePlayer() {
		MediaPlayer player = mMediaPlayer;
		mMediaPlayer = null;
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started or already stopped
			}
			player.release();
		}
	}

	/**
	 * Fetch thread: writes the remote content into the file, through a temporary file so that a
	 * failed or interrupted fetch leaves nothing behind.
	 */
	private boolean download(String url, File file) {
		if (url.startsWith("//")) {
			url = "http:" + url;
		}
		File parent = file.getParentFile();
		parent.mkdirs();

		HttpURLConnection connection = null;
		InputStream is = null;
		OutputStream os = null;
		File tmp = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, "Fetch of " + url + " failed: HTTP " + code);
				return false;
			}
			is = connection.getInputStream();
			tmp = File.createTempFile(file.getName(), ".tmp", parent);
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				if (mInterrupted) {
					Logger.i(TAG, "Fetch of " + url + " interrupted");
					return false;
				}
				os.write(buffer, 0, read);
			}
			os.close();
			os = null;
			if (mInterrupted || tmp.length() == 0 || !tmp.renameTo(file)) {
				return false;
			}
			tmp = null;
			return true;
		} catch (Exception e) {
			if (!mInterrupted) {
				Logger.e(TAG, "Fetch of " + url + " failed", e);
			}
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (tmp != null) {
				tmp.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
