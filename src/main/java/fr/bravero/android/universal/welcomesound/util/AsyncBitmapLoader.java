/*
 * Loads bitmaps by URL and caches them as PNG files, named after a key the caller supplies, in one
 * directory. loadBitmap answers at once from the disk cache. On a miss it downloads on a new
 * thread, writes the file, and posts the result through a Handler, so the callback runs on the
 * thread whose looper the loader was created with. A zero-length file marks a download in
 * progress, and getCachedBitmap treats it as a miss.
 */
package fr.bravero.android.universal.welcomesound.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class AsyncBitmapLoader {

	private static final String TAG = "AsyncBitmapLoader";

	private final String mCachePath;

	public AsyncBitmapLoader(String cachePath) {
		mCachePath = cachePath;
	}

	public static interface AsyncBitmapCallback {
		public abstract void bitmapLoaded(Bitmap bitmap, String url, String cacheKey);
	}

	/**
	 * Unpacks the message posted by the download thread and invokes its callback on this handler's
	 * looper thread; a null callback is skipped.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			AsyncMessageObject obj = (AsyncMessageObject) message.obj;
			if (obj.mCallback != null) {
				obj.mCallback.bitmapLoaded(obj.mBitmap, obj.mUrl, obj.mUid);
			}
		}
	};

	public class AsyncMessageObject {

		public AsyncBitmapCallback mCallback;
		public Bitmap mBitmap;
		public String mUrl;
		public String mUid;

		public AsyncMessageObject(Bitmap bitmap, String url, String uid, AsyncBitmapCallback callback) {
			mBitmap = bitmap;
			mUrl = url;
			mUid = uid;
			mCallback = callback;
		}

	}

	/**
	 * Returns the cached bitmap, or null when a download has been started; in that case the bitmap
	 * arrives later through the callback.
	 */
	public Bitmap loadBitmap(final String url, final String uid, final AsyncBitmapCallback callback) {
		Bitmap bitmap = getCachedBitmap(uid);
		if (bitmap == null) {
			final File file = getFile(uid);

			// pre-creating a 0-size file to avoid doublons from another loading
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception e) {
					Log.i("Error", "while pre-creating cache " + e.getLocalizedMessage());
				}
			}

			final Thread t = new Thread() {
				public void run() {
					final Bitmap bmp = BitmapUtils.loadBitmap(url);
					if (bmp != null) {
						bmp.setDensity(70);
						save(bmp, uid);
						Message message = handler.obtainMessage(0, new AsyncMessageObject(bmp, url, uid, callback));
						handler.sendMessage(message);
					} else {
						// A failed download removes the zero-length placeholder, so a later call
						// can try again.
						file.delete();
					}
				}
			};
			t.start();
		}
		return bitmap;
	}

	private File getFile(final String uid) {
		return new File(mCachePath, uid + ".png");
	}

	public Bitmap getCachedBitmap(final String uid) {
		Bitmap bmp = null;

		final File file = getFile(uid);
		if (file.exists() && file.length() != 0) {
			bmp = BitmapFactory.decodeFile(file.getPath());
		}
		return bmp;
	}

	public Bitmap save(Bitmap bitmap, String cacheKey) {
		File file = getFile(cacheKey);
		file.getParentFile().mkdirs();
		try {
			Logger.i(TAG, "Save cache : " + file.getCanonicalPath());
			FileOutputStream fileOS = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOS);
			fileOS.close();
			file.createNewFile();
		} catch (Exception e) {
			Log.i("Error", "while saving cache " + e.getLocalizedMessage());
			file.delete();
		}
		return bitmap;
	}
}
