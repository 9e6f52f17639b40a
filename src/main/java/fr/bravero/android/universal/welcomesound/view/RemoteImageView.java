/*
 * An ImageView that shows a picture from a local path. Until the picture exists it shows a default
 * resource, while a background thread fetches the remote address, saves the result as JPEG at the
 * local path and then decodes it from that file. Decoding goes through a static map keyed by path
 * and guarded by the map's own lock, so views showing the same path share one Bitmap. The URIs,
 * default resource and sample size must be set before loadImage.
 */
package fr.bravero.android.universal.welcomesound.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.bravero.android.universal.welcomesound.util.BitmapUtils;
import fr.bravero.android.universal.welcomesound.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * ImageView showing a picture kept in a local file, fetched from a remote address when the file
 * does not exist yet. Decoded pictures are kept in a memory cache shared by all the views.
 */
public class RemoteImageView extends ImageView {

	private static final String TAG = "RemoteImageView";

	/** Decoded pictures, keyed by local path. */
	private static final HashMap<String, Bitmap> sCache = new HashMap<String, Bitmap>();

	private String mLocalURI;
	private String mRemoteURI;
	private int mDefaultResource;
	/**
	 * A value of 1 decodes at full size; 2 halves each side, leaving a quarter of the pixels.
	 */
	private int mSampleSize = 1;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocalURI(String path) {
		mLocalURI = path;
	}

	public void setRemoteURI(String url) {
		mRemoteURI = url;
	}

	public void setDefaultResource(int resId) {
		mDefaultResource = resId;
	}

	/**
	 * @param n BitmapFactory.Options.inSampleSize used when decoding the local file
	 */
	public void setSampleSize(int n) {
		mSampleSize = n;
	}

	/**
	 * Shows the picture from the memory cache or the local file; otherwise shows the default
	 * resource and fetches the remote picture in the background into the local file.
	 */
	public void loadImage() {
		// The URIs are copied so the thread and its post use this call's values, even if the
		// setters run again in the meantime.
		final String localURI = mLocalURI;
		final String remoteURI = mRemoteURI;

		Bitmap bitmap = decode(localURI);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}
		setImageResource(mDefaultResource);

		new Thread() {
			@Override
			public void run() {
				Bitmap remote = BitmapUtils.loadBitmap(remoteURI);
				if (remote == null) {
					return;
				}
				try {
					// Parent folders are created so the first save into a new cache folder can
					// succeed.
					new File(localURI).getParentFile().mkdirs();
					FileOutputStream os = new FileOutputStream(localURI);
					remote.compress(Bitmap.CompressFormat.JPEG, 90, os);
					os.close();
				} catch (Exception e) {
					Logger.e(TAG, "Cannot save " + localURI, e);
				}
				// post runs the update on the UI thread. The image is decoded from the saved file,
				// so it honours the sample size and goes into the cache.
				post(new Runnable() {
					public void run() {
						// The view may have been recycled for another picture meanwhile.
						if (localURI.equals(mLocalURI)) {
							setImageBitmap(decode(localURI));
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Forgets the URIs, so that a pending load is not shown, and clears the picture.
	 */
	public void reset() {
		mLocalURI = null;
		mRemoteURI = null;
		setImageDrawable(null);
	}

	public static void clearCache() {
		synchronized (sCache) {
			sCache.clear();
		}
	}

	private Bitmap decode(String path) {
		synchronized (sCache) {
			Bitmap bitmap = sCache.get(path);
			// A missing or empty file reports length 0 and is not decoded. A failed decode is not
			// cached, so the next call tries again.
			if (bitmap == null && new File(path).length() > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = mSampleSize;
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null) {
					sCache.put(path, bitmap);
				}
			}
			return bitmap;
		}
	}
}
