/*
 * Shared screen behaviour for every activity: binding the XMPP core service, reporting each stop
 * on the event bus, registering for push messages, importing and syncing the address book,
 * blurring a view snapshot and hiding the keyboard. The core reference is usable only between
 * onServiceConnected and doUnbindService or a disconnect, and serviceBecameAvailable runs on each
 * new connection. The contact import runs its database work on a background task, then uploads on
 * the main thread, and finishes in the web answer's callback. That callback flips
 * contacts_created, which later bindings check before starting an XMPP session.
 */
package com.ixtafen.ixtafen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.ixtafen.ixtafen.util.WebServiceSocketListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every screen. Screens that need the XMPP core bind it themselves with doBindService and
 * doUnbindService; a screen implementing IxtafenXMPPCoreListener becomes the core's listener
 * while bound. Every stop is reported to the core, which disconnects once the app has left the
 * foreground.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Sender id passed to the GCM register call in initGCM.
	 */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Assigned in onServiceConnected and nulled on unbind or disconnect; bindService returns
	 * before the connection arrives, so callers must check for null.
	 */
	public IxtafenXMPPCore xmppCore;
	/**
	 * Set as soon as the bind is requested rather than on connection, so doUnbindService still
	 * unbinds when the connection never arrived.
	 */
	public boolean isBound = false;

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppCore = ((IxtafenXMPPCore.LocalBinder) service).getService();
			serviceBecameAvailable();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppCore = null;
		}
	};

	public void doBindService() {
		bindService(new Intent(this, IxtafenXMPPCore.class), serviceConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	public void doUnbindService() {
		if (isBound) {
			// Clears the listener only while it still points at this screen, so a late unbind
			// never detaches another screen that has since become the listener.
			if (xmppCore != null && xmppCore.listener == this)
				xmppCore.listener = null;
			unbindService(serviceConnection);
			isBound = false;
			xmppCore = null;
		}
	}

	protected void serviceBecameAvailable() {
		// Screens that do not implement the listener interface leave whatever listener the core
		// already has.
		if (this instanceof IxtafenXMPPCore.IxtafenXMPPCoreListener)
			xmppCore.listener = (IxtafenXMPPCore.IxtafenXMPPCoreListener) this;
		// The core disconnects when the app leaves the foreground; a screen binding it connects
		// it again, as onStartCommand does.
		if (AppState.getAppState().contacts_created)
			xmppCore.initializeXMPP(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().post(new IxtaFenEventBusEvents.ActivityClosedEvent(this));
	}

	public void loginXMPP() {
		// The service is started as well as bound, so onStartCommand runs and the core keeps
		// running after the dashboard unbinds in onPause.
		startService(new Intent(this, IxtafenXMPPCore.class));
		startActivity(new Intent(this, DashboardActivity.class));
	}

	public void initGCM() {
		final Context cxt = getApplicationContext();
		// register blocks on the network, so it runs off the main thread; any exception yields
		// null.
		AppState.execute(new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(cxt).register(GCM_SENDER_ID);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				// A failed registration sends nothing and is not retried here.
				if (registrationId == null)
					return;
				WebServiceSocket connection = new WebServiceSocket();
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("user_jid", AppState.getAppState().user_jid));
				data.add(new BasicNameValuePair("registration_id", registrationId));
				// No listener is set, so the server's answer to endpoint 5 is dropped.
				connection.fetch(5, data);
			}
		});
	}

	/**
	 * Stores every phone number of the address book as a contact with jid "us" + the number in
	 * +E.164 without "+", uploads the list (web API 2), marks the contacts the server reports as
	 * on the app and posts ContactsSyncEvent.
	 */
	public void processPhoneContacts() {
		final Context cxt = getApplicationContext();
		AppState.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Keyed by contact id; a contact with several addresses keeps whichever the
					// cursor returns last.
					HashMap<String, String> emails = new HashMap<String, String>();
					Cursor c = cxt.getContentResolver().query(Email.CONTENT_URI,
							new String[]{Email.CONTACT_ID, Email.ADDRESS}, null, null, null);
					while (c.moveToNext())
						emails.put(c.getString(0), c.getString(1));
					c.close();

					c = cxt.getContentResolver().query(Phone.CONTENT_URI,
							new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
					while (c.moveToNext()) {
						// Rows whose formatted number lacks a leading "+" or that have no name are
						// skipped; for example "+15551234567" becomes jid "us15551234567".
						String number = AppState.formatNumber(c.getString(2), cxt);
						String name = c.getString(1);
						if (!number.startsWith("+") || name == null)
							continue;
						String jid = "us" + number.replace("+", "");
						String email = emails.get(c.getString(0));
						// Splits at the first space: "Ana Maria Ruiz" gives first "Ana" and last
						// "Maria Ruiz"; with no space, or a space at index 0, the whole name is
						// the first name and the last name is "".
						int space = name.indexOf(' ');
						DatabaseAdapter.createContact(jid, (space > 0 ? name.substring(0, space) : name),
								(space > 0 ? name.substring(space + 1) : ""), "0", c.getString(3), "0", email);
						DatabaseAdapter.updatePhone(number, email, jid);
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				WebServiceSocket connection = new WebServiceSocket();
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("user_jid", AppState.getAppState().user_jid));
				data.add(new BasicNameValuePair("contacts", DatabaseAdapter.getContactIds()));
				connection.fetch(2, data);
				// Setting the listener after fetch still works, because the answer is posted to
				// the main thread and runs only after this method returns.
				connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {
					@Override
					public void onConnectionDone(int endPoint, String response) {
						try {
							JSONArray contacts = new JSONObject(response).getJSONArray("contacts");
							for (int i = 0; i < contacts.length(); i++) {
								JSONObject contact = contacts.getJSONObject(i);
								DatabaseAdapter.updateContactWithJid(contact.getString("jid"), contact.getString("mutual_count"));
							}
							AppState.getAppState().total_contacts_on_app = contacts.length();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether or not parsing succeeded, so a failed request (an empty
						// response) still marks contacts as created and posts the sync event,
						// leaving total_contacts_on_app unchanged.
						AppState.getAppState().contacts_created = true;
						AppState.getAppState().synchronizeSettingsToPhone(cxt);
						EventBus.getDefault().post(new IxtaFenEventBusEvents.ContactsSyncEvent());
					}
				});
			}
		});
	}

	/**
	 * A quarter-size snapshot of the view, box blurred.
	 */
	public Bitmap blur(View view) {
		// A quarter of each side, at least one pixel: a 1080x1920 view gives 270x480, and a
		// 3-pixel-wide view gives width 1.
		int width = Math.max(1, view.getWidth() / 4);
		int height = Math.max(1, view.getHeight() / 4);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scaling by 0.25 makes the whole view land inside the quarter-size bitmap.
		canvas.scale(0.25f, 0.25f);
		view.draw(canvas);
		int[] pixels = new int[width * height];
		int[] rotated = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Each pass blurs the rows, then the columns, and the two transposes restore the original
		// layout in pixels; repeating the box blur smooths it further.
		for (int pass = 0; pass < 2; pass++) {
			blurRows(pixels, rotated, width, height, 4);
			blurRows(rotated, pixels, height, width, 4);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	// Averages each pixel with its radius neighbours along its row and writes the result
	// transposed, so a second call with width and height swapped blurs the columns.
	private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so count runs from radius+1 to 2*radius+1:
				// with radius 4, x=0 averages 5 pixels and interior pixels average 9; count is
				// never 0, even for width 1.
				for (int k = Math.max(0, x - radius); k <= Math.min(width - 1, x + radius); k++) {
					int p = in[y * width + k];
					// The unsigned shift keeps the alpha byte from spreading its sign; each
					// channel sum is at most 9*255, so nothing overflows.
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					count++;
				}
				// Index x*height+y stores the result transposed: column x of the input becomes row
				// x of out, each row being height long.
				out[x * height + y] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token belongs to the whole window, so this works whichever view holds
		// focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
}
