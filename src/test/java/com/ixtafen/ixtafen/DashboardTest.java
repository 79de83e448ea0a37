/*
 * Drives the dashboard activity under Robolectric and checks three things: the view pager, tab
 * host and tab indicator stay in step; the chat list's top tabs show unread dots and filter
 * threads by owner; and the top-bar buttons start other screens. The static helpers launch, page
 * and message are public so other tests can reuse them. Messages are written straight into the
 * local database, so a test must write them before launch, or call loadData afterwards, for the
 * screen to see them.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ixtafen.ixtafen.db.DatabaseAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The dashboard's pages, tabs, top tabs and top-bar buttons. */
public class DashboardTest extends AppTest {

	/**
	 * Runs the whole create, start and resume lifecycle, so the pager and tabs are built before a
	 * test reads them.
	 */
	public static DashboardActivity launch() {
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	/** The dashboard's page of the given type. */
	public static <T extends Fragment> T page(DashboardActivity dashboard, Class<T> type) {
		// Scans the attached fragments in order and returns the first instance of the type.
		for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		// A caller that gets null here and skips the check fails with a NullPointerException on
		// first use.
		return null;
	}

	/** A message in a new thread with jid; owner "0" is a thread the user started. */
	public static void message(String jid, String thread, String info, String owner, String type, String text) {
		// Both time arguments are read from the clock at call time, so each call gets its own
		// values.
		DatabaseAdapter.createMessage(text, "", "", jid, "me", System.currentTimeMillis() + "", type, thread, info, owner, "1", System.nanoTime() + "");
	}

	static void assertIndicatorUnder(DashboardActivity dashboard, int tab) {
		View view = dashboard.tabHost.getTabWidget().getChildTabViewAt(tab);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Compares horizontal centres with one pixel of slack: a tab at screen x 240 with width
		// 240 has centre 360, so the indicator's x plus half its width must fall between 359 and
		// 361.
		assertEquals(at[0] + view.getWidth() / 2, dashboard.tabIndicator.getX() + dashboard.tabIndicator.getWidth() / 2, 1);
	}

	@Test
	public void pagesTabsAndIndicatorMoveTogether() throws Exception {
		DashboardActivity dashboard = launch();
		// Each switch is followed by idle(400) before anything is read, so the switch has settled.
		idle(400);
		assertIndicatorUnder(dashboard, 0);
		dashboard.viewPager.setCurrentItem(2);
		idle(400);
		assertEquals(2, dashboard.tabHost.getCurrentTab());
		assertEquals("Redemption", dashboard.getSupportActionBar().getTitle());
		// The tooltip is hidden on page 2 and must be visible again on page 0 further down.
		assertEquals(View.GONE, dashboard.toolTip.getVisibility());

		dashboard.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
		idle(400);
		assertEquals(3, dashboard.viewPager.getCurrentItem());
		assertEquals("Control Center", dashboard.getSupportActionBar().getTitle());
		assertIndicatorUnder(dashboard, 3);

		dashboard.viewPager.setCurrentItem(0);
		idle(400);
		assertEquals(0, dashboard.tabHost.getCurrentTab());
		assertEquals(View.VISIBLE, dashboard.toolTip.getVisibility());
	}

	@Test
	public void topTabsShowUnreadDotsAndSwitchLists() throws Exception {
		DatabaseAdapter.createContact("us1", "Ann", "Mine", "0", null, "0", "");
		DatabaseAdapter.createContact("us2", "Bob", "Theirs", "0", null, "0", "");
		// Only us1 has a message before launch, with owner "0", so only the first top tab may show
		// a dot at start.
		message("us1", "t1", "0", "0", "0", "hello");
		DashboardActivity dashboard = launch();
		assertEquals(View.VISIBLE, dashboard.topTabs.tab1Unread.getVisibility());
		assertEquals(View.GONE, dashboard.topTabs.tab2Unread.getVisibility());
		ChatsFragment chats = page(dashboard, ChatsFragment.class);
		assertEquals("t1", chats.chats.get(0).get("message_thread"));

		message("us2", "t2", "0", "1", "0", "guess who");
		// loadData re-reads the database and refreshes the dots; without it, the message written
		// after launch would not be seen.
		chats.loadData("");
		assertEquals(View.VISIBLE, dashboard.topTabs.tab2Unread.getVisibility());
		DatabaseAdapter.updateReadStatus("t1");
		chats.loadData("");
		assertEquals(View.GONE, dashboard.topTabs.tab1Unread.getVisibility());

		// Tab 2 lists only the thread with owner "1", so the adapter holds exactly one row, t2.
		dashboard.topTabs.tab2Container.performClick();
		assertEquals(2, chats.selectedTab);
		assertEquals(1, chats.listView.getAdapter().getCount());
		assertEquals("t2", chats.chats.get(0).get("message_thread"));
		dashboard.topTabs.tab1Container.performClick();
		assertEquals("t1", chats.chats.get(0).get("message_thread"));
	}

	@Test
	public void topBarOpensContactsAndAds() throws Exception {
		ContactsActivity.backgroundImage = null;
		AdActivity.backgroundImage = null;
		DashboardActivity dashboard = launch();
		dashboard.topBar.findViewById(R.id.top_compose).performClick();
		assertEquals(ContactsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(ContactsActivity.backgroundImage);
		dashboard.topBar.findViewById(R.id.top_settings).performClick();
		assertEquals(AdActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(AdActivity.backgroundImage);
	}
}
