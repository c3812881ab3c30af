/*
 * Loads images packed in an assets zip into ImageViews, keeping decoded bitmaps in a size-bounded
 * LRU cache held by a fragment from the activity's fragment manager. loadImage sets a cached
 * bitmap at once; on a miss it starts a background task that reads the image through
 * CloudConfigFileManager, caches it, then sets it on the view if the view still exists.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipException;

import me.welretor.image.Utils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CloudConfigFileManager.ImageType;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class ZipAssetLoader {

	private static final String TAG = LogUtils.getTag(ZipAssetLoader.class);

	/**
	 * Limit of 1024 * 1024 * 2 = 2,097,152, counted in the units sizeOf returns.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 2;

	private LruCache<String, Bitmap> mDecodedZipImageCache;
	private Context mContext;

	public ZipAssetLoader(FragmentActivity activity) {
		// The cache lives in a retained fragment so decoded images survive configuration changes
		ZipImageCacheProviderFragment zipCacheProviderFragment = ZipImageCacheProviderFragment.findOrCreateCacheProviderFragment(activity.getSupportFragmentManager());
		// Null on first use, which triggers creation of the cache below.
		mDecodedZipImageCache = (LruCache<String, Bitmap>) zipCacheProviderFragment.getObject();
		if (mDecodedZipImageCache == null) {
			mDecodedZipImageCache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Entries are weighed by bitmap size, so the limit counts what
					// Utils.getBitmapSize reports rather than the number of entries.
					return Utils.getBitmapSize(bitmap);
				}
			};
			// Storing the cache back lets later loaders for the same activity reuse it.
			zipCacheProviderFragment.setObject(mDecodedZipImageCache);
		}
		mContext = activity;
	}

	public void loadImage(ImageView imageView, String imgName, ImageType type) {
		Bitmap bitmap = null;

		if (mDecodedZipImageCache != null)
			bitmap = mDecodedZipImageCache.get(imgName);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ZipImageWorkerTask task = new ZipImageWorkerTask(imageView, type);
			// Each miss starts its own task, so two loads of one name before the first finishes
			// both decode it.
			task.execute(imgName);
		}
	}

	private class ZipImageWorkerTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * A pending task does not keep the view alive; if it is gone, decoding is skipped.
		 */
		private final WeakReference<ImageView> imageViewReference;

		private final ImageType mType;

		public ZipImageWorkerTask(ImageView imageView, ImageType type) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mType = type;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String imgName = params[0];

			Bitmap bitmap = null;
			ImageView imageView = imageViewReference.get();

			if (imageView != null) {
				try {
					bitmap = getBitmapFromFleCache(imgName);
					if (bitmap != null) {
						mDecodedZipImageCache.put(imgName, bitmap);
						return bitmap;
					}
				} catch (ZipException e) {
					// On any caught failure null is returned, so onPostExecute leaves the view
					// unchanged.
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				} catch (NullPointerException e) {
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				} catch (IOException e) {
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			// Rechecked because the view may be collected while decoding ran.
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		private Bitmap getBitmapFromFleCache(String imgName) throws ZipException, NullPointerException, IOException {
			Bitmap bitmap = null;
			if (mContext != null) {
				bitmap = CloudConfigFileManager.readImageFromAssetsZip(imgName, mContext, mType);
			}
			return bitmap;
		}

	}
}
