package com.tormeria.enlapuertadetucasa.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tormeria.enlapuertadetucasa.R;
import com.tormeria.enlapuertadetucasa.Stubs;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process backend;

	@After
	public void stopBackend() throws InterruptedException {
		if (backend != null) {
			Stubs.stop(backend);
		}
	}

	private void startBackend() throws Exception {
		for (String name : new String[] { "seasononechapters", "seasontwochapters" }) {
			Files.copy(new File("src/main/res/drawable/" + name + ".png").toPath(), new File(folder.getRoot(), name + ".png").toPath());
		}
		Files.write(new File(folder.getRoot(), "seasononechapters.html").toPath(), "<b>Primera</b>".getBytes());
		backend = Stubs.start("backend/Backend.java", 8089, folder.getRoot().getPath());
	}

	@Test
	public void photosDownloadCachePageAndOpenTheirLink() throws Exception {
		startBackend();
		ActivityController<PhotosActivity> controller = Robolectric.buildActivity(PhotosActivity.class).create();
		PhotosActivity photos = controller.get();
		assertEquals(View.VISIBLE, photos.findViewById(R.id.customSpinner).getVisibility());
		controller.start().resume().visible();
		TextView counter = (TextView) photos.findViewById(R.id.textPhotoNumber);
		ViewPager pager = (ViewPager) photos.findViewById(R.id.viewPager);
		Stubs.waitFor(() -> "1 / 2".contentEquals(counter.getText()) && pager.getChildCount() > 0
				&& ((android.view.ViewGroup) pager.getChildAt(0)).getChildAt(0).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.customSpinner).getVisibility());
		assertEquals("Primera", ((TextView) photos.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.arrowLeft).getVisibility());
		assertTrue(new File(photos.getFilesDir(), "collections.json").isFile());
		assertTrue(new File(photos.getFilesDir(), "collection/collectionImage1").isFile());

		photos.findViewById(R.id.title).performClick();
		assertEquals("http://localhost:8089/images/seasononechapters.png", shadowOf(photos).getNextStartedActivity().getDataString());

		photos.findViewById(R.id.arrowRight).performClick();
		// Robolectric draws no frames: the test plays them, each frame's draw scrolling the pager.
		Stubs.waitFor(() -> {
			pager.computeScroll();
			return "seasontwochapters.png".contentEquals(((TextView) photos.findViewById(R.id.title)).getText());
		});
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 / 2", counter.getText().toString());
		assertEquals(0xffffffff, counter.getCurrentTextColor());
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.arrowRight).getVisibility());

		// Within 24 h the cached posts and images serve without the backend.
		Stubs.stop(backend);
		PhotosActivity offline = Robolectric.buildActivity(PhotosActivity.class).setup().get();
		TextView offlineCounter = (TextView) offline.findViewById(R.id.textPhotoNumber);
		Stubs.waitFor(() -> "1 / 2".contentEquals(offlineCounter.getText()));
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.textError).getVisibility());
	}

	@Test
	public void backendDownShowsTheErrorAndResumeTriesAgain() throws Exception {
		ActivityController<PhotosActivity> controller = Robolectric.buildActivity(PhotosActivity.class).setup();
		PhotosActivity photos = controller.get();
		Stubs.waitFor(() -> photos.findViewById(R.id.textError).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, photos.findViewById(R.id.logoError).getVisibility());
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.viewPager).getVisibility());
		// With no post loaded, a tap on the title or the photo opens nothing.
		photos.findViewById(R.id.title).performClick();
		photos.findViewById(R.id.viewPager).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		photos.findViewById(R.id.viewPager).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(shadowOf(photos).getNextStartedActivity());

		startBackend();
		controller.pause().resume();
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.textError).getVisibility());
		TextView counter = (TextView) photos.findViewById(R.id.textPhotoNumber);
		Stubs.waitFor(() -> "1 / 2".contentEquals(counter.getText()));
	}
}
