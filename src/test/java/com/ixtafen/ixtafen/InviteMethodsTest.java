/*
 * Tests the screen that sends a conversation as an anonymous email. The screen refuses a malformed
 * address, sends once, then refuses a second send inside the hour. It can also fill the address
 * from an address-book pick. The @Before method sets up a signed-in user jid, a contact with an
 * email address and one message in a thread. open builds the activity with the same intent extras
 * that the conversation menu passes. Tests must call open only after conversation has run, because
 * jid and thread are set there.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Anonymous email from a conversation, one an hour, and an address from the address book. */
public class InviteMethodsTest extends AppTest {

	/**
	 * Set fresh for each test by conversation and read by open and the assertions.
	 */
	String jid, thread;

	@Before
	public void conversation() {
		// Fresh numbers give each test its own user and contact jids; substring(1) drops the
		// number's first character.
		AppState.getAppState().user_jid = "us" + newNumber().substring(1);
		jid = "us" + newNumber().substring(1);
		thread = "t" + jid;
		DatabaseAdapter.createContact(jid, "Ann", "Lee", "0", null, "0", "ann@example.org");
		// The thread's info "Acme0" and the text "hi" match the extras open passes, so the screen
		// and the database agree.
		DatabaseAdapter.createMessage("hi", "", "", jid, jid, "1", "2", thread, "Acme0", "0", "x", "1");
	}

	/** Opened from the conversation's invite menu, as MessagingActivity does. */
	InviteMethodsActivity open() {
		Intent intent = new Intent(app, InviteMethodsActivity.class).putExtra(MessagingActivity.KEY_CHAT_WITH, jid)
				.putExtra(MessagingActivity.KEY_THREAD, thread).putExtra(MessagingActivity.KEY_NAME, "Ann Lee")
				.putExtra(MessagingActivity.KEY_INFO, "Acme0").putExtra(MessagingActivity.KEY_CHAT_MSG, "hi");
		return Robolectric.buildActivity(InviteMethodsActivity.class, intent).setup().get();
	}

	@Test
	public void anonymousEmailGoesOutOnceAnHour() throws Exception {
		final InviteMethodsActivity invite = open();
		assertEquals("ann@example.org", invite.emailField.getText().toString());
		invite.emailField.setText("ann.example.org");
		invite.emailSend.performClick();
		// A malformed address gets a toast and stores no send time, so emailLastSentAt stays 0.
		waitFor("the refusal", () -> ShadowToast.shownToastCount() == 1);
		assertEquals("Unable to send email to this address.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DatabaseAdapter.emailLastSentAt(thread));

		invite.emailField.setText("ann@example.org");
		invite.emailSend.performClick();
		// A successful send finishes the activity, which is what this wait detects.
		waitFor("the email", () -> invite.isFinishing());
		assertEquals("Your messages have been sent as an anonymous email.", ShadowToast.getTextOfLatestToast());
		assertTrue(DatabaseAdapter.emailLastSentAt(thread) > 0);

		InviteMethodsActivity again = open();
		again.emailSend.performClick();
		// The first send just happened, so the remaining wait shows as 59 and some seconds.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Please wait for 59:\\d\\d minutes before sending again."));
		idle(1000);
		// The refused second send adds no toast and does not finish the screen, and the server
		// holds exactly one emails row for this contact.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(again.isFinishing());
		assertEquals("1", serverRow("SELECT count(*) FROM emails WHERE with_jid=?", jid)[0]);
	}

	@Test
	public void addressComesFromTheAddressBook() throws Exception {
		// The picked ids 1 and 2 resolve to the second and third entries: Cy has an address and Di
		// has none.
		addressBook.add(new String[]{"Bo Ray", newNumber(), "bo@example.org"});
		addressBook.add(new String[]{"Cy Dunn", newNumber(), "cy@example.org"});
		addressBook.add(new String[]{"Di Moss", newNumber(), null});
		InviteMethodsActivity invite = open();
		invite.emailPhonebook.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

		// Hands the activity the result as if the contacts picker had returned contact 1.
		shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		assertEquals("cy@example.org", invite.emailField.getText().toString());
		// A contact with no address clears the field.
		invite.emailPhonebook.performClick();
		shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2)));
		assertEquals("", invite.emailField.getText().toString());
	}
}
