/*
 * Seeds blocked threads in the local database, opens the dashboard's redemption page and reads
 * each row's offers. It then unlocks one thread by sharing and one by a store purchase, checking
 * the server's blocks table. Each test gets a freshly registered user. redemptionPage must run
 * before anything that reads started activities, since only it sets dashboard.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StoreStandInService;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Blocked contacts on the redemption page, unlocked by sharing or by purchase. */
public class RedemptionsTest extends AppTest {

	/**
	 * The fresh user of each test; the unlock test counts server blocks and SMS credits against
	 * it.
	 */
	String me;
	/**
	 * Set only by redemptionPage; every shadowOf(dashboard) call depends on it.
	 */
	DashboardActivity dashboard;

	@Before
	public void user() throws Exception {
		me = ChatTest.register(newNumber());
		AppState.getAppState().user_jid = me;
	}

	String contact(String name) {
		// Turns a number into a jid by dropping its first character, e.g. "+15550000001" gives
		// "us15550000001".
		String jid = "us" + newNumber().substring(1);
		DatabaseAdapter.createContact(jid, name, "Lee", "0", null, "0", null);
		return jid;
	}

	/** Blocks jid count times with the reason, as restored from an earlier install. */
	String blocked(String name, String reason, String category, int count) {
		String jid = contact(name);
		// Each restored row gets its own id, "r" plus the index plus the jid, so count calls leave
		// count rows rather than one; the timestamp passed is a day (86400 s) past now, in
		// seconds.
		for (int i = 0; i < count; i++)
			DatabaseAdapter.restoreRedemptions(jid, reason, category, "" + (System.currentTimeMillis() / 1000 + 86400), "r" + i + jid);
		return jid;
	}

	RedemptionsFragment redemptionPage() throws Exception {
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.viewPager.setCurrentItem(2);
		idle(300);
		return DashboardTest.page(dashboard, RedemptionsFragment.class);
	}

	/** The row of jid's first blocked thread. */
	View row(RedemptionsFragment page, String jid) {
		// Finds the first index whose thread_jid matches and builds a fresh view for it with no
		// recycled view; null means the jid has no row, which the unlock test uses to see a row
		// disappear.
		for (int i = 0; i < page.redemptions.size(); i++)
			if (page.redemptions.get(i).get("thread_jid").equals(jid))
				return page.adapter.getView(i, null, page.listView);
		return null;
	}

	/** "share" or "wait", then the price button's text if it is offered. */
	String options(RedemptionsFragment page, String jid) {
		View row = row(page, jid);
		String label = ((TextView) row.findViewById(R.id.redemption_one_label)).getText().toString();
		// When neither case holds, the label text itself is returned, so an unexpected row shows
		// its text in the failure message.
		String first = row.findViewById(R.id.redemption_one_button).getVisibility() == View.VISIBLE ? "share"
				: label.startsWith("To speak to this person again, wait until") ? "wait" : label;
		boolean buy = row.findViewById(R.id.redemption_two_container).getVisibility() == View.VISIBLE;
		return first + (buy ? ", " + ((Button) row.findViewById(R.id.redemption_two_button)).getText() : "");
	}

	@Test
	public void optionsFollowCategoryAndBlockCount() throws Exception {
		String identity = blocked("Ann", "1", "1", 1);
		String once = blocked("Bo", "2", "2", 1), third = blocked("Cy", "3", "2", 3);
		String fifth = blocked("Di", "4", "2", 5), ninth = blocked("Ed", "2", "2", 9);
		String abusive = blocked("Flo", "5", "3", 1);
		RedemptionsFragment page = redemptionPage();
		// One list row per restored block: 1 + 1 + 3 + 5 + 9 + 1 = 20.
		assertEquals(20, page.listView.getAdapter().getCount());
		// Category 1 offers sharing only; in category 2 the price climbs with the block count
		// (0.99 up to three, 1.99 at five, 2.99 at nine) while share or wait also changes with it;
		// category 3 costs 2.99 from the first block.
		assertEquals("share", options(page, identity));
		assertEquals("share, Buy credit $0.99", options(page, once));
		assertEquals("wait, Buy credit $0.99", options(page, third));
		assertEquals("share, Buy credit $1.99", options(page, fifth));
		assertEquals("wait, Buy credit $2.99", options(page, ninth));
		assertEquals("wait, Buy credit $2.99", options(page, abusive));
	}

