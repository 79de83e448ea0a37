/*
 * Checks how DatabaseAdapter.closeThreadWith treats blocks and closes. Before each test, contact()
 * makes a fresh user and a fresh contact. The first test blocks the contact twelve times, then
 * reads back each block's reason, category and wait, both locally and from the server's blocks
 * table. The second test closes threads with status -1 and -2 and reads their statuses back
 * through statuses().
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The blocking rules of DatabaseAdapter.closeThreadWith. */
public class BlockingRulesTest extends AppTest {

	/**
	 * DAY is in seconds, the unit every wait below is compared in.
	 */
	static final long DAY = 24 * 3600, LONG_WAIT = 100000000;
	String me, jid;

	@Before
	public void contact() {
		me = "us" + newNumber().substring(1);
		jid = "us" + newNumber().substring(1);
		// The server rows are later looked up with me as blocked_user_jid, so the user must be set
		// before any block.
		AppState.getAppState().user_jid = me;
		DatabaseAdapter.createContact(jid, "Ann", "Lee", "0", null, "0", null);
	}

	@Test
	public void blocksGetCategoryAndWaitAndReachTheServer() throws Exception {
		int[] reasons = {1, 5, 6, 2, 3, 4, 2, 3, 4, 2, 3, 4};
		// Reasons 2-4 share category 2, where every third block waits 21, 35, then 49 days.
		long[] waits = {LONG_WAIT, 49 * DAY, 49 * DAY, LONG_WAIT, LONG_WAIT, 21 * DAY, LONG_WAIT, LONG_WAIT, 35 * DAY, LONG_WAIT, LONG_WAIT, 49 * DAY};
		for (int i = 0; i < reasons.length; i++)
			DatabaseAdapter.closeThreadWith(jid, reasons[i], 3, "block" + i + jid, "0");

		List<HashMap<String, String>> blocks = DatabaseAdapter.getRedemptionContacts();
		assertEquals(reasons.length, blocks.size());
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < reasons.length; i++) {
			HashMap<String, String> block = blocks.get(i);
			assertEquals("" + reasons[i], block.get("thread_reason"));
			// Reason 1 is category 1, reasons 2 to 4 are category 2, and anything higher is
			// category 3; for example, reason 6 at index 2 gives "3".
			assertEquals(reasons[i] == 1 ? "1" : reasons[i] <= 4 ? "2" : "3", block.get("thread_reason_category"));
			// thread_open_date is in milliseconds, so dividing by 1000 and subtracting now gives
			// the wait in seconds; it may be off by 60 for the time the test itself takes.
			assertEquals("block " + i, waits[i], Long.parseLong(block.get("thread_open_date")) / 1000 - now, 60);
		}

		// The blocks reach the server on their own time, so the test polls until all twelve rows
		// are there.
		waitFor("the blocks on the server", () -> serverRow("SELECT count(*) FROM blocks WHERE user_jid=? AND blocked_user_jid=?", jid, me)[0].equals("12"));
		// Newest row first: the twelfth block, reason 4, which is the third in category 2 and so
		// waits 49 days.
		String[] last = serverRow("SELECT reason, category, open_date FROM blocks WHERE user_jid=? ORDER BY rowid DESC", jid);
		assertEquals("4", last[0]);
		assertEquals("2", last[1]);
		assertEquals(now + 49 * DAY, Long.parseLong(last[2]), 60);
	}

	@Test
	public void closingEndsTheThreadAndMinusTwoEndsTheRest() throws Exception {
		String[] threads = {"a" + jid, "b" + jid, "c" + jid};
		for (String thread : threads)
			DatabaseAdapter.createMessage("hi", "", "", jid, me, "1", "1", thread, "Acme0", "0", "x" + thread, "1");

		// Status -1 closes only the named thread; the other two stay at 1.
		DatabaseAdapter.closeThreadWith(jid, 2, -1, threads[0], "0");
		assertEquals(Arrays.asList("-1", "1", "1"), statuses(threads));

		// Status -2 closes the named thread and every other open thread with the contact.
		DatabaseAdapter.closeThreadWith(jid, 2, -2, threads[1], "0");
		assertEquals(Arrays.asList("-1", "-1", "-1"), statuses(threads));
		// Only the thread closed as one of the rest gets the close notice.
		assertEquals(1, DatabaseAdapter.fetchAllMessagesInThread(threads[1]).size());
		List<HashMap<String, String>> rest = DatabaseAdapter.fetchAllMessagesInThread(threads[2]);
		assertEquals("4", rest.get(1).get("message_type"));
		assertTrue(rest.get(1).get("message_text").contains("\"tilalstatus\":\"2\""));
		// Closing is no block: nothing waits to be redeemed.
		assertTrue(DatabaseAdapter.getRedemptionContacts().isEmpty());
	}

	/**
	 * Gives the thread_status of each thread in the order given, scanning all threads again for
	 * each one; a thread missing from that list adds nothing, so the result comes out shorter.
	 */
	List<String> statuses(String[] threads) {
		List<String> statuses = new ArrayList<>();
		for (String thread : threads)
			for (HashMap<String, String> row : DatabaseAdapter.fetchAllThreads("0", ""))
				if (row.get("message_thread").equals(thread))
					statuses.add(row.get("thread_status"));
		return statuses;
	}
}
