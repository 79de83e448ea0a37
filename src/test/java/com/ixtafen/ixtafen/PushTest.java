/*
 * Tests push registration and push notifications. initGCM must store a registration id for the
 * user on the server. A push broadcast to the app must post a notification that shows the pushed
 * text and opens MainActivity.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixtafen.ixtafen.util.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration, and the notification a pushed message shows. */
public class PushTest extends AppTest {

	@Test
	public void initGcmHandsTheRegistrationToTheServer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		String me = "us" + newNumber().substring(1);
		AppState.getAppState().user_jid = me;
		// The user jid must be set before initGCM so the server stores the registration under this
		// user.
		main.initGCM();
		waitFor("the registration on the server", () -> serverRow("SELECT registration_id FROM push WHERE user_jid=?", me) != null);
		// The stored registration id starts with the app's package name and a colon.
		assertTrue(serverRow("SELECT registration_id FROM push WHERE user_jid=?", me)[0].startsWith(app.getPackageName() + ":"));
	}

	@Test
	public void pushedMessageShowsNotificationThatOpensTheApp() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An intent with no message extra posts no notification.
		Robolectric.buildIntentService(GcmIntentService.class, new Intent(app, GcmIntentService.class)).handleIntent();
		assertEquals(0, shadowOf(manager).size());

		Notification notification = null;
		for (String message : new String[]{"Someone wrote to you", "Someone else wrote to you"}) {
			// As the push service hands a message to the app.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message);
			// Sent as an ordered broadcast to the app's package, the way a push arrives.
			app.sendOrderedBroadcast(push, null);
			idle(100);
			// Each time, the notification at index 0 carries the text of the push just sent.
			notification = shadowOf(manager).getAllNotifications().get(0);
			assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		// The last notification's content intent opens MainActivity.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}
}
