package fr.bravero.android.universal.welcomesound.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.bravero.android.universal.welcomesound.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * ImageView showing a picture kept in a local file, fetched from a remote address when the file
 * does not exist yet. Decoded pictures are kept in a memory cache shared by all the views.
 */
public class RemoteImageView extends ImageView {

	private static final String TAG = "RemoteImageView";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** Decoded pictures, keyed by local path and sample size. */
	private static final HashMap<String, SoftReference<Bitmap>> sCache = new HashMap<String, SoftReference<Bitmap>>();

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private String mLocalURI;
	private String mRemoteURI;
	private int mDefaultResource;
	private int mSampleSize = 1;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param path file where the picture is kept, e.g. cacheDir/products/guid.jpg
	 */
	public void setLocalURI(String path) {
		mLocalURI = path;
	}

	/**
	 * @param url address the picture is fetched from when the local file is missing
	 */
	public void setRemoteURI(String url) {
		mRemoteURI = url;
	}

	/**
	 * @param resId drawable shown while the picture is missing or loading
	 */
	public void setDefaultResource(int resId) {
		mDefaultResource = resId;
	}

	/**
	 * @param n BitmapFactory.Options.inSampleSize used when decoding the local file (1 = full size)
	 */
	public void setSampleSize(int n) {
		mSampleSize = n < 1 ? 1 : n;
	}

	/**
	 * Shows the picture from the memory cache or the local file; otherwise shows the default
	 * resource and fetches the remote picture in the background into the local file.
	 */
	public void loadImage() {
		final String localURI = mLocalURI;
		final String remoteURI = mRemoteURI;
		final int sampleSize = mSampleSize;

		if (localURI == null) {
			showDefault();
			return;
		}

		Bitmap bitmap = getCached(localURI, sampleSize);
		if (bitmap == null) {
			bitmap = decodeFile(localURI, sampleSize);
		}
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}

		showDefault();
		if (remoteURI == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				if (!download(remoteURI, new File(localURI))) {
					return;
				}
				final Bitmap loaded = decodeFile(localURI, sampleSize);
				if (loaded == null) {
					return;
				}
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been recycled for another picture meanwhile
						if (localURI.equals(mLocalURI) && remoteURI.equals(mRemoteURI)) {
							setImageBitmap(loaded);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Forgets the URIs, so a pending load is not shown, and clears the picture.
	 */
	public void reset() {
		mLocalURI = null;
		mRemoteURI = null;
		setImageDrawable(null);
	}

	/**
	 * Empties the memory cache shared by all the views.
	 */
	public static void clearCache() {
		synchronized (sCache) {
			sCache.clear();
		}
	}

	private void showDefault() {
		if (mDefaultResource != 0) {
			setImageResource(mDefaultResource);
		} else {
			setImageDrawable(null);
		}
	}

	private static String cacheKey(String path, int sampleSize) {
		return sampleSize > 1 ? path + "@" + sampleSize : path;
	}

	private static Bitmap getCached(String path, int sampleSize) {
		synchronized (sCache) {
			SoftReference<Bitmap> ref = sCache.get(cacheKey(path, sampleSize));
			return ref != null ? ref.get() : null;
		}
	}

	/**
	 * Decodes the local file and puts it in the memory cache; null if it is missing or empty.
	 */
	private static Bitmap decodeFile(String path, int sampleSize) {
		File file = new File(path);
		if (!file.exists() || file.length() == 0) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "decodeFile(" + path + ") ran out of memory", e);
			return null;
		}
		if (bitmap == null) {
			// Not a picture: drop it so that it is fetched again
			Logger.e(TAG, "decodeFile(" + path + "): not a picture");
			file.delete();
			return null;
		}
		synchronized (sCache) {
			sCache.put(cacheKey(path, sampleSize), new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	/**
	 * Writes the remote content into the file, through a temporary file so that a failed fetch
	 * leaves nothing behind. Blocking.
	 */
	private static boolean download(String url, File file) {
		if (url.startsWith("//")) {
			url = "http:" + url;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}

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
				Logger.e(TAG, "download(" + url + "): HTTP " + code);
				return false;
			}
			is = connection.getInputStream();
			tmp = File.createTempFile(file.getName(), ".tmp", parent);
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			os = null;
			if (tmp.length() == 0 || !tmp.renameTo(file)) {
				Logger.e(TAG, "download(" + url + "): nothing saved to " + file);
				return false;
			}
			tmp = null;
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "download(" + url + ") failed", e);
			return false;
		} finally {
			closeQuietly(os);
			closeQuietly(is);
			if (tmp != null) {
				tmp.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
