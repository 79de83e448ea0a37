/*
 * Base for tests that talk to a running chat server. Users are created through the web API, the
 * app's own core logs in as the signed-up user, and other phones are plain Smack connections. Each
 * peer's collector is stored in inboxes as it connects, so next() can wait for what that peer
 * received. say() and composing() send the kinds of packets the app produces. The tests call
 * signUp before login, and register a jid before peer() logs in as it.
 */
package com.ixtafen.ixtafen;

import android.os.AsyncTask;
import android.util.Base64;

import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenOrderExtension;
import com.ixtafen.ixtafen.util.IxtafenOwnerExtension;
import com.ixtafen.ixtafen.util.IxtafenSharedInfoExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;

/**
 * The XMPP side of the chat tests: a user signed up on the web API whose core logs in to the
 * server, and other phones as Smack 3.2.1 connections that acknowledge delivery.
 */
public abstract class ChatTest extends AppTest {

	/** Each peer's received chat messages. */
	public Map<XMPPConnection, PacketCollector> inboxes = new ConcurrentHashMap<XMPPConnection, PacketCollector>();

	/** Registers a user of number on web API 0 and returns its jid. */
	public static String register(String number) throws Exception {
		return web("api/0", "username", "us" + number.substring(1), "phone_number", number).getString("jid");
	}

	/** Registers a user of number and stores it as the app does at the end of sign-up. */
	public String signUp(String number) throws Exception {
		JSONObject user = web("api/0", "username", "us" + number.substring(1), "phone_number", number);
		AppState state = AppState.getAppState();
		// The jid and device come from the web API's answer; synchronizeSettingsToPhone then
		// persists them along with contacts_created, as the end of sign-up does.
		state.user_jid = user.getString("jid");
		state.device_id = user.getString("device");
		state.contacts_created = true;
		state.synchronizeSettingsToPhone(app);
		return state.user_jid;
	}

	/** Logs the core in and waits until its listeners are set up. */
	public void login() throws Exception {
		core.initializeXMPP(app);
		// Authentication alone is not enough: the core's setup runs in an AsyncTask, and the wait
		// ends only once that task has FINISHED.
		waitFor("the XMPP login", () -> core.xmppConnection != null && core.xmppConnection.isAuthenticated()
				&& ((AsyncTask<?, ?, ?>) core.thread).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Another phone logged in as jid, with its chat messages collected in inboxes. */
	public XMPPConnection peer(String jid) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 30000, "localhost");
		// The connection requires TLS against the local server on port 30000.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection peer = new XMPPConnection(config);
		peer.connect();
		peers.add(peer);
		// The collector is created before login, so no chat message arriving right after login is
		// missed.
		inboxes.put(peer, peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat)));
		// Auto receipts acknowledge every message that asks for one, as a phone would.
		DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
		peer.login(jid, "XMPP_PASSWORD_PLACEHOLDER", "peer");
		return peer;
	}

	/** Sends text to jid as the app writes a message; order is also its id. */
	public static void say(XMPPConnection peer, String to, String thread, int order, String text, String owner) throws Exception {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setThread(thread);
		m.setPacketID("" + order);
		// The body is UTF-8 text in Base64 without line breaks; text() reverses this.
		m.setBody(Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP));
		// Every message carries fixed shared info, the order number and the owner flag as
		// extensions, and it asks for a delivery receipt.
		m.addExtension(new IxtafenSharedInfoExtension("School0"));
		m.addExtension(new IxtafenOrderExtension("" + order));
		m.addExtension(new IxtafenOwnerExtension(owner));
		DeliveryReceiptManager.addDeliveryReceiptRequest(m);
		peer.sendPacket(m);
	}

	public static void composing(XMPPConnection peer, String to, String thread) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setThread(thread);
		// Only a chat state, with no body, so next() passes over it.
		m.addExtension(new ChatStateExtension(ChatState.composing));
		peer.sendPacket(m);
	}

	/** The next chat message with a body that peer received. */
	public Message next(XMPPConnection peer) throws Exception {
		final PacketCollector inbox = inboxes.get(peer);
		final Message[] got = new Message[1];
		// Each poll takes one packet off the collector. Packets without a body, such as chat
		// states, are dropped and polling goes on.
		waitFor("a message", () -> (got[0] = (Message) inbox.pollResult()) != null && got[0].getBody() != null);
		return got[0];
	}

	public static String text(Message m) throws Exception {
		return new String(Base64.decode(m.getBody(), Base64.DEFAULT), "UTF-8");
	}
}
