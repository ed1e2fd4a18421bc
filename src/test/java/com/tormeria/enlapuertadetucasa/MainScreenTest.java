/*
 * Robolectric tests drive the splash screen and the main screen through their views and lifecycle:
 * the one-second hand-off from the splash, the season pager and its list rows, the page counter,
 * the ad's lifecycle, the overlay menu, and the rate prompt. The rate prompt's timing is kept in
 * the main screen's shared preferences. The two helpers at the bottom tie those tests together:
 * preferences() reads that same file, and mainWithRatePrompt() launches a fresh main screen and
 * reports whether it showed the prompt.
 */
package com.tormeria.enlapuertadetucasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeria.enlapuertadetucasa.moreapps.PhotosActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Milliseconds in a day, 24 * 60 * 60 * 1000 = 86,400,000, kept as a long to match the
	 * timestamps and periods stored in preferences.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void launchShowsSpinnerThenOpensMainScreen() {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).create().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.spinner).getVisibility());
		// Right after create nothing has been started, so the hand-off is delayed rather than done
		// in onCreate.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Advancing the main looper's clock by one second runs the delayed hand-off, after which
		// the splash has started the main screen and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(EnLaPuertaDeTuCasaActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void browseSeasonsShowsTitlesChaptersHeaderAndCounterAndLoadsTheAd() {
		// setup() runs create, start and resume, so the pager has built its pages and the ad has
		// begun loading before the checks.
		ActivityController<EnLaPuertaDeTuCasaActivity> controller = Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup();
		EnLaPuertaDeTuCasaActivity main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Six pages are expected, and page index 1 is titled "TEMPORADA 2", so season titles count
		// from 1.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("TEMPORADA 2", ((ViewPagerAdapter) pager.getAdapter()).getPageTitle(1));

		// Position 0 of a season list's adapter is a header image with a decoded bitmap, so
		// chapter rows begin at position 1: position 1 shows "Capitulo 1" lasting "21:20".
		ListView season = (ListView) pager.getChildAt(pager.getChildCount() - 1);
		ImageView header = (ImageView) season.getAdapter().getView(0, null, season);
		assertNotNull(((BitmapDrawable) header.getDrawable()).getBitmap());
		View row = season.getAdapter().getView(1, null, season);
		assertEquals("Capitulo 1", ((TextView) row.findViewById(R.id.textName)).getText().toString());
		assertEquals("21:20", ((TextView) row.findViewById(R.id.textDuration)).getText().toString());

		TextView counter = (TextView) main.findViewById(R.id.textPhotoNumber);
		// The counter reads the page number, counted from 1, over the page count.
		assertEquals("1 / 6", counter.getText().toString());
		// A scroll from page 0 at offset 0.75 already names page 2 and fades the counter. Its
		// alpha, the top 8 bits of the ARGB color, drops to 127, about half opacity.
		main.onPageScrolled(0, 0.75f, 0);
		assertEquals("2 / 6", counter.getText().toString());
		assertEquals(127, counter.getCurrentTextColor() >>> 24);

		// The ad view stays visible while the screen runs and is gone once the controller has
		// paused, stopped and destroyed the activity.
		View ad = main.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		controller.pause().stop().destroy();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void overlayMenuTogglesClosesAndOpensItsEntries() {
		EnLaPuertaDeTuCasaActivity main = Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup().get();
		View overlay = main.findViewById(R.id.webAndMoreApps);
		// buttonWake toggles the overlay: the first tap shows it and the second hides it.
		main.findViewById(R.id.buttonWake).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		main.findViewById(R.id.buttonWake).performClick();
		assertEquals(View.GONE, overlay.getVisibility());

		// While the overlay is open, back closes it instead of finishing the activity.
		main.findViewById(R.id.buttonWakeuPictures).performClick();
		main.onBackPressed();
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(main.isFinishing());

		main.findViewById(R.id.buttonWakeuPictures).performClick();
		// A touch on the screen while the overlay is open is consumed and closes it; a null event
		// is enough to take this path.
		assertTrue(main.onTouchEvent(null));
		assertEquals(View.GONE, overlay.getVisibility());

		main.findViewById(R.id.buttonWake).performClick();
		// Tapping an entry both hides the overlay and starts its screen: the applications entry
		// opens PhotosActivity, and the web entry starts a view of the site's url.
		main.findViewById(R.id.layoutAplications).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(PhotosActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.layoutWeb).performClick();
		assertEquals("http://studio.example/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratePromptWaitsThreeDaysThenVoteStopsItForGood() {
		// The first launch shows no prompt but records when it was considered, so
		// lastRateDialogTimestamp is positive afterwards.
		assertNull(mainWithRatePrompt());
		SharedPreferences preferences = preferences();
		assertTrue(preferences.getLong("lastRateDialogTimestamp", 0) > 0);

		// Moving the stored time back three days and one second makes the next launch show the
		// prompt; the extra second keeps the gap clear of the three-day boundary.
		preferences.edit().putLong("lastRateDialogTimestamp", System.currentTimeMillis() - 3 * DAY - 1000).commit();
		AlertDialog dialog = mainWithRatePrompt();
		// Voting sets rateDialogVoted and opens the store page for the app's package. Idling the
		// main looper lets the click's handler finish before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preferences.getBoolean("rateDialogVoted", false));
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.tormeria.enlapuertadetucasa", market.getDataString());

		// Once a vote is stored, even a timestamp 1 ms after the epoch, far beyond any wait,
		// brings no prompt.
		preferences.edit().putLong("lastRateDialogTimestamp", 1L).commit();
		assertNull(mainWithRatePrompt());
	}

	@Test
	public void ratePromptLaterWaitsFifteenDays() {
		// Four days is past the first three-day wait, so the prompt shows. Choosing "later" stores
		// a 15-day period, after which the same four-day gap no longer brings the prompt back.
		preferences().edit().putLong("lastRateDialogTimestamp", System.currentTimeMillis() - 4 * DAY).commit();
		mainWithRatePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15 * DAY, preferences().getLong("rateDialogPeriod", 0));

		preferences().edit().putLong("lastRateDialogTimestamp", System.currentTimeMillis() - 4 * DAY).commit();
		assertNull(mainWithRatePrompt());
	}

	/** Creates the main screen and returns the rate prompt it showed, or null. */
	private static AlertDialog mainWithRatePrompt() {
		// Resetting the shadow first keeps a dialog from an earlier launch from being returned. A
		// dialog that exists but is not showing counts as none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static SharedPreferences preferences() {
		// The main screen's preferences file bears the activity's name and is opened in private
		// mode; it holds both the rate-prompt keys and the Facebook session.
		return RuntimeEnvironment.getApplication().getSharedPreferences("EnLaPuertaDeTuCasaActivity", Activity.MODE_PRIVATE);
	}
}
