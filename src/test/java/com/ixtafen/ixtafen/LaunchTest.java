/*
 * Checks that a launch with a stored user skips sign-up. The user is signed up, and the in-memory
 * AppState is cleared. A fresh MainActivity must then finish at once, start the dashboard and the
 * XMPP service, and log in as the same jid, read back from the phone's settings.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A returning launch logs into XMPP and opens the dashboard without showing sign-up. */
public class LaunchTest extends ChatTest {

	@Test
	public void storedJidLogsInAndOpensDashboard() throws Exception {
		String jid = signUp(newNumber());
		AppState.state = null; // only the phone's settings know the user now

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(DashboardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// No fragment in the content area means no sign-up screen was ever attached.
		assertNull(main.getSupportFragmentManager().findFragmentById(android.R.id.content));
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(IxtafenXMPPCore.class.getName(), service.getComponent().getClassName());

		waitFor("the XMPP login", () -> core.xmppConnection != null && core.xmppConnection.isAuthenticated());
		// After the login, the jid held in AppState again equals the one sign-up returned.
		assertEquals(jid, AppState.getAppState().user_jid);
	}
}
