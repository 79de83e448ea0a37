/*
 * Runs the app's XMPP core against the server, with other accounts connected as peers that send to
 * the user or receive from it. Each test signs up or registers users and logs the core in. It then
 * checks what reaches the local database, the notifications, the core's listener or the started
 * activities. waitForRedirect serves the tests where another sign-up of the same number must send
 * the app back to sign-up, with the connection dropped and the stored jid cleared.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenBlockingExtension;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** The XMPP core service against the server, with other phones as peers. */
public class XMPPCoreTest extends ChatTest {

	/** Waits for the core's restart of MainActivity as a redirect to sign-up. */
	void waitForRedirect() throws Exception {
		// Each poll takes the next started intent and drops it unless it targets MainActivity; the
		// one-element array keeps the match for the checks below.
		final Intent[] started = new Intent[1];
		waitFor("the redirect", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(MainActivity.class.getName()));
		assertTrue(started[0].getBooleanExtra("isRedirect", false));
		assertNull(core.xmppConnection);
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("user_jid", ""));
	}

	static List<HashMap<String, String>> messages(String thread) {
		return DatabaseAdapter.fetchAllMessagesInThread(thread);
	}

	@Test
	public void loginStatusBackgroundAndOtherDevice() throws Exception {
		String number = newNumber();
		String me = signUp(number);
		// The server's SMS credit is set to 7 before login, and the core must copy it into
		// AppState.
		web("api/11", "user_jid", me, "sms_credit", "7");
		login();
		waitFor("the sms credits of status 8", () -> AppState.getAppState().sms_credits == 7);

		final List<String> events = new Vector<String>();
		// Records only the action names, in order.
		core.listener = (action, data) -> events.add(action);
		final List<Throwable> crashes = new Vector<Throwable>();
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread are collected instead of ending the run; the previous handler
		// is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Two screens stop within 500 ms as the app leaves the foreground.
			inFront(LAUNCHER);
			Robolectric.buildActivity(IncorrectDateActivity.class).setup().pause().stop();
			Robolectric.buildActivity(HelpActivity.class).setup().pause().stop();
			waitFor("the disconnect", () -> core.xmppConnection == null);
			idle(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
		assertEquals("[]", crashes.toString());
		// Two stopped screens, yet one disconnect event and no crash.
		assertEquals(Arrays.asList(IxtafenXMPPCore.XMPP_CORE_EVENT_DISCONNECTED), events);

		// The same number signs up on another phone; the stored device id is now stale.
		register(number);
		core.initializeXMPP(app);
		waitForRedirect();
	}

	@Test
	public void comesBackWhileDisconnectingThenDestroyed() throws Exception {
		signUp(newNumber());
		login();
		// Kept to tell the old connection from the new one.
		final XMPPConnection left = core.xmppConnection;
		peers.add(left);
		// The app leaves the foreground and a screen binds the core again just as its disconnect starts.
		inFront(LAUNCHER);
		Robolectric.buildActivity(HelpActivity.class).setup().pause().stop();
		// Half a second on the main looper lets the disconnect get under way before the screen
		// comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		inFront(new ComponentName(app, HelpActivity.class));
		core.initializeXMPP(app);
		waitFor("the login after coming back", () -> core.xmppConnection != null && core.xmppConnection != left
				&& core.xmppConnection.isAuthenticated());

		// Destroyed, the core closes its connection and stops its heartbeat.
		final XMPPConnection last = core.xmppConnection;
		peers.add(last);
		// Destroying the service must close the last connection and cancel the heartbeat.
		coreController.destroy();
		waitFor("the disconnect at destroy", () -> !last.isConnected());
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
			// so reaching fail means the heartbeat was still live.
			core.heartBeat.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 15000);
			fail("the heartbeat still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void receivesFromContactAndStranger() throws Exception {
		String me = signUp(newNumber());
		String friend = register(newNumber()), stranger = register(newNumber());
		DatabaseAdapter.createContact(friend, "Ann", "Peer", "0", "", "0", "");
		login();
		final List<String> events = new Vector<String>();
		// Records the action plus the data's state, e.g. "chatstate" with state "0" gives
		// "chatstate0".
		core.listener = (action, data) -> events.add(action + (data == null ? "" : data.get("state")));
		XMPPConnection ann = peer(friend), bob = peer(stranger);

		// With the launcher in front, an incoming message raises a notification.
		inFront(LAUNCHER);
		say(ann, me, "t" + me, 1, "Hello from Ann", "0");
		waitFor("Ann's message", () -> messages("t" + me).size() == 1);
		HashMap<String, String> row = messages("t" + me).get(0);
		assertEquals("0", row.get("message_type"));
		assertEquals(friend, row.get("message_from"));
		assertEquals("Hello from Ann", row.get("message_text"));
		final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor("the notification", () -> notices.size() == 1);
		// The notification text is the contact's first and last name, a colon, then the body.
		assertEquals("Ann Peer: Hello from Ann", notices.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		composing(ann, me, "t" + me);
		waitFor("the chat state", () -> events.contains("chatstate0"));

		// Not in the database: looked up on web API 4, then stored.
		say(bob, me, "u" + me, 1, "Guess who", "1");
		waitFor("the stranger's message", () -> messages("u" + me).size() == 1);
		assertNotNull(DatabaseAdapter.doesContactExist(stranger));
		assertEquals("Guess who", messages("u" + me).get(0).get("message_text"));
	}

	@Test
	public void receivesNicknameAndBlock() throws Exception {
		String me = signUp(newNumber());
		String friend = register(newNumber());
		DatabaseAdapter.createContact(friend, "Ann", "Peer", "0", "", "0", "");
		login();
		XMPPConnection ann = peer(friend);
		String thread = "t" + me;
		say(ann, me, thread, 1, "Hi", "1");
		// JSON bodies with tilalnick and then tilalstatus are stored as messages of types 5 and 4.
		say(ann, me, thread, 2, "{\"tilalnick\":\"Bee\"}", "1");
		say(ann, me, thread, 3, "{\"tilalstatus\":\"3\",\"tilalreason\":2}", "1");
		waitFor("three messages", () -> messages(thread).size() == 3);
		assertEquals("5", messages(thread).get(1).get("message_type"));
		assertEquals("4", messages(thread).get(2).get("message_type"));

		// The status message's values land on the thread: status "3" and reason "2".
		waitFor("the block", () -> "3".equals(DatabaseAdapter.fetchAllThreads("1", "").get(0).get("thread_status")));
		assertEquals("2", DatabaseAdapter.fetchAllThreads("1", "").get(0).get("thread_reason"));
	}

	@Test
	public void newFriendThenBlockedByOtherDevice() throws Exception {
		String me = signUp(newNumber());
		String number = newNumber(), friend = "us" + number.substring(1);
		DatabaseAdapter.createContact(friend, "Cy", "New", "0", "", "0", "");
		// Uploads the user's contacts, with the future friend's jid, before that number registers;
		// the later registration turns the contact on-app.
		web("api/2", "user_jid", me, "contacts", "[{\"jid\":\"" + friend + "\"}]");
		login();
		register(number);
		waitFor("the new friend", () -> "1".equals(DatabaseAdapter.fetchContactDetails(friend).get("contact_on_app")));

		// The user signed in on another phone, which tells the old one to leave.
		Message blocking = new Message(me + "@localhost", Message.Type.chat);
		blocking.setBody("o");
		blocking.addExtension(new IxtafenBlockingExtension("another-device"));
		peer(me).sendPacket(blocking);
		waitForRedirect();
		// Leaving also wipes the local contacts.
		assertTrue(DatabaseAdapter.fetchAllContacts("").isEmpty());
	}

	@Test
	public void pendingSentOnLoginWithReceiptsAndBounceRelayed() throws Exception {
		String me = signUp(newNumber());
		String friend = register(newNumber());
		String number = newNumber(), absent = "us" + number.substring(1);
		XMPPConnection ann = peer(friend);
		DatabaseAdapter.selectCurrentActiveThread(friend, "t" + me, "School0", "0");
		DatabaseAdapter.selectCurrentActiveThread(absent, "u" + me, "School0", "0");
		// Both messages exist before login, waiting to be sent.
		long toAnn = DatabaseAdapter.createMessage("Waiting", "", "0", me, friend, "1", "6", "t" + me, "School0", "0", "0", "0");
		long toAbsent = DatabaseAdapter.createMessage("For later", "", "0", me, absent, "1", "6", "u" + me, "School0", "0", "0", "0");

		login();
		Message got = next(ann);
		assertEquals("Waiting", text(got));
		// The packet id the peer receives is the local row id.
		assertEquals("" + toAnn, got.getPacketID());
		// Delivered (3) follows only from sent (2): the server's ack, then Ann's receipt.
		waitFor("the delivered state", () -> "3".equals(messages("t" + me).get(0).get("message_type")));

		// The absent user's server bounces the message; the core relays it through web API 3.
		waitFor("the bounce", () -> AppState.getAppState().error_packets.contains("" + toAbsent));
		register(number);
		XMPPConnection later = peer(absent);
		// Once the absent user registers and connects, the relayed message reaches it.
		assertEquals("For later", text(next(later)));
	}
}
