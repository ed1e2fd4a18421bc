/*
 * Robolectric tests cover the push path. The main screen asks the push service to register, and
 * the app's receiver posts the registration id to a backend, recording in default preferences
 * whether the backend echoed the id back. Incoming messages become notifications. The tests send
 * the broadcasts the push service would send and idle the main looper so the receiver runs. The
 * backend is either the stub process started through Stubs or an HttpServer inside the test, and
 * both take port 8089, so the two registration tests must not overlap.
 */
package com.tormeria.enlapuertadetucasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The action of the service intent the main screen starts to ask for registration.
	 */
	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * C2DMReceiver.ID_SEND lives in the app's default shared preferences, which the tests poll.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	/** Plays Google's push service: the broadcast it sends to the app's receiver. */
	private void broadcast(String action, String extra, String value) {
		// Each broadcast carries the app's package name as its category and one extra. Idling
		// afterwards delivers it to the receiver before the caller checks anything.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName()).putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<EnLaPuertaDeTuCasaActivity> mainScreenRegistering() {
		ActivityController<EnLaPuertaDeTuCasaActivity> controller = Robolectric.buildActivity(EnLaPuertaDeTuCasaActivity.class).setup();
		// Launching the main screen must start a register request naming the sender account.
		// Clearing the started services lets a test later check whether a resume starts another.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(REGISTER, register.getAction());
		assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
		shadowOf(app).clearStartedServices();
		return controller;
	}

	@Test
	public void registrationIdIsPostedAndMarkedSentWhenTheBackendEchoesIt() throws Exception {
		// The stub gets the temporary folder's path as its argument and must be listening on 8089
		// before the screen starts.
		Process backend = Stubs.start("backend/Backend.java", 8089, folder.getRoot().getPath());
		try {
			ActivityController<EnLaPuertaDeTuCasaActivity> controller = mainScreenRegistering();
			broadcast("REGISTRATION", "registration_id", "reg-42");
			// The post runs off the main thread, so waitFor keeps idling the looper until ID_SEND
			// turns true.
			Stubs.waitFor(() -> preferences.getBoolean(C2DMReceiver.ID_SEND, false));

			// With the id marked sent, a pause and resume start no new registration.
			controller.pause().resume();
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			Stubs.stop(backend);
		}
	}

	@Test
	public void registrationStaysUnsentWhenTheReplyDoesNotEchoTheId() throws Exception {
		// This server answers /register with an id other than the one posted, so the app must not
		// count the post as sent.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		other.createContext("/register", exchange -> {
			byte[] reply = "{\"Received\":\"someone-else\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		other.start();
		try {
			ActivityController<EnLaPuertaDeTuCasaActivity> controller = mainScreenRegistering();
			broadcast("REGISTRATION", "registration_id", "reg-42");
			// The test waits until ID_SEND is written at all, then checks that it is false; the
			// getter's default of true makes a missing key fail as well.
			Stubs.waitFor(() -> preferences.contains(C2DMReceiver.ID_SEND));
			assertFalse(preferences.getBoolean(C2DMReceiver.ID_SEND, true));

			// An unsent id makes the next resume ask for registration again.
			controller.pause().resume();
			assertEquals(REGISTER, shadowOf(app).getNextStartedService().getAction());
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheMainScreen() {
		// A full payload; the last test shows that dropping the sound and both toggles posts
		// nothing.
		String payload = "{\"action\":\"videos\",\"message\":\"Nuevo capitulo\",\"overrideNotification\":true,"
				+ "\"sound\":\"default\",\"enabledSound\":true,\"enabledVibrate\":true}";
		broadcast("RECEIVE", "payload", payload);
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		// The title is fixed by the app and the text is the payload's message. With both toggles
		// on, the defaults combine the vibrate and sound flags.
		assertEquals("ELPDTC", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Nuevo capitulo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);
		// The notification's content intent opens the main screen.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(EnLaPuertaDeTuCasaActivity.class.getName(), open.getComponent().getClassName());

		// Overriding reuses the one id; otherwise each message gets its own.
		broadcast("RECEIVE", "payload", payload);
		assertEquals(1, notificationCount());
		// Besides turning override off, this message turns vibration off and replaces the default
		// sound with "plas", which the check below finds as a raw-resource uri.
		broadcast("RECEIVE", "payload", payload.replace("\"overrideNotification\":true", "\"overrideNotification\":false")
				.replace("\"enabledVibrate\":true", "\"enabledVibrate\":false").replace("\"default\"", "\"plas\""));
		assertEquals(2, notificationCount());
		// A custom sound is a raw resource of the app's own package.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.anyMatch(n -> "android.resource://com.tormeria.enlapuertadetucasa/raw/plas".equals(String.valueOf(n.sound))));
	}

	@Test
	public void payloadMissingAKeyPostsNothing() {
		// The first payload lacks sound, enabledSound and enabledVibrate, and the second is not
		// JSON at all; neither may post a notification.
		broadcast("RECEIVE", "payload", "{\"action\":\"videos\",\"message\":\"Hola\",\"overrideNotification\":true}");
		broadcast("RECEIVE", "payload", "not json");
		assertEquals(0, notificationCount());
	}

	private int notificationCount() {
		// Counts the notifications currently posted by the shadow notification manager.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}
}
