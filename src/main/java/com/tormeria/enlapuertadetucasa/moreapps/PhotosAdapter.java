/*
 * Pages a ViewPager through a photo collection whose list of image URLs comes from a JSON file
 * kept in app storage and fetched again from the network once it is over 24 hours old. The
 * constructor starts a background DownloadCollectionTask. That task loads or downloads the list,
 * publishes the page count through setNumPhotos, then saves each missing image to a numbered file
 * and marks it in imageReady. instantiateItem reads those files through loadImage. When a page is
 * not ready and no task is running, loadImage starts another task limited to missing images. The
 * task and the UI thread share the volatile fields position, numPhotos, imageReady and
 * networkIssues, and onProgressUpdate redraws the pager when a finished image lies near the
 * current page.
 */
package com.tormeria.enlapuertadetucasa.moreapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormeria.enlapuertadetucasa.R;
import com.tormeria.enlapuertadetucasa.beans.Collection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PhotosAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private static final String COLLECTION = "collection";
	private static final String COLLECTION_IMAGE = "collectionImage";

	private final PhotosActivity activity;
	/**
	 * Layouts are reused by page index modulo 3, so no more than three photo layouts are ever
	 * inflated.
	 */
	private final RelativeLayout[] layoutCache = new RelativeLayout[3];

	private final Animation spinnerAnimation;
	private volatile DownloadCollectionTask collectionTask;
	/**
	 * Last page index passed to instantiateItem; the task compares its progress values against it
	 * to decide whether to redraw.
	 */
	private volatile int position;
	private volatile int numPhotos = 0;
	private final String imagePath;
	private Collection collection;
	private volatile boolean networkIssues = false;
	/**
	 * Null until the task knows the photo count; entry i becomes true once file i holds an image
	 * that decodes.
	 */
	private volatile boolean[] imageReady;

	public PhotosAdapter(PhotosActivity activity) {
		this.activity = activity;
		// Image files are named by appending the page index, so page 2 reads
		// "<filesDir>/collection/collectionImage2".
		imagePath = activity.getFilesDir() + "/" + COLLECTION + "/" + COLLECTION_IMAGE;
		spinnerAnimation = AnimationUtils.loadAnimation(activity, R.anim.spinner_animation);
		// A full task, not one limited to missing images, so a stale list can be replaced when the
		// adapter is created.
		collectionTask = new DownloadCollectionTask(false);
		collectionTask.execute();
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		// Stays zero until the task has a collection, so the pager shows no pages before then.
		return numPhotos;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		this.position = position;
		RelativeLayout item = null;
		ViewHolder holder = null;
		Bitmap bitmap = loadImage(position);
		// Page 4 uses slot 1, taking over the layout last used for page 1 or page 7.
		int cachePosition = position % 3;
		if (layoutCache[cachePosition] == null) {
			item = (RelativeLayout) View.inflate(activity, R.layout.photos_item, null);
			layoutCache[cachePosition] = item;
			holder = new ViewHolder();
			holder.photo = (ImageView) item.findViewById(R.id.collectionImage);
			holder.spinner = item.findViewById(R.id.customSpinner);
			holder.spinnerBg = item.findViewById(R.id.customSpinnerBg);
			holder.logo = item.findViewById(R.id.collectionLogo);
			holder.message = item.findViewById(R.id.collectionMessage);
			holder.photo.setWillNotCacheDrawing(true);
			item.setTag(holder);
		} else {
			item = layoutCache[cachePosition];
			// The cast expects the first child of photos_item to be the photo ImageView.
			ImageView oldPhoto = (ImageView) item.getChildAt(0);
			if (oldPhoto.getDrawable() != null) {
				Bitmap oldBitmap = ((BitmapDrawable) oldPhoto.getDrawable()).getBitmap();
				if (oldBitmap != null) {
					// The previous page's pixels are freed before the layout is detached and
					// re-added for the new position.
					oldBitmap.recycle();
				}
			}
			((ViewPager) collection).removeView(item);
			holder = (ViewHolder) item.getTag();
		}
		// Without a bitmap, the page shows the logo and message if the last task had failed
		// downloads, and the spinner otherwise.
		if (bitmap == null) {
			holder.photo.setVisibility(RelativeLayout.INVISIBLE);
			if (networkIssues) {
				holder.logo.setVisibility(RelativeLayout.VISIBLE);
				holder.message.setVisibility(RelativeLayout.VISIBLE);
				holder.spinner.clearAnimation();
				holder.spinner.setVisibility(RelativeLayout.INVISIBLE);
				holder.spinnerBg.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				holder.logo.setVisibility(RelativeLayout.INVISIBLE);
				holder.message.setVisibility(RelativeLayout.INVISIBLE);
				holder.spinner.startAnimation(spinnerAnimation);
				holder.spinner.setVisibility(RelativeLayout.VISIBLE);
				holder.spinnerBg.setVisibility(RelativeLayout.VISIBLE);
			}
		} else {
			holder.logo.setVisibility(RelativeLayout.INVISIBLE);
			holder.message.setVisibility(RelativeLayout.INVISIBLE);
			holder.spinner.clearAnimation();
			holder.spinner.setVisibility(RelativeLayout.INVISIBLE);
			holder.spinnerBg.setVisibility(RelativeLayout.INVISIBLE);
			holder.photo.setImageBitmap(bitmap);
			holder.photo.setVisibility(RelativeLayout.VISIBLE);
		}
		holder.photo.setTag(position);
		((ViewPager) collection).addView(item, 0);
		return item;
	}

	@Override
	public boolean isViewFromObject(View layout, Object pointer) {
		return layout == pointer;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	private class ViewHolder {
		private ImageView photo;
		private View spinner, spinnerBg, logo, message;
	}

	@Override
	public void destroyItem(View viewPager, int position, Object view) {

	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes each notifyDataSetChanged rebuild every page, which is how a newly
		// downloaded image replaces the spinner.
		return POSITION_NONE;
	}

	public void cancel() {
		// Passing false leaves a running download uninterrupted; the image loop checks isCancelled
		// before each image and stops there.
		collectionTask.cancel(false);
	}

	private void setNumPhotos(int numPhotos) {
		// Called from the background task, so the activity refresh is posted to the UI thread.
		this.numPhotos = numPhotos;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.refreshPhotoNumber();
			}
		});
	}

	public Collection getCollection() {
		return collection;
	}

	private Bitmap loadImage(int position) {
		Bitmap bitmap = null;
		// A null imageReady means the photo count is not yet known, so only the else branch can
		// run.
		if (imageReady != null && imageReady[position]) {
			String path = imagePath + position;
			FileInputStream fis = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions, and the stream is reopened afterwards
				// because decoding consumes it.
				options.inJustDecodeBounds = true;
				fis = new FileInputStream(path);
				BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				// Takes the larger of width/400 and height/800, truncated; a 1200x1600 image gives
				// max(3.0, 2.0) = 3, and anything within 400x800 gives 0, which BitmapFactory
				// treats as full size.
				options.inSampleSize = (int) Math.max(options.outWidth / 400f,
						options.outHeight / 800f);
				options.inJustDecodeBounds = false;
				fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
			} catch (OutOfMemoryError e) {
				// Image too large to decode; the page stays without a photo
				bitmap = null;
			} catch (Throwable e) {
				bitmap = null;
				new File(path).delete();
				imageReady[position] = false;
				if (collectionTask.getStatus() == AsyncTask.Status.FINISHED) {
					collectionTask = new DownloadCollectionTask(true);
					collectionTask.execute();
				}
			} finally {
				try {
					fis.close();
				} catch (Exception e3) {
				}
			}
		} else {
			// A page that is not ready starts a missing-images task, but only when no task is
			// still running, so repeated page requests never run tasks side by side.
			if (collectionTask.getStatus() == AsyncTask.Status.FINISHED) {
				collectionTask = new DownloadCollectionTask(true);
				collectionTask.execute();
			}
		}
		return bitmap;
	}

	private class DownloadCollectionTask extends AsyncTask<String, Integer, Collection[]> {

		public static final String LAST_UPDATE = "collectionLastUpdate";
		/**
		 * 24 hours in milliseconds, the age after which the saved list counts as stale.
		 */
		public static final long TIME_TO_LIVE = 24 * 60 * 60 * 1000;
		private static final String LOCAL_COLLECTIONS_JSON = "collections.json";

		/**
		 * When true, the task never refreshes the list and does not republish the page count; it
		 * only fills in absent image files.
		 */
		private final boolean onlyDownloadMissingImages;

		private DownloadCollectionTask(boolean onlyDownloadMissingImages) {
			this.onlyDownloadMissingImages = onlyDownloadMissingImages;
		}

		@Override
		protected Collection[] doInBackground(String... ignored) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			String collectionPath = activity.getFilesDir() + "/" + COLLECTION;
			String collectionImagePath = collectionPath + "/" + COLLECTION_IMAGE;
			Collection[] collection = null;
			long lastUpdate = preferences.getLong(LAST_UPDATE, 0);
			boolean newCollectionVersionDetected = false;
			// With no stored timestamp, lastUpdate is 0, so a first run always counts as stale.
			if (System.currentTimeMillis() > lastUpdate + TIME_TO_LIVE) {
				newCollectionVersionDetected = true;
			}
			if (onlyDownloadMissingImages) {
				newCollectionVersionDetected = false;
			}
			String[] imageUrl = null;
			int numPhotos = 0;
			InputStream is = null;
			FileOutputStream fos = null;
			// Any failure here, such as a missing file or a null parse result, leaves numPhotos at
			// 0 and forces the download below.
			try {
				is = activity.openFileInput(LOCAL_COLLECTIONS_JSON);
				PhotosParser parser = new PhotosParser();
				collection = parser.parse(is);
				imageUrl = collection[0].getImagesUrl();
				numPhotos = imageUrl.length;
				PhotosAdapter.this.collection = collection[0];
			} catch (Exception e) {
			} finally {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
			if (numPhotos == 0 || newCollectionVersionDetected) {
				collection = downloadCollections();
				if (collection != null && collection.length > 0) {
					// Old images are wiped once a new list has parsed, because files matched by
					// index would otherwise be shown against the new URLs; collections.json sits
					// outside this directory and is kept.
					deleteDirectory(collectionPath);
					createDirectory(collectionPath);
					imageUrl = collection[0].getImagesUrl();
					numPhotos = imageUrl.length;
					PhotosAdapter.this.collection = collection[0];
				}
			}
			// Neither the saved copy nor the network gave a list, so the error is reported and
			// imageReady stays null.
			if (numPhotos == 0) {
				activity.showNetworkError();
				return null;
			}
			if (!onlyDownloadMissingImages) {
				setNumPhotos(numPhotos);
			}
			int fails = 0;
			// The fresh array starts all false, so pages drawn before the loop reaches them show
			// as not ready.
			imageReady = new boolean[numPhotos];
			networkIssues = false;
			for (int i = 0; i < numPhotos && !isCancelled(); i++) {
				String path = collectionImagePath + i;
				File file = new File(path);
				// Files already on disk count as ready without a download; a failed download
				// deletes the partial file so a later task retries it.
				if (!file.exists()) {
					try {
						URL aURL = new URL(imageUrl[i]);
						URLConnection connection = aURL.openConnection();
						is = connection.getInputStream();
						fos = new FileOutputStream(path);
						copyStream(is, fos);
						is.close();
						fos.close();
						// The full decode only checks that the file is an image; the bitmap is
						// recycled at once.
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) {
							bitmap.recycle();
							imageReady[i] = true;
							publishProgress(i);
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						fails++;
						new File(path).delete();
					} finally {
						try {
							is.close();
						} catch (Exception e) {
						}
						try {
							fos.close();
						} catch (Exception e) {
						}
					}
				} else {
					imageReady[i] = true;
				}
			}
			// networkIssues decides whether instantiateItem shows the logo and message or the
			// spinner for pages without images.
			if (fails > 0) {
				networkIssues = true;
			} else {
				networkIssues = false;
			}
			// The current position always passes the window check, so the pager redraws once at
			// the end and picks up the final networkIssues value.
			publishProgress(PhotosAdapter.this.position);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int pageOffset = PhotosAdapter.this.position;
			// Only indices within one page of the current one cause a redraw; at position 5,
			// values 4, 5 and 6 do.
			if (values[0] < pageOffset + 2 && values[0] > pageOffset - 2) {
				notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Collection[] collection) {
		}

		private Collection[] downloadCollections() {
			InputStream is = null;
			FileOutputStream fos = null;
			Collection[] collection = null;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = preferences.edit();
			try {
				URL aURL = new URL(activity.getString(R.string.photos_url));
				HttpURLConnection urlConnection = (HttpURLConnection) aURL.openConnection();
				// The read timeout is 20 seconds; the connect timeout keeps its default.
				urlConnection.setReadTimeout(20000);
				is = urlConnection.getInputStream();
				fos = activity.openFileOutput(LOCAL_COLLECTIONS_JSON, Context.MODE_PRIVATE);
				copyStream(is, fos);
				is.close();
				fos.close();

				// Parse the locally saved copy of the downloaded JSON
				is = activity.openFileInput(LOCAL_COLLECTIONS_JSON);

				PhotosParser parser = new PhotosParser();
				collection = parser.parse(is);
				// The timestamp is written once download and parse return without exception, which
				// restarts the staleness check in doInBackground.
				editor.putLong(LAST_UPDATE, System.currentTimeMillis());
				editor.commit();

			} catch (Exception e) {

			} finally {
				try {
					is.close();
				} catch (Exception e2) {
				}

				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
			return collection;
		}

		/**
		 * Copies in 1 KB chunks until end of stream and leaves both streams open for the caller to
		 * close.
		 */
		private void copyStream(InputStream is, OutputStream out) throws IOException {
			byte[] buf = new byte[1024];
			int len;

			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		}

		/**
		 * Deletes only the files directly inside the directory, then the directory itself;
		 * createDirectory makes it again.
		 */
		private void deleteDirectory(String path) {
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			dir.delete();
		}

		private void createDirectory(String path) {
			File dir = new File(path);
			dir.mkdirs();
		}
	}
}
