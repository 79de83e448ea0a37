/*
 * Checks the contacts grid: names and search, the sync bar shown until contacts are synced, where
 * a tap leads for each kind of contact, and the long-press menu of invites. Touches reach the grid
 * as real MotionEvents. holdDown() presses the middle of a cell and waits for the menu, and
 * pickFromMenu() lets go over one of its items with the same down time, so the grid sees a single
 * gesture. launch() idles briefly after setup so the grid's cells are laid out before the tests
 * read them.
 */
package com.ixtafen.ixtafen;

import static com.ixtafen.ixtafen.DashboardTest.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.IxtaFenContactsActionView;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The contacts grid. */
public class ContactsTest extends AppTest {

	ContactsActivity launch() throws Exception {
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		idle(100);
		return contacts;
	}

	/** Holds a finger on the grid cell at position until the menu shows; returns when it went down. */
	long holdDown(ContactsActivity contacts, int position) throws Exception {
		View cell = contacts.gridView.getChildAt(position);
		// The middle of the cell, in grid coordinates.
		float x = cell.getLeft() + cell.getWidth() / 2, y = cell.getTop() + cell.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		contacts.gridView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// 800 ms is longer than Android's default long-press delay, so the menu has shown by now,
		// with its three items.
		idle(800);
		assertEquals(3, contacts.actionView.menuButton.size());
		return down;
	}

	/** Long-presses the grid cell at position and lets go over menu item index, as a finger would. */
	void pickFromMenu(ContactsActivity contacts, int position, int index) throws Exception {
		long down = holdDown(contacts, position);
		// locationForItemAtIndex gives the item's top-left corner; adding half of menuItemSize
		// lands the release in its middle.
		Point item = contacts.actionView.locationForItemAtIndex(index).location;
		int half = IxtaFenContactsActionView.menuItemSize / 2;
		// Reusing the down time from holdDown makes this the end of the same gesture.
		contacts.gridView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, item.x + half, item.y + half, 0));
	}

	@Test
	public void gridSearchAndSyncBar() throws Exception {
		DatabaseAdapter.createContact("us15550000001", "Ann", "Friend", "0", null, "0", "");
		DatabaseAdapter.createContact("us15550000002", "Bob", "Stranger", "0", null, "0", "");
		DatabaseAdapter.createContact("us15550000003", "Cy  Dee", "", "0", null, "0", "");
		ContactsActivity contacts = launch();
		// Until a ContactsSyncEvent arrives, the sync bar shows and the search field is hidden.
		assertEquals(View.VISIBLE, contacts.syncBar.getVisibility());
		assertEquals(View.GONE, contacts.searchField.getVisibility());
		assertEquals(3, contacts.gridView.getChildCount());
		assertEquals("Ann\nFriend", ((TextView) contacts.gridView.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
		// Names show the first and last name on two lines. A first name holding a double space,
		// with an empty last name, still comes out as two lines with one break.
		assertEquals("Cy\nDee", ((TextView) contacts.gridView.getChildAt(2).findViewById(R.id.contact_name)).getText().toString());

		EventBus.getDefault().post(new IxtaFenEventBusEvents.ContactsSyncEvent());
		assertEquals(View.GONE, contacts.syncBar.getVisibility());
		assertEquals(View.VISIBLE, contacts.searchField.getVisibility());
		contacts.searchField.setText("bo");
		// Search ignores case: "bo" finds only the second contact's cell among the three.
		assertEquals(1, contacts.gridView.getAdapter().getCount());
		assertEquals("Bob", contacts.contacts.get(0).get("contact_first_name"));
	}

	@Test
	public void tapOpensThreadInitiationOrRefusesLockedContact() throws Exception {
		DatabaseAdapter.createContact("us1", "Ann", "Open", "0", null, "0", "");
		DatabaseAdapter.createContact("us2", "Bob", "New", "0", null, "0", "");
		DatabaseAdapter.createContact("us3", "Cid", "Locked", "0", null, "0", "");
		message("us1", "t1", "School0", "0", "1", "hi");
		// This contact gets a redemption whose open date is an hour ahead, in seconds, so it stays
		// locked and its cell shows the blocking mark.
		DatabaseAdapter.restoreRedemptions("us3", "1", "1", (System.currentTimeMillis() / 1000 + 3600) + "", "");
		ContactsActivity contacts = launch();
		assertEquals(View.VISIBLE, contacts.gridView.getChildAt(2).findViewById(R.id.contact_blocking).getVisibility());

		// A contact with an open thread goes straight to the messaging screen for that thread.
		contacts.gridView.performItemClick(null, 0, 0);
		Intent open = shadowOf(contacts).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("t1", open.getStringExtra(MessagingActivity.KEY_THREAD));
		assertEquals("Ann Open", open.getStringExtra(MessagingActivity.KEY_NAME));

		// A contact without a thread opens chat initiation with its grid row as data, and the
		// result code stays at 0.
		contacts.gridView.performItemClick(null, 1, 0);
		open = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatInitiationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(contacts.contacts.get(1), open.getSerializableExtra("data"));
		assertEquals(0, shadowOf(contacts).getResultCode());

		// Tapping the locked contact starts nothing; the grid sets result code 1004 and finishes.
		contacts.gridView.performItemClick(null, 2, 0);
		assertNull(shadowOf(contacts).getNextStartedActivity());
		assertEquals(1004, shadowOf(contacts).getResultCode());
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void longPressMenuInvites() throws Exception {
		DatabaseAdapter.createContact("us15550000001", "Ann", "Friend", "0", null, "0", "ann@example.org");
		ContactsActivity contacts = launch();

		// A long press that the system cancels takes the menu away.
		long down = holdDown(contacts, 0);
		ShadowWindowManagerImpl windows = Shadow.extract(contacts.getWindowManager());
		assertTrue(windows.getViews().contains(contacts.actionView));
		// The cancel carries the same down time and ends the press without picking an item; the
		// menu view leaves the window manager.
		contacts.gridView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertFalse(windows.getViews().contains(contacts.actionView));

		pickFromMenu(contacts, 0, 0);
		// Item 0 opens an SMS to the number taken from the jid, with + in place of us, and a
		// non-empty invite text.
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:+15550000001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").length() > 0);

		pickFromMenu(contacts, 0, 1);
		// Item 1 opens the invite screen with type 1, prefilled with the contact's email and
		// naming the contact in its label.
		Intent email = shadowOf(contacts).getNextStartedActivity();
		assertEquals(InviteMethodsActivity.class.getName(), email.getComponent().getClassName());
		assertEquals(1, email.getIntExtra("type", -1));
		InviteMethodsActivity anonymousEmail = Robolectric.buildActivity(InviteMethodsActivity.class, email).setup().get();
		assertEquals("ann@example.org", anonymousEmail.emailField.getText().toString());
		assertTrue(anonymousEmail.inviteLabel2.getText().toString().contains("if\nAnn is one of them"));

		pickFromMenu(contacts, 0, 2);
		// Item 2 opens the invite screen with type 0 and passes the jid under KEY_CHAT_WITH.
		Intent anonymousSms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(0, anonymousSms.getIntExtra("type", -1));
		assertEquals("us15550000001", anonymousSms.getStringExtra(MessagingActivity.KEY_CHAT_WITH));
	}
}
