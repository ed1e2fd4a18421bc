/*
 * Stand-in for the Facebook SDK's session class (sign-in is an outside service, not rebuilt here).
 * It keeps the token and expiry, hands the login to the Facebook app through an activity result
 * (no such app runs here: a run or a test plays its part), and opens dialogs in the browser.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Facebook {

	private static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	private static final int AUTHORIZE_REQUEST_CODE = 7947;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	/** A token and no expiry (0) or one still to come. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent login = new Intent(LOGIN_ACTION);
		login.putExtra("client_id", appId);
		login.putExtra("scope", permissions);
		activity.startActivityForResult(login, AUTHORIZE_REQUEST_CODE);
	}

	/** The login's result carries access_token and expires_in (seconds, 0 for never). */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			setAccessToken(data.getStringExtra("access_token"));
			String expiresIn = data.getStringExtra("expires_in");
			long seconds = expiresIn == null ? 0 : Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
			authorizeListener.onComplete(data.getExtras());
		} else {
			authorizeListener.onCancel();
		}
	}

	/** Opens https://m.facebook.com/dialog/<action> with the parameters in its query. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Uri.Builder url = Uri.parse("https://m.facebook.com/dialog/" + action).buildUpon();
		url.appendQueryParameter("app_id", appId);
		for (String key : parameters.keySet()) {
			url.appendQueryParameter(key, parameters.getString(key));
		}
		if (isSessionValid()) {
			url.appendQueryParameter("access_token", accessToken);
		}
		context.startActivity(new Intent(Intent.ACTION_VIEW, url.build()));
	}
}