	@Test
	public void unlockBySharingOrByPurchase() throws Exception {
		String shared = contact("Ann"), bought = contact("Bo");
		DatabaseAdapter.closeThreadWith(shared, 1, 3, "s" + shared, "0");
		DatabaseAdapter.closeThreadWith(bought, 5, 3, "b" + bought, "0");
		// Both closes must reach the server as blocks on this user before the page loads.
		waitFor("the blocks on the server", () -> serverRow("SELECT count(*) FROM blocks WHERE blocked_user_jid=?", me)[0].equals("2"));
		RedemptionsFragment page = redemptionPage();
		// Without a gallery to hold the invitation's image, the invitation is shared as text.
		row(page, shared).findViewById(R.id.redemption_one_button).performClick();
		// The started intent is a chooser; the share intent itself rides in its EXTRA_INTENT.
		Intent textOnly = shadowOf(dashboard).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(textOnly.getStringExtra(Intent.EXTRA_TEXT).contains("IxtaFen challenge"));

		Gallery.setUp();
		row(page, shared).findViewById(R.id.redemption_one_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// Answering the chooser with RESULT_OK is what counts as a share: the row leaves the list
		// and the server marks the block redeemed.
		shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertNull(row(page, shared));
		waitFor("the unlock on the server", () -> serverRow("SELECT 1 FROM blocks WHERE user_jid=? AND redeemed=1", shared) != null);

		row(page, bought).findViewById(R.id.redemption_two_button).performClick();
		waitFor("the store's buy screen", () -> shadowOf(dashboard).getLastIntentSenderRequest() != null);
		// Opening the buy screen alone does not unlock; the row must still be there after idling.
		idle(500);
		assertNotNull(row(page, bought));
		// The result is delivered under the request code the store's IntentSender was started
		// with, carrying purchase data for the 2.99 credit.
		shadowOf(dashboard).callOnActivityResult(shadowOf(dashboard).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
				StoreStandInService.completePurchaseForTest(InAppPurchasingHelper.INAPP_REDEMPTION_CREDIT_299));
		waitFor("the unlock", () -> page.redemptions.isEmpty());
		waitFor("the unlock on the server", () -> serverRow("SELECT 1 FROM blocks WHERE user_jid=? AND redeemed=1", bought) != null);

		// The control center's purchases reach it alone, while the redemption page's helper is still
		// bound; a second one on the same screen goes through too.
		dashboard.viewPager.setCurrentItem(3);
		idle(300);
		final SettingsFragment settings = DashboardTest.page(dashboard, SettingsFragment.class);
		// Two purchases, each adding 10 to the shown credits: 10, then 20.
		for (int credits = 10; credits <= 20; credits += 10) {
			final Object before = shadowOf(dashboard).getLastIntentSenderRequest();
			settings.settingsSmsButton.performClick();
			waitFor("the store's buy screen", () -> shadowOf(dashboard).getLastIntentSenderRequest() != before);
			shadowOf(dashboard).callOnActivityResult(1001, Activity.RESULT_OK,
					StoreStandInService.completePurchaseForTest(InAppPurchasingHelper.INAPP_SMS_CREDITS_099));
			final String shows = "Anonymous invite sms: " + credits;
			waitFor(shows, () -> settings.settingsSmsCredits.getText().toString().equals(shows));
		}
		// The server's count stays one above the shown one, as in SettingsTest where it reads 1
		// before any payment: 1 + 10 + 10 = 21.
		waitFor("web API 11", () -> web("api/8", "user_jid", me).getString("sms_credits").equals("21"));
	}
}
