/*
 * Drives MainActivity's sign-up steps with an address book, a friend already on the server and a
 * delivered SMS. It also checks the failure paths: no EULA, a code that never arrives, and replies
 * that cannot be read. enterNumber picks the country from the filtered list and fills in the local
 * part. Numbers from newNumber start with "+1", so substring(2) leaves that local part.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, from the launcher to the invite screen with the contacts synced. */
public class SignUpTest extends AppTest {

	MainActivity launch() {
		// An ACTION_MAIN intent starts the activity as the launcher would.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Picks the United States in the filtered country list and types the number's local part. */
	void enterNumber(MainActivity main, String localNumber) throws Exception {
		main.signupCountryName.performClick();
		main.signupCountrySearch.setText("United States");
		idle(100);
		ListView list = main.countryCodesListView;
		assertEquals("United States", list.getAdapter().getItem(0));
		// Clicks position 0 with no view and id 0, the first filtered entry.
		list.performItemClick(null, 0, 0);
		assertEquals("+1", main.signupCountryCode.getText().toString());
		main.signupPhoneNumber.setText(localNumber);
	}

	@Test
	public void newUserSignsUpAndContactsSync() throws Exception {
		String number = newNumber();
		String friend = newNumber();
		// The friend is registered on the server first, so the sync marks that contact as on the
		// app.
		web("api/0", "username", "us" + friend.substring(1), "phone_number", friend);
		addressBook.add(new String[]{"Ann Friend", friend, "ann@example.org"});
		// An unregistered number without "+1": stored as a contact but not on the app, giving 2
		// contacts and 1 friend.
		addressBook.add(new String[]{"Bob Stranger", "(0) " + newNumber().substring(2), null});

		final MainActivity main = launch();
		enterNumber(main, number.substring(2));
		main.signupEulaCheckBox.setChecked(true);
		main.signupNumberConfirm1.performClick();
		waitFor("step 2", () -> main.signupStep2.getVisibility() == View.VISIBLE);
		assertTrue(main.signupSendAuthCode.getText().length() > 0);

		main.signupNumberConfirm2.performClick();
		deliverSms(number);
		waitFor("the invite screen", () -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof InviteFragment);
		AppState state = AppState.getAppState();
		assertEquals("us" + number.substring(1), state.user_jid);
		assertFalse(state.device_id.isEmpty());

		waitFor("the contacts sync", () -> AppState.getAppState().contacts_created);
		assertEquals("1", DatabaseAdapter.fetchContactDetails("us" + friend.substring(1)).get("contact_on_app"));
		assertEquals("ann@example.org", DatabaseAdapter.fetchContactDetails("us" + friend.substring(1)).get("contact_email"));
		assertEquals(1, DatabaseAdapter.getNumberOfFriendsOnApp());
		assertEquals(2, DatabaseAdapter.fetchAllContacts("").size());
		// A finished sign-up ends in an authenticated XMPP login.
		waitFor("the XMPP login", () -> core.xmppConnection != null && core.xmppConnection.isAuthenticated());
	}

	@Test
	public void signUpChecksEulaAndNumber() throws Exception {
		MainActivity main = launch();
		enterNumber(main, "");
		// Without the EULA ticked, the first confirm raises an alert about the license.
		main.signupNumberConfirm1.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("End User License Agreement"));

		main.signupEulaCheckBox.setChecked(true);
		main.signupNumberConfirm1.performClick();
		idle(500);
		// Once ticked, an empty number raises no new alert, starts no progress bar and never shows
		// step 2.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, main.progBar.getVisibility());
		assertEquals(View.GONE, main.signupStep2.getVisibility());
	}

	@Test
	public void smsCheckGivesUpAfterFourTries() throws Exception {
		final MainActivity main = launch();
		enterNumber(main, newNumber().substring(2));
		main.signupEulaCheckBox.setChecked(true);
		main.signupNumberConfirm1.performClick();
		waitFor("step 2", () -> main.signupStep2.getVisibility() == View.VISIBLE);
		// The SMS is sent, but never reaches the stand-in's number.
		main.signupNumberConfirm2.performClick();
		// An ordered SMS_SENT broadcast with RESULT_OK reports the text as sent; no code ever
		// arrives, so the checks run out into the give-up alert and no user is stored.
		app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, android.app.Activity.RESULT_OK, null, null);
		waitFor("the give-up alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("come back in a few minutes"));
		assertEquals("", AppState.getAppState().user_jid);
	}

	@Test
	public void unreadableRepliesLeaveAWayOn() throws Exception {
		final MainActivity main = launch();
		enterNumber(main, newNumber().substring(2));
		main.signupEulaCheckBox.setChecked(true);
		// Port 1 on the loopback address takes no connection, so the web calls from here on get no
		// readable reply.
		AppState.API_BASE = "http://127.0.0.1:1/api/";
		// Web API 12 gives no token: the number can be confirmed again.
		main.signupNumberConfirm1.performClick();
		waitFor("the number field back", () -> main.signupPhoneNumber.isEnabled());
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

		// The last SMS check gets no answer: the give-up alert.
		main.keepCheckingSmsReceived(3);
		waitFor("the give-up alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// Web API 0 gives no user: step 2 comes back to send the SMS again.
		main.finallyLoginUser();
		waitFor("step 2 back", () -> main.signupStep2.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.progBar.getVisibility());
		assertEquals("", AppState.getAppState().user_jid);
	}
}
