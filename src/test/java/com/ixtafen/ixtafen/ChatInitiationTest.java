package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.android.vending.billing.StoreStandInService;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Starting a chat with a contact, with revealed info and a credibility badge. */
public class ChatInitiationTest extends AppTest {

	String jid;

	@Before
	public void contact() {
		AppState.getAppState().user_jid = "us" + newNumber().substring(1);
		jid = "us" + newNumber().substring(1);
		DatabaseAdapter.createContact(jid, "Ann", "Lee", "0", null, "0", null);
	}

	/** Opens the screen the request asked for; returnResult hands its result back, as the system would. */
	<T extends Activity> T answer(Class<T> screen, ShadowActivity.IntentForResult request) {
		// Fails at once if the caller started a different screen than the one expected.
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request.intent).setup().get();
	}

	void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity screen) {
		// The screen must have finished before its result code and intent are delivered to the
		// caller's onActivityResult.
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void revealedInfoAndBadgeStartTheChat() throws Exception {
		// As the contacts grid starts it.
		Intent intent = new Intent(app, ChatInitiationActivity.class).putExtra("data", DatabaseAdapter.fetchAllContacts("").get(0));
		ChatInitiationActivity initiation = Robolectric.buildActivity(ChatInitiationActivity.class, intent).setup().get();
		assertEquals("Ann Lee", initiation.initiationUserName.getText().toString());
		assertEquals("None", initiation.initiationInfo.getText().toString());
		// With nothing revealed, the info field reads None and Start only shows a toast, keeping
		// the screen open.
		initiation.initiationStart.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please reveal some information"));
		assertFalse(initiation.isFinishing());

		initiation.initiationInfo.performClick();
		ShadowActivity.IntentForResult request = shadowOf(initiation).getNextStartedActivityForResult();
		ChatInitiationRevealedInfoActivity reveal = answer(ChatInitiationRevealedInfoActivity.class, request);
		reveal.infoField.setText("Acme Corp");
		reveal.infoAdd.performClick();
		// Adding info also saves it as the first entry of the app-wide user_networks list.
		assertEquals("Acme Corp", AppState.getAppState().user_networks.getString(0));
		returnResult(initiation, request, reveal);
		assertEquals("Acme Corp", initiation.initiationInfo.getText().toString());

		initiation.credibilityType.performClick();
		request = shadowOf(initiation).getNextStartedActivityForResult();
		ChatInitiationCredibilityBoost boost = answer(ChatInitiationCredibilityBoost.class, request);
		boost.purchaseBadgeOfHonesty.performClick();
		// The purchase starts asynchronously; the test waits until the store's buy screen has been
		// requested through an IntentSender.
		waitFor("the store's buy screen", () -> shadowOf(boost).getLastIntentSenderRequest() != null);
		idle(500);
		// Unpaid: nothing changes until the purchase goes through.
		assertFalse(boost.isFinishing());
		int credits = AppState.getAppState().sms_credits;
		// The store's answer is simulated as an OK result for the same request code, carrying a
		// completed badge purchase.
		shadowOf(boost).callOnActivityResult(shadowOf(boost).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
				StoreStandInService.completePurchaseForTest(InAppPurchasingHelper.INAPP_BADGE_OF_HONESTY));
		waitFor("the badge", () -> boost.isFinishing());
		assertEquals("Badge of Honesty", boost.credibilityBoostTypeText.getText().toString());
		// The badge purchase adds 10 SMS credits and hands type "1" back to the caller.
		assertEquals(credits + 10, AppState.getAppState().sms_credits);
		assertEquals("1", shadowOf(boost).getResultIntent().getStringExtra("type"));
		returnResult(initiation, request, boost);
		assertEquals("Badge of Honesty", initiation.credibilityType.getText().toString());

		initiation.initiationHelp.performClick();
		Intent help = shadowOf(initiation).getNextStartedActivity();
		assertEquals(ChatInitiationHelpActivity.class.getName(), help.getComponent().getClassName());
		// The help screen is only built, to show it starts from that intent.
		Robolectric.buildActivity(ChatInitiationHelpActivity.class, help).setup();

		initiation.initiationStart.performClick();
		Intent chat = shadowOf(initiation).getNextStartedActivity();
		assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
		// KEY_INFO is the revealed info followed by the badge type "1". The same string is stored
		// as the contact's thread_info, and the new thread's id matches KEY_THREAD.
		assertEquals("Acme Corp1", chat.getStringExtra(MessagingActivity.KEY_INFO));
		assertTrue(chat.getBooleanExtra(MessagingActivity.KEY_OWNER, false));
		HashMap<String, String> row = DatabaseAdapter.fetchAllContacts("").get(0);
		assertEquals(chat.getStringExtra(MessagingActivity.KEY_THREAD), row.get("thread_id"));
		assertEquals("Acme Corp1", row.get("thread_info"));
		assertTrue(initiation.isFinishing());
	}

	@Test
	public void revealListPicksAndRemoves() throws Exception {
		// Three preset networks, so the list starts with three rows.
		AppState.getAppState().user_networks = new JSONArray("[\"Acme Corp\", \"Hill School\", \"Old Club\"]");
		ChatInitiationRevealedInfoActivity reveal = Robolectric.buildActivity(ChatInitiationRevealedInfoActivity.class).setup().get();
		ListView list = reveal.infoListView;
		assertEquals(3, list.getAdapter().getCount());

		// A long press removes the entry and saves the shortened list as a JSON array under
		// user_networks in the default preferences; the screen stays open.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals("[\"Hill School\",\"Old Club\"]", PreferenceManager.getDefaultSharedPreferences(app).getString("user_networks", ""));
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(reveal.isFinishing());

		// After the removal, position 1 holds the third original entry; a tap returns it as the
		// info result and finishes the screen.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(reveal.isFinishing());
		assertEquals("Old Club", shadowOf(reveal).getResultIntent().getStringExtra("info"));
	}
}
