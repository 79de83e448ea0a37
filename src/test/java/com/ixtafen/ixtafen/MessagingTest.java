/*
 * Drives the messaging screen against a real server, with a second XMPP connection standing in as
 * the peer phone. chatWithFriend signs the user up and registers a friend. It stores the friend as
 * a contact and makes their thread current. open then starts MessagingActivity with the matching
 * intent extras and waits for its XMPP core. The fields me, friend, thread and screen carry state
 * between these helpers and the tests, so chatWithFriend must run before open. The peer sends with
 * say and composing, and next returns what it receives. The tests cover sending with its stored
 * states, typing, live receive, revealed info, drafts across backgrounding, photo upload, badge
 * and nickname menus, the reject gate, copying and the list adapter.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtaFenPopup;
import com.ixtafen.ixtafen.util.IxtafenImageAttachmentExtension;
import com.ixtafen.ixtafen.util.IxtafenSharedInfoExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The messaging screen with a peer phone on the server. */
public class MessagingTest extends ChatTest {

	/**
	 * Set by chatWithFriend, or directly in copyTextAndInviteMenu, and read by open and the
	 * assertions.
	 */
	String me, friend, thread;
	/**
	 * Kept so tests can pause, stop, restart and resume the same activity instance.
	 */
	ActivityController<MessagingActivity> screen;

	/** A signed-up user, a friend in the address book, and a thread between them owned by owner. */
	void chatWithFriend(String info, String owner) throws Exception {
		me = signUp(newNumber());
		friend = register(newNumber());
		// The thread id is built from the user's own jid, so it is unique per signed-up user.
		thread = "t" + me;
		DatabaseAdapter.createContact(friend, "Ann", "Peer", "0", "", "0", "");
		DatabaseAdapter.selectCurrentActiveThread(friend, thread, info, owner);
	}

	/**
	 * own is passed as KEY_OWNER; the wait makes sure xmppCore is bound before any test sends
	 * through it.
	 */
	MessagingActivity open(String info, boolean own) throws Exception {
		Intent intent = new Intent(app, MessagingActivity.class)
				.putExtra(MessagingActivity.KEY_CHAT_WITH, friend).putExtra(MessagingActivity.KEY_THREAD, thread)
				.putExtra(MessagingActivity.KEY_NAME, "Ann").putExtra(MessagingActivity.KEY_INFO, info)
				.putExtra(MessagingActivity.KEY_OWNER, own);
		screen = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
		final MessagingActivity chat = screen.get();
		waitFor("the core bound", () -> chat.xmppCore != null);
		return chat;
	}

