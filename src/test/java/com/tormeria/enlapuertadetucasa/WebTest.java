/*
 * Robolectric tests of WebActivity call the WebViewClient that the activity installs to simulate
 * page events. They cover the spinner while loading, the no-connection view after an error, what
 * refresh does on and off the error page, and how back walks the history. The shadow records
 * loads, reloads, history clears and go-back calls, and the assertions read those records.
 */
package com.tormeria.enlapuertadetucasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads no page: the test plays its part through the WebViewClient callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	private static final String PAGE = "https://www.facebook.com/ExampleSeriesPage";

	@Test
	public void webScreenShowsSpinnerThenNoConnectionAndRefreshLoadsTheOriginalPage() {
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(null, Uri.parse(PAGE))).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		WebViewClient client = shadow.getWebViewClient();
		// The page comes from the intent's data and is loaded as soon as the screen is set up.
		assertEquals(PAGE, shadow.getLastLoadedUrl());

		client.onPageStarted(webView, PAGE, null);
		assertEquals(View.VISIBLE, web.findViewById(R.id.spinner).getVisibility());
		// While a page loads, the spinner shows and the refresh button is hidden.
		assertEquals(View.GONE, web.findViewById(R.id.imageButtonRefresc).getVisibility());

		// On an error the client loads empty data in place of the page.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		assertEquals("", shadow.getLastLoadData().data);
		// A real WebView now shows a data: page and reports it finished.
		webView.loadUrl("data:text/html,");
		client.onPageFinished(webView, "data:text/html,");
		// When the error page finishes, the web view and spinner hide, the no-connection text and
		// logo show, and the history is cleared.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, web.findViewById(R.id.spinner).getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.textNoConnection).getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.logo).getVisibility());
		assertTrue(shadow.wasClearHistoryCalled());

		// From the error page, refresh loads the original url again rather than reloading the data
		// page.
		web.findViewById(R.id.imageButtonRefresc).performClick();
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		client.onPageFinished(webView, PAGE);
		assertEquals(View.VISIBLE, webView.getVisibility());
		// Off the error page, refresh reloads the page shown.
		web.findViewById(R.id.imageButtonRefresc).performClick();
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void backWalksTheHistoryBeforeLeaving() {
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(null, Uri.parse(PAGE))).setup().get();
		ShadowWebView shadow = shadowOf((WebView) web.findViewById(R.id.webview));
		// With history, back goes back one page and keeps the screen; without it, back finishes
		// the activity.
		shadow.setCanGoBack(true);
		web.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadow.setCanGoBack(false);
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}
}
