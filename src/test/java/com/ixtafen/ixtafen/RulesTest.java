/*
 * Unit checks of app helpers that need no screen: phone number and date formatting, the order in
 * which a message's state may change, the contacts table across a database upgrade, and that each
 * packet extension can be found again on a Smack Message by its element and namespace. The message
 * test and the type helper share the thread id "t1".
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;

import com.ixtafen.ixtafen.db.Database;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenBlockingExtension;
import com.ixtafen.ixtafen.util.IxtafenImageAttachmentExtension;
import com.ixtafen.ixtafen.util.IxtafenNewFriendExtension;
import com.ixtafen.ixtafen.util.IxtafenNewFriendMutualCountExtension;
import com.ixtafen.ixtafen.util.IxtafenOrderExtension;
import com.ixtafen.ixtafen.util.IxtafenOwnerExtension;
import com.ixtafen.ixtafen.util.IxtafenSharedInfoExtension;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Test;

/**
 * The rules the chat screens rest on: number and date formats, the one-way message states, the store's
 * upgrade and the packet extensions.
 */
public class RulesTest extends AppTest {

	@Test
	public void formatsNumbersAndDates() {
		// With country prefix +49, a leading 00 becomes "+" ("0044 20" gives "+4420"), a single
		// leading 0 becomes the country code ("(030) 12" gives "+493012"), and a number with
		// neither, or an empty one, gives "".
		assertEquals("+4420", AppState.formatNumber("+49", "0044 20", app));
		assertEquals("+493012", AppState.formatNumber("+49", "(030) 12", app));
		assertEquals("", AppState.formatNumber("+49", "30 12", app));
		assertEquals("", AppState.formatNumber("+49", "", app));

		// Today shows as the clock time, three days back as the weekday's full name, and an older
		// date as day, short month and year.
		assertTrue(AppState.formatDate(System.currentTimeMillis(), app).matches("\\d\\d:\\d\\d( [AP]M)?"));
		Calendar days3 = Calendar.getInstance();
		days3.add(Calendar.DAY_OF_MONTH, -3);
		assertEquals(days3.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
				AppState.formatDate(days3.getTimeInMillis(), app));
		assertEquals("07 Mar 2015", AppState.formatDate(new GregorianCalendar(2015, Calendar.MARCH, 7, 12, 0).getTimeInMillis(), app));
	}

	@Test
	public void messageStatesMoveOneWay() {
		String me = AppState.getAppState().user_jid = "us15550000001", peer = "us15550000002";
		DatabaseAdapter.selectCurrentActiveThread(peer, "t1", "School0", "0");
		String received = "" + DatabaseAdapter.createMessage("hi", "", "0", peer, peer, "1", "0", "t1", "School0", "0", "7", "1");
		String mine = "" + DatabaseAdapter.createMessage("yo", "", "0", me, peer, "2", "6", "t1", "School0", "0", "0", "2");

		// Delivered before sent leaves 6 in place; the test expects 6 to become 2 on sent, then 2
		// to become 3 on delivered.
		DatabaseAdapter.updateDeliveredStatus(mine);
		assertEquals("6", type(mine));
		DatabaseAdapter.updateSentStatus(mine);
		// A sent update leaves a received message at 0.
		DatabaseAdapter.updateSentStatus(received);
		assertEquals("2", type(mine));
		assertEquals("0", type(received));
		DatabaseAdapter.updateDeliveredStatus(mine);
		DatabaseAdapter.updateSentStatus(mine);
		assertEquals("3", type(mine));
		// Marking the thread read moves only the received message, from 0 to 1.
		DatabaseAdapter.updateReadStatus("t1");
		assertEquals("1", type(received));
		assertEquals("3", type(mine));

		// After a not-sent update this message is the only pending one, reported with its peer as
		// thread_jid.
		DatabaseAdapter.updateNotSentStatus(mine);
		ArrayList<HashMap<String, String>> pending = DatabaseAdapter.getPendingMessagesInThread();
		assertEquals(1, pending.size());
		assertEquals(mine, pending.get(0).get("message_id"));
		assertEquals(peer, pending.get(0).get("thread_jid"));
	}

	@Test
	public void storeListsContactsOnAppAndUpgrades() {
		AppState.getAppState();
		DatabaseAdapter.createContact("us1", "Ann", "A", "0", null, "0", "");
		DatabaseAdapter.createContact("us2", "Bob", "B", "0", null, "0", "");
		// After these jid updates both contacts count as on the app.
		DatabaseAdapter.updateContactWithJid("us1", "2");
		DatabaseAdapter.updateContactWithJid("us2", "4");
		assertEquals(2, DatabaseAdapter.getJidOfContactOnApp().size());

		// A raised database version drops and recreates each of the three tables.
		Database helper = new Database(app);
		// onUpgrade from 1 to 2 on the database opened with its passphrase; the contacts list is
		// then empty yet still takes inserts, so the table was recreated.
		helper.onUpgrade(helper.getWritableDatabase("DATABASE_PASSPHRASE"), 1, 2);
		assertTrue(DatabaseAdapter.fetchAllContacts("").isEmpty());
		DatabaseAdapter.createContact("us3", "Cy", "C", "0", null, "0", "");
		assertEquals(1, DatabaseAdapter.fetchAllContacts("").size());
	}

	@Test
	public void extensionsFoundByTheirElementAndNamespace() {
		PacketExtension[] extensions = {new IxtafenBlockingExtension("device"), new IxtafenImageAttachmentExtension("a.png"),
				new IxtafenNewFriendExtension("us1"), new IxtafenNewFriendMutualCountExtension("3"), new IxtafenOrderExtension("4"),
				new IxtafenOwnerExtension("1"), new IxtafenSharedInfoExtension("School0")};
		Message message = new Message();
		for (PacketExtension extension : extensions)
			message.addExtension(extension);
		for (PacketExtension extension : extensions) {
			// The element name is the text between "<" and the first space of the XML, e.g. "<x
			// xmlns=..." gives "x"; assertSame requires the very instance that was added.
			String element = extension.toXML().substring(1, extension.toXML().indexOf(' '));
			assertSame(extension, message.getExtension(element, extension.getNamespace()));
		}
	}

	/**
	 * Reads a message's type from thread "t1" only; null when the id is not there.
	 */
	static String type(String id) {
		for (HashMap<String, String> m : DatabaseAdapter.fetchAllMessagesInThread("t1"))
			if (m.get("message_id").equals(id))
				return m.get("message_type");
		return null;
	}
}
