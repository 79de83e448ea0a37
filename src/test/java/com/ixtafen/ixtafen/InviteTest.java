/*
 * Tests the invite screen that follows sign-up. signedUp registers a user on the web API and
 * copies its jid and device into AppState. It saves those settings to the phone, then puts an
 * InviteFragment in place of MainActivity's content. Every test must call it first, because main
 * and invite are null until then. The tests cover the share chooser with a PNG from Gallery, the
 * refusal alerts for missing apps, and the skip path, which starts the dashboard, the XMPP
 * service, the login and the push registration.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The invite screen shown after sign-up. */
public class InviteTest extends AppTest {

	MainActivity main;
	InviteFragment invite;

	/** Signs a user up on the web API and shows the invite screen as finallyLoginUser does. */
	void signedUp() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		String number = newNumber();
		AppState state = AppState.getAppState();
		JSONObject user = web("api/0", "username", "us" + number.substring(1), "phone_number", number);
		state.user_jid = user.getString("jid");
		state.device_id = user.getString("device");
		state.contacts_created = true;
		// Written to the phone's settings so later steps that read stored settings see this user.
		state.synchronizeSettingsToPhone(app);
		invite = new InviteFragment();
		main.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, invite).commit();
		// Lets the fragment commit run before the test touches the fragment's buttons.
		idle(100);
		// Gallery is set up only after the fragment is attached, so the share image goes through
		// it.
		Gallery.setUp();
	}

	String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void shareOpensChooserAndMissingAppsAreTold() throws Exception {
		signedUp();
		invite.inviteButton.performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertEquals(Gallery.IMAGE, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(Gallery.saved.size() > 0);

		// No Instagram, Twitter or Facebook on this phone.
		shadowOf(app).checkActivities(true);
		invite.instagramButton.performClick();
		assertEquals("You haven’t installed Instagram yet", lastAlert());
		invite.twitterButton.performClick();
		assertEquals("You haven’t installed Twitter yet", lastAlert());
		invite.facebookButton.performClick();
		assertEquals("You haven’t installed Facebook yet.", lastAlert());
		// None of the three buttons started an activity, and the invite screen stays open.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void skipLogsInAndOpensTheDashboard() throws Exception {
		signedUp();
		invite.skipButton.performClick();
		assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Skip starts both the dashboard and the XMPP service, then finishes MainActivity.
		assertEquals(IxtafenXMPPCore.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		waitFor("the XMPP login", () -> core.xmppConnection != null && core.xmppConnection.isAuthenticated());
		waitFor("the push registration", () -> serverRow("SELECT 1 FROM push WHERE user_jid=?", AppState.getAppState().user_jid) != null);
	}
}
