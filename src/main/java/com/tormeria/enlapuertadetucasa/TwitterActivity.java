/*
 * Posts the text typed in a dialog-style screen to Twitter, first running an OAuth authorization
 * in the browser if no access token is stored. A click reads the text and starts either
 * TwitterAuthorizeTask or TwitterTweetTask. The browser returns through CALLBACK_URL into
 * onNewIntent, which starts TwitterAuthorizeFinalTask. That task stores the access token and
 * chains into TwitterTweetTask. The OAuth consumer, the verifier and the text are fields shared
 * across these steps, so the request token fetched in the first task must still be on the same
 * consumer when the final task exchanges it.
 */
package com.tormeria.enlapuertadetucasa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterActivity extends Activity implements View.OnClickListener {
	
	private final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private final static String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private final static String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	private final static String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	private final static String CALLBACK_URL = "app://twitter";
	private final static String TOKEN = "token";
	private final static String TOKEN_SECRET = "tokenSecret";
	
	private Button tweetButton;
	
	private EditText tweetMessage;
	
	private SharedPreferences preferences;
	
	private CommonsHttpOAuthConsumer httpOauthConsumer;
	
	private DefaultOAuthProvider 		httpOauthProvider;
	
	private String verifier;
	
	private String textTweetSend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_tweet);
		// Activity-private preferences keep the token pair across launches, so once both are
		// saved, later clicks go straight to posting.
		preferences = this.getPreferences(MODE_PRIVATE);
		tweetMessage = (EditText) this.findViewById(R.id.editText);
		// Puts the cursor after any text already in the field.
		tweetMessage.setSelection(tweetMessage.getText().length());
		tweetButton = (Button) this.findViewById(R.id.tweet);
		tweetButton.setOnClickListener(this);
		// The consumer holds the request token between TwitterAuthorizeTask and
		// TwitterAuthorizeFinalTask, and then the access token that the final task reads back.
		httpOauthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
  		httpOauthProvider = new DefaultOAuthProvider(REQUEST_URL,
		    										 ACCESS_URL,
		    										 AUTHORIZE_URL);	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only intents whose data begins with the callback scheme carry the verifier; any other
		// new intent is ignored.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
			new TwitterAuthorizeFinalTask().execute();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The text is captured now because the tasks may run after the browser round trip and read
		// it from this field.
		textTweetSend = tweetMessage.getText().toString();
		// The button stays disabled; TwitterTweetTask finishes the activity when it completes, and a
		// failed step enables it again.
		tweetButton.setEnabled(false);
		if (id == R.id.tweet) {
			// Authorization runs if either the token or the secret is missing.
			if (preferences.getString(TOKEN, null) == null || preferences.getString(TOKEN_SECRET, null) == null) {
				new TwitterAuthorizeTask().execute();
			} else {
				new TwitterTweetTask().execute();
			}
		}
	}
	
    private class TwitterAuthorizeTask extends AsyncTask<Object, Integer, Boolean> {		
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// Fetches a request token into the consumer and gets back the authorization page
				// URL, which carries the callback so the browser can return to this activity.
				String url = httpOauthProvider.retrieveRequestToken(httpOauthConsumer, CALLBACK_URL);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				return false;
			}			
  			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) tweetFailed();
		}
    }
    
    private class TwitterAuthorizeFinalTask extends AsyncTask<Object, Integer, Boolean> {		
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
		    	
		    	  // Exchanges the request token held by the consumer, plus the verifier from the
		    	  // callback, for an access token stored on the same consumer.
		    	  httpOauthProvider.retrieveAccessToken(httpOauthConsumer,verifier);
			      String token = httpOauthConsumer.getToken();
			      String tokenSecret = httpOauthConsumer.getTokenSecret();
			      SharedPreferences.Editor editor = preferences.edit();
		          editor.putString(TOKEN, token);
		          editor.putString(TOKEN_SECRET, tokenSecret);
		          // The pair is committed before the tweet task starts because that task reads it
		          // from the preferences, not from the consumer.
		          editor.commit();
		      	  new TwitterTweetTask().execute();
			} catch (Exception e) {
				return false;
			}
  			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) tweetFailed();
		}
    }
    
    private class TwitterTweetTask extends AsyncTask<Object, Integer, Boolean> {		
		@Override
		protected Boolean doInBackground(Object... params) {

        	String token	= preferences.getString(TOKEN, null);
            String secret	= preferences.getString(TOKEN_SECRET, null);          

			try {
		    	 // Builds a twitter4j client from the app's consumer pair and the stored user
		    	 // token; any exception from building or posting reports failure.
		    	 AccessToken accessToken = new AccessToken(token, secret);
                 Twitter twitter = new TwitterFactory().getInstance();
                 twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                 twitter.setOAuthAccessToken(accessToken);
                 twitter.updateStatus(textTweetSend);
			} catch (Exception e) {
				return false;
			}
  			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				tweetFailed();
				return;
			}
			Toast.makeText(TwitterActivity.this, "Tweet enviado!", Toast.LENGTH_SHORT).show();
			TwitterActivity.this.finish();
		}
    }

	/**
	 * A failed step says so and enables the button again; the typed text stays for another try.
	 */
	private void tweetFailed() {
		Toast.makeText(this, "No se pudo enviar el tweet", Toast.LENGTH_SHORT).show();
		tweetButton.setEnabled(true);
	}

}
