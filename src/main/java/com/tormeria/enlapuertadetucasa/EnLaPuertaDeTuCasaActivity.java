/*
 * Main screen of the app. It shows a paged photo viewer with a counter that fades during swipes,
 * and Facebook and Twitter dialogs. It also has an overlay panel toggled by two buttons, a
 * rate-the-app prompt shown on a timer, and push registration. The activity's private preferences
 * hold the rate-prompt timing and the Facebook token. The default preferences hold C2DMReceiver's
 * idSend flag, which decides whether onResume registers again. Clicks on the inner dialog buttons
 * use dialog fields created by the outer Facebook and Twitter clicks, so those dialogs must be
 * opened first. The overlay buttons use tag 1 for "next click opens" and 0 for "next click
 * closes".
 */
package com.tormeria.enlapuertadetucasa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.viewpagerindicator.TitlePageIndicator;
import com.tormeria.enlapuertadetucasa.moreapps.PhotosActivity;

public class EnLaPuertaDeTuCasaActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * One session object, shared by both Facebook buttons and by onActivityResult.
	 */
	private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/**
	 * The 1-based page number last written to the counter, kept so the text is only set when it
	 * changes.
	 */
	private int positionTextView;
	/**
	 * White with its alpha byte removed, combined with the scroll-driven alpha in onPageScrolled.
	 */
	private int textPhotoColor;
	private ViewPagerAdapter viewPagerAdapter;
	private TextView textPhotoNumber;
	private Dialog dialogFacebook;
	private Dialog dialogTwitter;

	/**
	 * Both buttons toggle webAndMoreApps; each keeps its own tag, and every path that hides the
	 * overlay resets both to 1.
	 */
	private Button buttonWake;
	private Button buttonWakeupPicture;
	private ViewGroup webAndMoreApps;
	
	private SharedPreferences preferences;
	private AdView adView;

	/**
	 * 3 days is 259,200,000 ms; the 15-day period below is 1,296,000,000 ms.
	 */
	private static final long FIRST_RATE_DIALOG_SHOW_PERIOD =   1000L * 60 * 60 * 24 * 3; //3 dias
	private static final long OTHERS_RATE_DIALOG_SHOW_PERIOD =  1000L * 60 * 60 * 24 * 15; //15 dias

	/**
	 * Keys in this activity's private preferences, separate from the default preferences used by
	 * C2DMReceiver.
	 */
	private static final String LAST_RATE_DIALOG_TIMESTAMP = "lastRateDialogTimestamp";
	private static final String RATE_DIALOG_PERIOD = "rateDialogPeriod";
	private static final String RATE_DIALOG_VOTED = "rateDialogVoted";
	private long lastRateDialogTimestamp;
	private long rateDialogShowPeriod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabs_view_pager);

		ViewPager mViewPager = (ViewPager)findViewById(R.id.pager);
		viewPagerAdapter = new ViewPagerAdapter(this);
		mViewPager.setAdapter(viewPagerAdapter);

		textPhotoNumber = (TextView)findViewById(R.id.textPhotoNumber);
		// Masking with 0xffffff keeps only RGB: 0xFFFFFFFF becomes 0xFFFFFF.
		textPhotoColor = getResources().getColor(android.R.color.white) & 0xffffff;

		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.tabs);
		indicator.setViewPager(mViewPager);		
		// The listener is set on the indicator so that onPageScrolled below receives the pager's
		// scroll callbacks.
		indicator.setOnPageChangeListener(this);

		adView = (AdView) findViewById(R.id.adView);

		preferences = getPreferences(MODE_PRIVATE);

		findViewById(R.id.buttonFacebook).setOnClickListener(this);
		findViewById(R.id.buttonTwitter).setOnClickListener(this);

		webAndMoreApps = (ViewGroup) findViewById(R.id.webAndMoreApps);
		webAndMoreApps.setOnClickListener(this);

		buttonWakeupPicture = (Button) findViewById(R.id.buttonWakeuPictures);
		buttonWakeupPicture.setTag(1);
		buttonWakeupPicture.setOnClickListener(this);
		buttonWake = (Button) findViewById(R.id.buttonWake);
		buttonWake.setTag(1);
		buttonWake.setOnClickListener(this);
		findViewById(R.id.layoutAplications).setOnClickListener(this);
		findViewById(R.id.layoutWeb).setOnClickListener(this);
		
		int totalPhotos = viewPagerAdapter.getCount();
		// The counter only appears with more than one page and starts at "1 / N".
		if (totalPhotos > 1) {
			textPhotoNumber.setText(1 + " / " + totalPhotos);
		}
		
		lastRateDialogTimestamp = preferences.getLong(LAST_RATE_DIALOG_TIMESTAMP, 0L);
		// On first launch the current time is stored, so the first prompt cannot appear until 3
		// days later.
		if (lastRateDialogTimestamp == 0L) {
			lastRateDialogTimestamp = System.currentTimeMillis();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(LAST_RATE_DIALOG_TIMESTAMP, lastRateDialogTimestamp);
			editor.commit();
		}
		// The period stays 3 days until the prompt is cancelled, after which onCancel stores 15
		// days.
		rateDialogShowPeriod = preferences.getLong(RATE_DIALOG_PERIOD, FIRST_RATE_DIALOG_SHOW_PERIOD);
		Log.v(null, "rateDialogShowPeriod" + rateDialogShowPeriod);
		// Example: first launch at time T with the 3-day period shows the prompt once the clock
		// reaches T + 259,200,000 ms. Showing it stores the current time, so the next prompt waits
		// a full period. Voting stops it for good.
		if (!preferences.getBoolean(RATE_DIALOG_VOTED, false) && System.currentTimeMillis() >= lastRateDialogTimestamp + rateDialogShowPeriod) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Votanos para mejorar!");
			builder.setIcon(R.drawable.app_icon);
			builder.setMessage("Puntuanos y asi podremos mejorar mucho!");
			builder.setPositiveButton("Votar", this);
			builder.setNegativeButton("Mas tarde", this);
			// "Mas tarde" calls dialog.cancel(), so it reaches onCancel just as back or an outside
			// touch does; "Votar" does not.
			builder.setOnCancelListener(this);
			builder.show();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(LAST_RATE_DIALOG_TIMESTAMP, System.currentTimeMillis());
			editor.commit();
		}

		// This request is sent on every creation whatever the idSend flag says; the service's
		// answer arrives at C2DMReceiver as a REGISTRATION broadcast.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Service intents must name their package (Google's push service) since Android 5.
		registrationIntent.setPackage("com.google.android.gsf");
		// The pending intent identifies this app to the push service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "push-sender@mail.example");
		startService(registrationIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is repeated on each resume until C2DMReceiver has recorded the server's
		// confirmation.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(C2DMReceiver.ID_SEND, false)) {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// Service intents must name their package (Google's push service) since Android 5.
			registrationIntent.setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "push-sender@mail.example");
			startService(registrationIntent);
		}

		adView.loadAd(new AdRequest());
	}

	@Override
	public void onDestroy() {
		if (adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While the overlay is showing, back only closes it and resets both tags; a second back
		// leaves the activity.
		if (webAndMoreApps.isShown()) {
			webAndMoreApps.setVisibility(View.GONE);
			buttonWakeupPicture.setTag(1);
			buttonWake.setTag(1);
		} else {
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		// Any click hides the overlay first; the toggle branches below may show it again. An
		// overlay already hidden elsewhere (a swipe, another control) resets both tags first.
		if (webAndMoreApps.getVisibility() != View.VISIBLE) {
			buttonWakeupPicture.setTag(1);
			buttonWake.setTag(1);
		}
		webAndMoreApps.setVisibility(View.GONE);
		int id = v.getId();
		// The saved token and expiry are restored before the session check, so a still-valid
		// stored login skips the authorize screen.
		if (id == R.id.buttonSharedFacebook) {
			dialogFacebook.dismiss();
			String accessToken = preferences.getString("access_token", null);
			long accessExpires = preferences.getLong("access_expires", 0);
			if (accessToken != null) {
				facebook.setAccessToken(accessToken);
			}
			// A stored expiry of 0 means none was saved, and the SDK's own value is left alone.
			if (accessExpires != 0) {
				facebook.setAccessExpires(accessExpires);
			}
			if (!facebook.isSessionValid()) {
				// An empty permission list is requested. On success the token is saved and the
				// feed dialog opens; on error or cancel nothing happens.
				facebook.authorize(EnLaPuertaDeTuCasaActivity.this, new String[]{}, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("access_token", facebook.getAccessToken());
						editor.putLong("access_expires", facebook.getAccessExpires());
						editor.commit();
						openShareDialog();
						dialogFacebook.dismiss();
					}
					public void onFacebookError(FacebookError error) {}
					public void onError(DialogError e) {}
					public void onCancel() {}
				});
			} else {
				openShareDialog();
				dialogFacebook.dismiss();
			}
		} else if (id == R.id.buttonLikeFacebook) {
			dialogFacebook.dismiss();
			String accessToken = preferences.getString("access_token", null);
			long accessExpires = preferences.getLong("access_expires", 0);
			if (accessToken != null) {
				facebook.setAccessToken(accessToken);
			}
			if (accessExpires != 0) {
				facebook.setAccessExpires(accessExpires);
			}
			if (!facebook.isSessionValid()) {
				facebook.authorize(EnLaPuertaDeTuCasaActivity.this, new String[]{}, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("access_token", facebook.getAccessToken());
						editor.putLong("access_expires", facebook.getAccessExpires());
						editor.commit();
						Intent webIntent = new Intent(EnLaPuertaDeTuCasaActivity.this, WebActivity.class);
						webIntent.setData(Uri.parse("https://www.facebook.com/ExampleSeriesPage"));
						startActivity(webIntent);
						dialogFacebook.dismiss();
					}
					public void onFacebookError(FacebookError error) {}
					public void onError(DialogError e) {}
					public void onCancel() {}
				});
			} else {
				Intent webIntent = new Intent(EnLaPuertaDeTuCasaActivity.this, WebActivity.class);
				webIntent.setData(Uri.parse("https://www.facebook.com/ExampleSeriesPage"));
				startActivity(webIntent);
				dialogFacebook.dismiss();
			}
		} else if (id == R.id.buttonFacebook) {
			// A new dialog is built on each click. Its two buttons use this activity as their
			// listener, so their clicks come back into this method.
			dialogFacebook = new Dialog(this, R.style.dialogTheme);
			dialogFacebook.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogFacebook.setContentView(R.layout.dialog_facebook);
			dialogFacebook.setCancelable(true);
			dialogFacebook.setCanceledOnTouchOutside(true);

			dialogFacebook.findViewById(R.id.buttonSharedFacebook).setOnClickListener(this);
			dialogFacebook.findViewById(R.id.buttonLikeFacebook).setOnClickListener(this);
			dialogFacebook.show();
		} else if (id == R.id.buttonTwitter) {
			dialogTwitter = new Dialog(this, R.style.dialogTheme);
			dialogTwitter.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogTwitter.setContentView(R.layout.dialog_twitter);
			dialogTwitter.setCancelable(true);
			dialogTwitter.setCanceledOnTouchOutside(true);

			dialogTwitter.findViewById(R.id.buttonTweetTwitter).setOnClickListener(this);
			dialogTwitter.findViewById(R.id.buttonFollowerTwitter).setOnClickListener(this);
			dialogTwitter.show();
		} else if (id == R.id.buttonTweetTwitter) {
			dialogTwitter.dismiss();
			Intent twitterIntent = new Intent(EnLaPuertaDeTuCasaActivity.this, TwitterActivity.class);
			startActivity(twitterIntent);
		} else if (id == R.id.buttonFollowerTwitter) {
			dialogTwitter.dismiss();
			Intent webTwitterIntent = new Intent(EnLaPuertaDeTuCasaActivity.this, WebTwitterActivity.class);
			webTwitterIntent.setData(Uri.parse("http://mobile.twitter.com/exampleseriesaccount"));
			startActivity(webTwitterIntent);
		} else if (id == R.id.buttonWakeuPictures){
			if((Integer) buttonWakeupPicture.getTag() == 1){
				webAndMoreApps.setVisibility(View.VISIBLE);
				buttonWakeupPicture.setTag(0);
			} else {
				webAndMoreApps.setVisibility(View.GONE);
				buttonWakeupPicture.setTag(1);
			}
		} else if (id == R.id.buttonWake){
			if((Integer) buttonWake.getTag() == 1){
				webAndMoreApps.setVisibility(View.VISIBLE);
				buttonWake.setTag(0);
			} else {
				webAndMoreApps.setVisibility(View.GONE);
				buttonWake.setTag(1);
			}
		} else if (id == R.id.layoutAplications){
			Intent applicationsIntent = new Intent(EnLaPuertaDeTuCasaActivity.this, PhotosActivity.class);
			startActivity(applicationsIntent);
			buttonWakeupPicture.setTag(1);
			buttonWake.setTag(1);
			webAndMoreApps.setVisibility(View.GONE);
		} else if (id == R.id.layoutWeb){
			Uri wakeUpPictureUri = Uri.parse("http://studio.example/");
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, wakeUpPictureUri);
			startActivity(launchBrowser);
			buttonWakeupPicture.setTag(1);
			buttonWake.setTag(1);
			webAndMoreApps.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		webAndMoreApps.setVisibility(View.GONE);
		// Alpha is 255 at both ends of a swipe and 0 halfway: offset 0.25 gives 0.25 × 2 × 255 ≈
		// 127.
		int textPhotoNumberAlpha = (int) (Math.abs(offset - 0.5f) * 2 * 255);
		int totalPhotos = viewPagerAdapter.getCount();
		if (totalPhotos > 1) {
			// The number switches from position+1 to position+2 as the offset passes 0.5, when the
			// text is fully transparent. Example: position 2 with offset 0.7 shows "4 / N".
			if (offset < 0.5 && positionTextView != position + 1) {
				positionTextView = position + 1;
				textPhotoNumber.setText(positionTextView + " / " + totalPhotos);
			} else if (offset > 0.5 && positionTextView != position + 2) {
				positionTextView = position + 2;
				textPhotoNumber.setText(positionTextView + " / " + totalPhotos);
			}
			// The alpha is shifted into the top byte and OR-ed with the RGB value; the grey shadow
			// fades with the same alpha.
			textPhotoNumber.setTextColor((textPhotoNumberAlpha << 24) | textPhotoColor);
			textPhotoNumber.setShadowLayer(0.2f, 1f, 1f, (textPhotoNumberAlpha << 24) | 0xaaaaaa);
		}
	}
	
	/**
	 * Left empty because the counter and the overlay are handled in onPageScrolled.
	 */
	public void onPageScrollStateChanged(int state) {}
	public void onPageSelected(int position) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands activity results to the Facebook object so that an authorize started in onClick
		// can finish and call its listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Opens the Facebook "feed" dialog prefilled with the store link, name, caption, description
	 * and picture; every result of that dialog is ignored.
	 */
	private void openShareDialog() {
		Bundle parameters = new Bundle();
		parameters.putString("link","https://play.google.com/store/apps/details?id=com.tormeria.enlapuertadetucasa");
		parameters.putString("name", "Series TV, En La Puerta De Tu Casa");
		parameters.putString("caption", "Aplicacion official de la Serie, disfrutala!!");
		parameters.putString("description", "Series TV, En La Puerta De Tu Casa,  para Android");
		parameters.putString("picture", "http://series.example/images/logo.png");
		facebook.dialog(EnLaPuertaDeTuCasaActivity.this, "feed", parameters,
				new Facebook.DialogListener() {
					@Override
					public void onFacebookError(FacebookError e) {}
					@Override
					public void onError(DialogError e) {}
					@Override
					public void onComplete(Bundle values) {}
					@Override
					public void onCancel() {}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity while the overlay shows is consumed to close the
		// overlay and reset both tags.
		if (webAndMoreApps.isShown()) {
			webAndMoreApps.setVisibility(View.GONE);
			buttonWakeupPicture.setTag(1);
			buttonWake.setTag(1);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String packageName = getResources().getString(R.string.app_package_name);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(marketIntent);
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(RATE_DIALOG_VOTED, true);
			editor.commit();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
		}		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(RATE_DIALOG_PERIOD, OTHERS_RATE_DIALOG_SHOW_PERIOD);
		editor.commit();
		
		Log.v(null, "ON CANCEL");
	}
}