	/** Taps button index of the popup the attach button opens. */
	void popup(MessagingActivity chat, int index) {
		chat.messagePic.performClick();
		IxtaFenPopup popup = null;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews())
			if (view instanceof IxtaFenPopup)
				popup = (IxtaFenPopup) view;
		// An app may add only application windows over its own screen.
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
		// Index 0 leads to the image picker, 1 to the nickname dialog and 2 to the reject flow, as
		// the tests use them.
		popup.buttonsContainer.getChildAt(index).performClick();
	}

	@Test
	public void sendWithTicksTypingAndLiveReceive() throws Exception {
		chatWithFriend("School0", "0");
		login();
		XMPPConnection ann = peer(friend);
		final MessagingActivity chat = open("School0", true);
		// The message's stored state at the moment it leaves for the server.
		final String[] leaving = new String[1];
		// Runs just before a stanza leaves; only messages with a body are recorded, so chat states
		// and receipts are skipped.
		core.xmppConnection.addPacketInterceptor(p -> {
			if (((Message) p).getBody() != null)
				leaving[0] = DatabaseAdapter.fetchAllMessagesInThread(thread).get(0).get("message_type");
		}, new PacketTypeFilter(Message.class));

		chat.messageText.setText("Hello Ann");
		chat.messageSend.performClick();
		AlertDialog reveal = ShadowAlertDialog.getLatestAlertDialog();
		// The first send in an owned thread first asks whether to reveal info; the negative button
		// sends without revealing it.
		assertTrue(shadowOf(reveal).getMessage().toString().contains("share some generic info"));
		reveal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the send", () -> leaving[0] != null);
		// The stored message_type must already be 6 at the moment the message goes out.
		assertEquals("6", leaving[0]);
		assertEquals("Hello Ann", text(next(ann)));
		// Delivered (3) follows only from sent (2): the server's ack, then Ann's receipt.
		waitFor("the delivered tick", () -> chat.messages.size() == 1 && "3".equals(chat.messages.get(0).get("message_type")));

		composing(ann, me, thread);
		waitFor("typing", () -> chat.isTyping);
		// A null convertView inflates a fresh row, so the typing indicator is read from the
		// current state.
		View row = chat.adapter.getView(0, null, chat.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_typing).getVisibility());

		say(ann, me, thread, 1, "Hi back", "0");
		waitFor("the reply", () -> chat.messages.size() == 2);
		assertEquals("Hi back", chat.messages.get(1).get("message_text"));
		// A received message clears the typing state.
		assertFalse(chat.isTyping);
	}

	@Test
	public void revealedInfoSentOnceThenSendingAfterComingBack() throws Exception {
		chatWithFriend("School0", "0");
		XMPPConnection ann = peer(friend);
		final MessagingActivity chat = open("School0", true);
		chat.messageText.setText("Hello Ann");
		chat.messageSend.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent reveal = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The reveal result arrives while the screen is stopped and is handled after it comes
		// back.
		screen.pause().stop();
		shadowOf(chat).receiveResult(reveal, Activity.RESULT_OK, new Intent().putExtra("info", "Acme"));
		screen.restart().start().resume();
		Message first = next(ann);
		assertEquals("Hello Ann", text(first));
		// The reveal screen returned "Acme", and the message carries "Acme0" in its shared-info
		// extension.
		assertEquals("Acme0", ((IxtafenSharedInfoExtension) first.getExtension("http://jabber.org/protocol/custom/sharedInfo")).getSharedInfo());

		// A draft is sent only by its own tap, also after the app has left the foreground and come back.
		for (int i = 1; i <= 2; i++) {
			chat.messageText.setText("Draft " + i);
			// Putting the launcher in front and stopping the screen must drop the XMPP connection,
			// which the next wait checks.
			inFront(LAUNCHER);
			screen.pause().stop();
			waitFor("the disconnect", () -> core.xmppConnection == null);
			inFront(new ComponentName(app, MessagingActivity.class));
			screen.restart().start().resume();
			waitFor("the login", () -> core.xmppConnection != null && core.xmppConnection.isAuthenticated());
			assertEquals("Draft " + i, chat.messageText.getText().toString());
			chat.messageSend.performClick();
			assertEquals("Draft " + i, text(next(ann)));
		}
		// The first message plus one per draft: neither draft was sent twice or on its own.
		assertEquals(3, DatabaseAdapter.fetchAllMessagesInThread(thread).size());
	}

	@Test
	public void attachPhotoThenOpenIt() throws Exception {
		// Writes a small 8 by 8 PNG to the cache, and Gallery.path points at it so picking image 1
		// resolves to this file.
		File photo = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = photo.getPath();
		Gallery.setUp();
		chatWithFriend("School0", "0");
		login();
		XMPPConnection ann = peer(friend);
		final MessagingActivity chat = open("School0", true);

		// An upload that gets no answer takes its placeholder off and says so.
		AppState.API_BASE = "http://127.0.0.1:1/api/";
		popup(chat, 0);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		assertEquals(1, chat.messages.size());
		waitFor("the failed upload", () -> chat.progressBar.getVisibility() == View.GONE);
		assertTrue(chat.messages.isEmpty());
		assertEquals("The image could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
		// Restores the working API base before the real upload.
		AppState.API_BASE = WEB + "api/";

		popup(chat, 0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		Message got = next(ann);
		assertEquals("sent you an image.", text(got));
		final String name = ((IxtafenImageAttachmentExtension) got.getExtension("http://jabber.org/protocol/custom/image")).getImage();
		InputStream served = new URL(AppState.attachmentImageURL + name).openStream();
		// The served file must match the picked photo byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), readAll(served));

		waitFor("the sent photo in the list", () -> chat.messages.size() == 1 && name.equals(chat.messages.get(0).get("message_attachment"))
				&& chat.listView.getChildCount() == 1);
		chat.listView.performItemClick(chat.listView.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(AttachmentImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the attachment's name as its url extra.
		assertEquals(name, viewer.getStringExtra("url"));
	}

	@Test
	public void badgeInfoNicknameAndRejectGate() throws Exception {
		// Owner "1", with own false below, so the screen acts as the peer's badge-1 thread.
		chatWithFriend("School1", "1");
		login();
		XMPPConnection ann = peer(friend);
		final MessagingActivity chat = open("School1", false);

		chat.actionBarPic.performClick();
		Intent badge = shadowOf(chat).getNextStartedActivity();
		assertEquals(BadgeInfoActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals(0, badge.getIntExtra("type", -1));

		popup(chat, 1);
		AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nick).getView()).setText("Bee");
		nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the nickname", () -> "Bee".equals(chat.title.getText().toString()));
		// The nickname goes out as JSON text under the key tilalnick.
		assertEquals("Bee", new JSONObject(text(next(ann))).getString("tilalnick"));

		// Badge 1: no rejecting before 20 received messages.
		popup(chat, 2);
		// Before 20 received messages, the reject button only shows the waiting notice.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("next 20 received messages"));
		for (int i = 1; i <= 20; i++)
			say(ann, me, thread, i, "Line " + i, "1");
		// 21 rows: the 20 lines plus the one row already in the list.
		waitFor("20 received messages", () -> chat.messages.size() == 21);
		popup(chat, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Choosing item 1 sends reason 2 with status "3", and the local thread's status becomes
		// "-1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		JSONObject rejected = new JSONObject(text(next(ann)));
		assertEquals("3", rejected.getString("tilalstatus"));
		assertEquals(2, rejected.getInt("tilalreason"));
		assertEquals("-1", DatabaseAdapter.fetchAllThreads("1", "").get(0).get("thread_status"));
	}

	@Test
	public void copyTextAndInviteMenu() throws Exception {
		// No sign-up or login: the user jid is set directly and the messages go only into the
		// local database.
		me = AppState.getAppState().user_jid = "us" + newNumber().substring(1);
		friend = "us" + newNumber().substring(1);
		thread = "t" + me;
		DatabaseAdapter.createContact(friend, "Ann", "Peer", "0", "", "0", "");
		DatabaseAdapter.selectCurrentActiveThread(friend, thread, "School0", "0");
		DatabaseAdapter.createMessage("First line", "", "0", me, friend, "1", "3", thread, "School0", "0", "0", "0");
		DatabaseAdapter.createMessage("Second line", "", "0", friend, friend, "2", "1", thread, "School0", "0", "5", "1");
		final MessagingActivity chat = open("School0", true);
		waitFor("the rows", () -> chat.listView.getChildCount() == 2);

		// A long click on row 1 starts the action mode; copying puts that row's text on the
		// clipboard and ends the mode.
		chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, chat.listView.getChildAt(1), 1, 0);
		assertNotNull(chat.actionMode);
		chat.actionModeCallback.onActionItemClicked(chat.actionMode, chat.actionMode.getMenu().findItem(R.id.menu_copy));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Second line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(chat.actionMode);

		shadowOf(chat).clickMenuItem(R.id.menu_invite);
		Intent invite = shadowOf(chat).getNextStartedActivity();
		assertEquals(InviteMethodsActivity.class.getName(), invite.getComponent().getClassName());
		// The invite intent carries every message text in the thread, in order, joined by
		// newlines.
		assertEquals("First line\nSecond line", invite.getStringExtra(MessagingActivity.KEY_CHAT_MSG));
		assertEquals(thread, invite.getStringExtra(MessagingActivity.KEY_THREAD));

		// A row reused for an attachment that is no image shows no image; a row that can't be read still shows.
		View row = chat.adapter.getView(0, null, chat.listView);
		chat.messages.set(0, row(me, "a.png", "1", "3", "First line"));
		// Passing the old row as convertView exercises the reuse path, where an image row must
		// stay visible.
		row = chat.adapter.getView(0, row, chat.listView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_mine_image).getVisibility());
		chat.messages.set(0, row(me, "a.pdf", "2", "3", "First line"));
		assertEquals(View.GONE, chat.adapter.getView(0, row, chat.listView).findViewById(R.id.message_mine_image).getVisibility());
		// A status message with reason 9 must still produce a row rather than throw.
		chat.messages.set(0, row(friend, "", "", "4", "{\"tilalstatus\":\"3\",\"tilalreason\":\"9\"}"));
		assertNotNull(chat.adapter.getView(0, null, chat.listView));
	}

	/**
	 * Builds a message row with the keys the adapter reads; message_on and message_order get fixed
	 * values.
	 */
	static HashMap<String, String> row(String from, String attachment, String attachmentType, String type, String text) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("message_from", from);
		row.put("message_attachment", attachment);
		row.put("message_attachment_type", attachmentType);
		row.put("message_type", type);
		row.put("message_text", text);
		row.put("message_on", "1");
		row.put("message_order", "0");
		return row;
	}
}
