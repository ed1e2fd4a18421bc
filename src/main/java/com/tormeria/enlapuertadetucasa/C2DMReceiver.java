/*
 * Handles push-service broadcasts of two kinds. A registration result has its id posted as JSON to
 * a server from a background thread. The server's confirmation is recorded under idSend in the
 * default shared preferences. A received message has its JSON payload turned into a status-bar
 * notification. The main activity reads the same idSend flag and keeps requesting registration on
 * resume until the flag is true. The notification id chosen for each message decides whether it
 * replaces an earlier one or sits beside it.
 */
package com.tormeria.enlapuertadetucasa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver {
	/**
	 * Assigned on each registration broadcast before the sender thread starts, and used by that
	 * thread to write the idSend flag.
	 */
	public static SharedPreferences preferences;

	/**
	 * Key also read by EnLaPuertaDeTuCasaActivity.onResume to decide whether to ask for
	 * registration again.
	 */
	public static final String ID_SEND = "idSend";
	private static final String TAG = "C2DM_RECEIVER";
	/**
	 * Equals the default id of 1, so a "videos" message and any other overriding message share
	 * notification id 1.
	 */
	private static final int ID_VIDEOS = 1;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Extras are checked in the order error, unregistered, registration id, and only a
		// registration id leads to any work.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			final String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");

			if (error != null) {
				// måste hantera alla error, se C2DM dokumentation
				if (error.equals("SERVICE_NOT_AVAILABLE")
						|| error.equals("ACCOUNT_MISSING")
						|| error.equals("AUTHENTICATION_FAILED")
						|| error.equals("TOO_MANY_REGISTRATIONS")
						|| error.equals("INVALID_SENDER")) {
				} else if (error.equals("PHONE_REGISTRATION_ERROR")) {
				}
			} else if (unregistered != null) {
			} else if (registrationId != null) {
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The default is false, so a first registration is always sent; once the server
				// has confirmed, later registrations are skipped.
				boolean idSend = preferences.getBoolean(ID_SEND, false);
				if (!idSend) {
					// The HTTP exchange runs on its own thread because onReceive runs on the main
					// thread.
					Thread sendIdToServer = new Thread() {
						HttpURLConnection urlConnection = null;
						OutputStreamWriter osw;
						BufferedReader reader = null;

						public void run() {
							try {
								URL url = new URL(context.getString(R.string.send_id_url));
								urlConnection = (HttpURLConnection) url.openConnection();
								// A connect that takes longer than 1000 ms ends in the IOException
								// catch with the flag left as it was, so the next resume of the
								// main activity requests registration again.
								urlConnection.setConnectTimeout(1000);
								urlConnection.setDoOutput(true);
								urlConnection.setRequestMethod("POST");

								JSONObject jsonObj = new JSONObject();
								try {
									jsonObj.put("os", "Android");
									jsonObj.put("appName", "ELPDTC");
									jsonObj.put("id", registrationId);
								} catch (JSONException e1) { }

								osw = new OutputStreamWriter(urlConnection.getOutputStream());
								osw.write(jsonObj.toString());
								osw.close();

								reader = new BufferedReader(
										new InputStreamReader(
												urlConnection.getInputStream()));
								StringBuilder builder = new StringBuilder();
								String aux = "";
								while ((aux = reader.readLine()) != null) {
									builder.append(aux);
								}
								String jsonResponse = builder.toString();
								try {
									JSONObject jObjResult = new JSONObject(jsonResponse);
									String idReceived = jObjResult.getString("Received");
									// The flag becomes true only when the server echoes the same
									// id (ignoring case) and the response code is 200; any other
									// answer writes false so the id is sent again later.
									if (registrationId.equalsIgnoreCase(idReceived) && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean(ID_SEND, true);
										editor.commit();
									} else {
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean(ID_SEND, false);
										editor.commit();
									}
								} catch (JSONException e) {
								}

							} catch (IOException e) {
							} finally {
								// Each close has its own try so that a failure closing the writer
								// does not stop the reader from being closed.
								try {
									osw.close();
								} catch (Exception e) {
								}
								try {
									reader.close();
								} catch (Exception e) {
								}
							}
						}
					};
					sendIdToServer.start();
				}
			}
		}
		// The payload must be JSON with all six keys; a missing key or malformed text throws
		// JSONException and the message is dropped without a notification.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Bundle extras = intent.getExtras();
			try {
				JSONObject jObject = new JSONObject(extras.getString("payload"));
				String actionToExecute = jObject.getString("action");
				String message = jObject.getString("message");
				boolean overrideNotification = jObject.getBoolean("overrideNotification");
				String sound = jObject.getString("sound");
				boolean enabledSound = jObject.getBoolean("enabledSound");
				boolean enabledVibrate = jObject.getBoolean("enabledVibrate");

				showStatusBarNotification(context, actionToExecute, message, overrideNotification, sound, enabledSound, enabledVibrate);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Builds a legacy Notification from the payload flags, picks its id, then rebuilds it with
	 * title, text and tap intent before posting it.
	 */
	private void showStatusBarNotification(Context context, String actionToExecute, String message, boolean overrideNotification, String sound, boolean enabledSound, boolean enabledVibrate) {
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.app_icon, "ELPDTC, " + message, System.currentTimeMillis());
		
		// Default vibration when enabled
		if (enabledVibrate) {
			// OR-ing into defaults keeps any default already set rather than replacing it.
			notification.defaults |= Notification.DEFAULT_VIBRATE;			
		}

		// Base flags
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Blue color hint for notification led (if available)
		notification.ledARGB = Color.BLUE;
		// Time in millis the led should be on/off
		notification.ledOnMS = 1000;
		// The LED blinks 1 s on and 2 s off.
		notification.ledOffMS = 2000;

		if (enabledSound) {
			// Names are matched ignoring case; "plas" and "ring" map to raw resources in this
			// package, while "default" and any unknown name both fall back to the system sound.
			if (sound.equalsIgnoreCase("default")) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else if (sound.equalsIgnoreCase("plas")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/plas");
			} else if (sound.equalsIgnoreCase("ring")) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ring");
			} else {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}

		int ID = 1;
		if ("videos".equalsIgnoreCase(actionToExecute)) {
			ID = ID_VIDEOS;
		} 

		// With override off, the id is the current time truncated to int, so two messages a second
		// apart get ids 1000 apart and both stay in the bar. With override on, the id stays 1 and
		// each new message replaces the last.
		if (!overrideNotification) {
			ID = (int) System.currentTimeMillis();
		}

		// The notification id doubles as the request code, so stacked notifications get separate
		// pending intents. FLAG_UPDATE_CURRENT refreshes the one they share when ids repeat.
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), ID, new Intent(context, EnLaPuertaDeTuCasaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

		// recoverBuilder starts from the notification built above, so its sound, vibration and LED
		// settings carry into the rebuilt one.
		notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle("ELPDTC").setContentText(message).setContentIntent(contentIntent).build();

		// Posting with an id already on screen replaces that notification.
		mNotificationManager.notify(ID, notification);
	}
}
