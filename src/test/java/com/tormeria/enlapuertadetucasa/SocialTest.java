/*
 * Robolectric tests cover the social screens reached from the main screen's Facebook and Twitter
 * dialogs. Sharing goes through a login result and then the feed dialog; liking and following open
 * in-app web screens; tweeting makes an OAuth round trip through the browser. The Facebook session
 * is the access_token and access_expires pair in the main screen's preferences, while the Twitter
 * token pair is kept in TwitterActivity's own preferences. The tweet tests run the Twitter API
 * stub on port 443 through Stubs and use waitFor, because each network step runs off the main
 * thread and posts its result back to it.
 */
package com.tormeria.enlapuertadetucasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * The same preferences file that MainScreenTest reads, where the Facebook session is stored.
	 */
	private static SharedPreferences mainPreferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EnLaPuertaDeTuCasaActivity", Activity.MODE_PRIVATE);
	}

	/** Opens the main screen's dialog of one button and taps one of its entries. */
	private static EnLaPuertaDeTuCasaActivity tap(int button, int entry) {
		// Each call builds a fresh main screen. The dialog its button opens is the latest one, and
		// the chosen entry is tapped inside it.
		EnLaPuertaDeTuCasaActivity main = Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup().get();
		main.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		return main;
	}

	private static void storeValidFacebookSession() {
		// A token that expires an hour (3,600,000 ms) from now counts as a valid session, so no
		// login is started.
		mainPreferences().edit().putString("access_token", "stored-token")
				.putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
	}

	@Test
	public void shareLogsInThroughFacebookThenOpensTheFeedDialog() {
		EnLaPuertaDeTuCasaActivity main = tap(R.id.buttonFacebook, R.id.buttonSharedFacebook);
		// The Facebook app's login is a host: the test plays it by returning its result.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		// Returning RESULT_OK with a new token and an expiry in seconds stores the token and goes
		// straight on to the feed dialog.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "new-token").putExtra("expires_in", "3600"));
		assertEquals("new-token", mainPreferences().getString("access_token", null));

		Uri feed = shadowOf(main).getNextStartedActivity().getData();
		// The feed dialog opens as a mobile web url: its base is checked with the query stripped,
		// then each parameter on its own. The description's double space is part of the expected
		// text.
		assertEquals("https://m.facebook.com/dialog/feed", feed.buildUpon().clearQuery().build().toString());
		assertEquals("https://play.google.com/store/apps/details?id=com.tormeria.enlapuertadetucasa", feed.getQueryParameter("link"));
		assertEquals("Series TV, En La Puerta De Tu Casa", feed.getQueryParameter("name"));
		assertEquals("Aplicacion official de la Serie, disfrutala!!", feed.getQueryParameter("caption"));
		assertEquals("Series TV, En La Puerta De Tu Casa,  para Android", feed.getQueryParameter("description"));
		assertEquals("http://series.example/images/logo.png", feed.getQueryParameter("picture"));
	}

	@Test
	public void shareWithAValidSessionOpensTheFeedDialogAtOnce() {
		storeValidFacebookSession();
		EnLaPuertaDeTuCasaActivity main = tap(R.id.buttonFacebook, R.id.buttonSharedFacebook);
		// No login is started: the first activity started is the feed dialog.
		assertEquals("/dialog/feed", shadowOf(main).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void likeOpensTheFacebookPage() {
		storeValidFacebookSession();
		// Liking opens the page inside WebActivity, with the page's url as the intent data.
		Intent web = shadowOf(tap(R.id.buttonFacebook, R.id.buttonLikeFacebook)).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.facebook.com/ExampleSeriesPage", web.getDataString());
	}

	@Test
	public void followOpensTheMobileTwitterPageWithABlankUserAgent() {
		Intent follow = shadowOf(tap(R.id.buttonTwitter, R.id.buttonFollowerTwitter)).getNextStartedActivity();
		assertEquals(WebTwitterActivity.class.getName(), follow.getComponent().getClassName());
		// Building WebTwitterActivity from the started intent shows that it loads the mobile page
		// and sets the user agent to a single space.
		WebView page = (WebView) Robolectric.buildActivity(WebTwitterActivity.class, follow).setup().get().findViewById(R.id.webview);
		assertEquals("http://mobile.twitter.com/exampleseriesaccount", shadowOf(page).getLastLoadedUrl());
		assertEquals(" ", page.getSettings().getUserAgentString());
	}

	@Test
	public void tweetAuthorizesThroughTheBrowserThenPostsAndAStoredPairPostsAtOnce() throws Exception {
		Process api = Stubs.start("twitter/TwitterApi.java", 443);
		try {
			Intent tweet = shadowOf(tap(R.id.buttonTwitter, R.id.buttonTweetTwitter)).getNextStartedActivity();
			assertEquals(TwitterActivity.class.getName(), tweet.getComponent().getClassName());
			ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, tweet).setup();
			TwitterActivity twitter = controller.get();
			((EditText) twitter.findViewById(R.id.editText)).setText("Hola desde la serie");
			// With no stored token pair, a tap first fetches a request token in the background,
			// then sends the user to the authorize page in a browser.
			twitter.findViewById(R.id.tweet).performClick();

			// The test plays the browser: it opens the authorize page, whose redirect is the app's callback.
			Intent[] browser = new Intent[1];
			// The one-slot array lets the lambda hand out the started intent; waitFor spins until
			// the background request has started it.
			Stubs.waitFor(() -> (browser[0] = shadowOf(twitter).getNextStartedActivity()) != null);
			HttpURLConnection authorize = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
			// Redirects are not followed, so the 302's Location, the app's callback carrying the
			// verifier, can be delivered as a new intent the way a browser would deliver it.
			authorize.setInstanceFollowRedirects(false);
			assertEquals(302, authorize.getResponseCode());
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location"))));
			// After the callback, the access token is fetched and the status posted off the main
			// thread. The screen then finishes with a toast and keeps the token secret.
			Stubs.waitFor(twitter::isFinishing);
			assertEquals("Tweet enviado!", ShadowToast.getTextOfLatestToast());
			assertNotNull(twitter.getPreferences(Activity.MODE_PRIVATE).getString("tokenSecret", null));

			// A second screen, with the pair now stored, posts at once and finishes without
			// starting the browser.
			TwitterActivity again = Robolectric.buildActivity(TwitterActivity.class).setup().get();
			((EditText) again.findViewById(R.id.editText)).setText("Otra vez");
			again.findViewById(R.id.tweet).performClick();
			Stubs.waitFor(again::isFinishing);
			assertNull(shadowOf(again).getNextStartedActivity());

			// The stub returns the statuses it received, one per line, in order.
			InputStream statuses = new URL("https://api.twitter.com/statuses").openStream();
			assertEquals("Hola desde la serie\nOtra vez", new String(statuses.readAllBytes(), "UTF-8"));
		} finally {
			Stubs.stop(api);
		}
	}

	@Test
	public void aFailedTweetStepSaysSoAndKeepsTheTextForAnotherTry() throws Exception {
		ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class).setup();
		TwitterActivity twitter = controller.get();
		EditText text = (EditText) twitter.findViewById(R.id.editText);
		text.setText("Sin red");
		// No API: the request token can't be had.
		twitter.findViewById(R.id.tweet).performClick();
		waitForTheFailure(twitter);

		Process api = Stubs.start("twitter/TwitterApi.java", 443);
		try {
			// A callback whose verifier the API doesn't know: no access token.
			twitter.findViewById(R.id.tweet).performClick();
			Stubs.waitFor(() -> shadowOf(twitter).getNextStartedActivity() != null);
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://twitter?oauth_verifier=wrong")));
			waitForTheFailure(twitter);
			// A failed access-token exchange stores no token.
			assertNull(twitter.getPreferences(Activity.MODE_PRIVATE).getString("token", null));

			// A stored pair the API no longer knows: the status is refused.
			twitter.getPreferences(Activity.MODE_PRIVATE).edit().putString("token", "revoked").putString("tokenSecret", "old").commit();
			twitter.findViewById(R.id.tweet).performClick();
			waitForTheFailure(twitter);
		} finally {
			Stubs.stop(api);
		}
		// After all three failures the typed text is still in the box.
		assertEquals("Sin red", text.getText().toString());
	}

	private static void waitForTheFailure(TwitterActivity twitter) throws InterruptedException {
		// A failure re-enables the tweet button. Resetting the toast afterwards means the next
		// wait sees only its own failure's toast.
		Stubs.waitFor(() -> twitter.findViewById(R.id.tweet).isEnabled());
		assertEquals("No se pudo enviar el tweet", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());
		ShadowToast.reset();
	}
}
