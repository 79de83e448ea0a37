/*
 * Checks the dashboard's chats list: which threads each tab shows, search, what a tap opens, the
 * deletion guard for badge threads, and the close notice a confirmed deletion sends. Threads are
 * made with DashboardTest.message and the dashboard is opened with DashboardTest.launch. row()
 * finds a thread's position in the fragment's data, and longPress() reads the dialog a long press
 * shows. Only the last test needs the server, so only it signs up, logs in and connects a peer.
 */
package com.ixtafen.ixtafen;

import static com.ixtafen.ixtafen.DashboardTest.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixtafen.ixtafen.db.DatabaseAdapter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chats list of the dashboard. */
public class ChatsTest extends ChatTest {

	/**
	 * Linear search through the fragment's chats; a thread that is not in the list runs past the
	 * end and throws.
	 */
	static int row(ChatsFragment chats, String thread) {
		int row = 0;
		while (!chats.chats.get(row).get("message_thread").equals(thread))
			row++;
		return row;
	}

	/** Long-presses the row of thread and returns the dialog it shows. */
	static String longPress(ChatsFragment chats, String thread) {
		// The view argument is null, so the listener must work from the position alone.
		chats.listView.getOnItemLongClickListener().onItemLongClick(chats.listView, null, row(chats, thread), 0);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void threadsListedSearchedAndOpened() throws Exception {
		DatabaseAdapter.createContact("us1", "Ann", "Mine", "0", null, "0", "");
		DatabaseAdapter.createContact("us2", "Bob", "Theirs", "0", null, "0", "");
		message("us1", "t1", "School0", "0", "1", "see you at lunch");
		message("us1", "t3", "0", "0", "1", "what about dinner");
		message("us2", "t2", "Work0", "1", "1", "guess who");
		DashboardActivity dashboard = DashboardTest.launch();
		ChatsFragment chats = DashboardTest.page(dashboard, ChatsFragment.class);
		// The first tab shows t1 and t3, the threads made with fourth argument "0"; t2 appears
		// only after switching tabs. Searching for lunch leaves only t1.
		assertEquals(2, chats.listView.getAdapter().getCount());
		chats.searchField.setText("lunch");
		assertEquals(1, chats.listView.getAdapter().getCount());

		chats.listView.performItemClick(null, 0, 0);
		Intent open = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("us1", open.getStringExtra(MessagingActivity.KEY_CHAT_WITH));
		assertEquals("t1", open.getStringExtra(MessagingActivity.KEY_THREAD));
		assertEquals("Ann Mine", open.getStringExtra(MessagingActivity.KEY_NAME));
		// KEY_INFO carries the thread's shared info, and owner is true for the threads of this
		// tab.
		assertEquals("School0", open.getStringExtra(MessagingActivity.KEY_INFO));
		assertTrue(open.getBooleanExtra(MessagingActivity.KEY_OWNER, false));

		dashboard.topTabs.tab2Container.performClick();
		chats.listView.performItemClick(null, 0, 0);
		open = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("t2", open.getStringExtra(MessagingActivity.KEY_THREAD));
		// On this tab the contact's name is replaced by #1 and owner is false.
		assertEquals("#1", open.getStringExtra(MessagingActivity.KEY_NAME));
		assertFalse(open.getBooleanExtra(MessagingActivity.KEY_OWNER, true));
	}

	@Test
	public void badgesKeepThreadsFromDeletion() throws Exception {
		DatabaseAdapter.createContact("us2", "Bob", "Theirs", "0", null, "0", "");
		// Makes 19 messages in honest and 59 in supreme, each thread under its own info.
		for (int i = 0; i < 59; i++) {
			if (i < 19)
				message("us2", "honest", "School1", "1", "1", "message " + i);
			message("us2", "supreme", "Work2", "1", "1", "message " + i);
		}
		message("us2", "plain", "Gym0", "1", "1", "hi");
		// plain loses its title, so the reused-row check below has an empty title to show.
		DatabaseAdapter.updateThreadTitle("", "plain");
		DashboardActivity dashboard = DashboardTest.launch();
		dashboard.topTabs.tab2Container.performClick();
		ChatsFragment chats = DashboardTest.page(dashboard, ChatsFragment.class);
		// A row reused for a thread with no title shows no title.
		View row = chats.adapter.getView(row(chats, "honest"), null, chats.listView);
		// Passing honest's row back as convertView makes the adapter reuse it for a thread with no
		// title.
		row = chats.adapter.getView(row(chats, "plain"), row, chats.listView);
		assertEquals("", ((TextView) row.findViewById(R.id.chat_title)).getText().toString());

		// The guard dialogs name how many more received messages keep each badge thread: 20 for
		// honest and 50 for supreme.
		assertTrue(longPress(chats, "honest").contains("for the next 20 received messages"));
		assertTrue(longPress(chats, "supreme").contains("for the next 50 received messages"));
		assertEquals("Do you want to delete this conversation?", longPress(chats, "plain"));
		// One more message in each thread ends the guard, and the dialog asks the user to
		// reconsider instead; none of these long presses deleted anything.
		message("us2", "honest", "School1", "1", "1", "the 20th");
		message("us2", "supreme", "Work2", "1", "1", "the 60th");
		assertTrue(longPress(chats, "honest").startsWith("Please reconsider"));
		assertTrue(longPress(chats, "supreme").startsWith("Please reconsider"));
		assertEquals(3, chats.chats.size());
	}

	@Test
	public void deleteSendsCloseNoticeAndClosesThread() throws Exception {
		signUp(newNumber());
		login();
		String peer = register(newNumber());
		XMPPConnection peerConnection = peer(peer);
		DatabaseAdapter.createContact(peer, "Pat", "Peer", "0", null, "0", "");
		message(peer, "t1", "School0", "0", "1", "hi");
		DashboardActivity dashboard = DashboardTest.launch();
		// The notice goes out through the dashboard's bound core, so the test waits for the
		// binding first.
		waitFor("the core bound", () -> dashboard.xmppCore != null);
		ChatsFragment chats = DashboardTest.page(dashboard, ChatsFragment.class);

		assertEquals("Do you want to delete this conversation?", longPress(chats, "t1"));
		// Confirming the dialog deletes the thread; idling lets the notice be sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		Message notice = next(peerConnection);
		assertEquals("t1", notice.getThread());
		JSONObject close = new JSONObject(text(notice));
		// The notice's body is JSON on the same thread with tilalstatus 2.
		assertEquals("2", close.getString("tilalstatus"));
		assertEquals(0, chats.chats.size());
		// The thread also leaves the list, and the contact no longer has a thread_id.
		assertNull(DatabaseAdapter.fetchAllContacts("Pat").get(0).get("thread_id"));
	}
}
