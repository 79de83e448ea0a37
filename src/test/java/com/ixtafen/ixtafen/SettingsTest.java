/*
 * Opens the dashboard's settings page for a newly signed-up user, then checks the SMS credit
 * purchase and where each link button leads. open must run first in every test, since it sets
 * dashboard, settings and jid. opened then reports the next activity the dashboard started.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreStandInService;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The control center, page 3 of the dashboard. */
public class SettingsTest extends AppTest {

	DashboardActivity dashboard;
	SettingsFragment settings;
	String jid;

	void open() throws Exception {
		String number = newNumber();
		// The jid comes from the server's reply, and the profile name shown is "+" plus that jid
		// without its "us".
		JSONObject user = web("api/0", "username", "us" + number.substring(1), "phone_number", number);
		jid = user.getString("jid");
		AppState.getAppState().user_jid = jid;
		AppState.getAppState().synchronizeSettingsToPhone(app);
		dashboard = DashboardTest.launch();
		dashboard.viewPager.setCurrentItem(3);
		idle(300);
		settings = DashboardTest.page(dashboard, SettingsFragment.class);
	}

	/** The screen or the address the last tap opened. */
	String opened() {
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// Explicit intents report the short class name, e.g. ".HelpActivity"; implicit ones report
		// their action and data URI.
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void buyingCreditsGoesThroughOnlyWhenPaid() throws Exception {
		open();
		assertEquals("+" + jid.substring(2), settings.settingsProfileName.getText().toString());
		assertEquals("Anonymous invite sms: 0", settings.settingsSmsCredits.getText().toString());

		settings.settingsSmsButton.performClick();
		waitFor("the store's buy screen", () -> shadowOf(dashboard).getLastIntentSenderRequest() != null);
		// After idling, the buy screen alone leaves the shown credits at 0, while the server
		// already reads 1.
		idle(500);
		assertEquals("Anonymous invite sms: 0", settings.settingsSmsCredits.getText().toString());
		assertEquals("1", web("api/8", "user_jid", jid).getString("sms_credits"));

		// 1001 is the request code the result is delivered under; with the purchase data the shown
		// credits reach 10 and the server 11.
		shadowOf(dashboard).callOnActivityResult(1001, Activity.RESULT_OK,
				StoreStandInService.completePurchaseForTest(InAppPurchasingHelper.INAPP_SMS_CREDITS_099));
		waitFor("the credits", () -> settings.settingsSmsCredits.getText().toString().equals("Anonymous invite sms: 10"));
		waitFor("web API 11", () -> web("api/8", "user_jid", jid).getString("sms_credits").equals("11"));
	}

	@Test
	public void contactHelpFollowAndRate() throws Exception {
		open();
		settings.settingsContactButton.performClick();
		assertEquals(Intent.ACTION_VIEW + " http://invite-app.example/help.html", opened());
		settings.settingsHelpButton.performClick();
		assertEquals(".HelpActivity", opened());
		settings.settingsShareFacebook.performClick();
		assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/exampleapppage", opened());
		settings.settingsShareTwitter.performClick();
		assertEquals(Intent.ACTION_VIEW + " twitter://user?screen_name=ExampleAppPage", opened());
		settings.settingsRate.performClick();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.ixtafen.ixtafen", opened());
	}
}
