/*
 * Base for Robolectric tests that run the app against locally running servers. Before each test it
 * points the app's settings at those servers, registers the address-book provider, marks the app
 * as the foreground task, and makes bindService return the real XMPP core and the store service.
 * Services the app starts are recorded by a shadow and run by idle and waitFor, which also advance
 * the main looper. After each test it disconnects all XMPP connections and clears the static
 * singletons, so the next test starts fresh.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.android.vending.billing.StoreStandInService;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;
import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's part for the app under Robolectric, as a phone and its system would do it: settings
 * pointed at the servers from stubs/server, the XMPP core and the store stand-in bound when the app
 * binds them and started when it starts them, the app shown as the foreground task, an address
 * book, and an SMS network that hands the app's SMS to the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Local server address; the API and attachment URLs set in startHost derive from it.
	 */
	public static final String WEB = "http://127.0.0.1:8090/";
	/**
	 * Passed to inFront to make the app look backgrounded.
	 */
	public static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

	public Application app;
	public ServiceController<IxtafenXMPPCore> coreController;
	public IxtafenXMPPCore core;
	/**
	 * Static because the address-book provider, created by Robolectric, reads it; an entry's index
	 * is its contact id.
	 */
	public static List<String[]> addressBook = new ArrayList<String[]>();
	/** Other phones' XMPP connections, closed after the test. */
	public List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	/**
	 * Smack 3.2.1's PacketWriter polls its queue and then waits on it without holding the queue's
	 * lock in between, so a packet queued in that gap sleeps until the next one is sent (a login
	 * then times out waiting for its session reply). Twice a second the host wakes every writer;
	 * a needless wake-up only polls the queue again.
	 */
	public Timer waker = new Timer(true);

	@Before
	public void startHost() {
		// Set before any app code runs, so every request and XMPP login in the test goes to the
		// local servers.
		AppState.xmppDomain = "localhost";
		AppState.API_BASE = WEB + "api/";
		AppState.attachmentImageURL = WEB + "images/";
		app = RuntimeEnvironment.getApplication();
		// A phone draws about 60 frames a second.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		addressBook.clear();
		// Static across tests, so it is emptied here.
		StartedServices.intents.clear();
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

		// The app starts as the foreground task.
		inFront(new ComponentName(app, MainActivity.class));

		// One core instance serves both bindService and runStartedServices, so a started core and
		// a bound core are the same object.
		coreController = Robolectric.buildService(IxtafenXMPPCore.class).create();
		core = coreController.get();
		Intent coreIntent = new Intent(app, IxtafenXMPPCore.class);
		// Binding this intent hands back the core's own binder, which BaseActivity casts to
		// LocalBinder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(coreIntent, coreIntent.getComponent(), core.onBind(coreIntent));
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		StoreStandInService store = Robolectric.setupService(StoreStandInService.class);
		// The billing bind intent, with its package set, is answered by the store service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, StoreStandInService.class), store.onBind(bind));

		waker.schedule(new TimerTask() {
			@Override
			public void run() {
				List<XMPPConnection> all = new ArrayList<XMPPConnection>(peers);
				// Before the core connects, its connection is null; the reflection then throws and
				// the catch skips it.
				all.add(core.xmppConnection);
				for (XMPPConnection connection : all) {
					try {
						Field writer = XMPPConnection.class.getDeclaredField("packetWriter");
						writer.setAccessible(true);
						Object packetWriter = writer.get(connection);
						Field queue = packetWriter.getClass().getDeclaredField("queue");
						queue.setAccessible(true);
						Object lock = queue.get(packetWriter);
						// notifyAll requires holding the queue's monitor, which this block takes.
						synchronized (lock) {
							lock.notifyAll();
						}
					} catch (Exception e) {
						// not connected
					}
				}
			}
		}, 500, 500);
	}

	@After
	public void stopHost() throws Exception {
		try {
			for (XMPPConnection peer : peers)
				peer.disconnect();
			if (core.xmppConnection != null)
				core.xmppConnection.disconnect();
			// The core is destroyed only after its connection is closed; the 600 ms idle lets the
			// shutdown work and main-thread tasks finish.
			coreController.destroy();
			idle(600);
		} finally {
			// Only now: a writer that missed shutdown's wake-up would never close its stream.
			waker.cancel();
			// The app's singletons outlive the test's Application otherwise.
			DatabaseAdapter.database = null;
			// Nulling the statics makes the next test build fresh ones against its own
			// Application.
			AppState.state = null;
			Field bus = EventBus.class.getDeclaredField("defaultInstance");
			bus.setAccessible(true);
			// Clearing the default bus drops every subscriber this test registered.
			bus.set(null, null);
		}
	}

	/** The running task's top activity: the app's own, or LAUNCHER's when the app is in the background. */
	public void inFront(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		// A single task whose top activity is the given component.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Starts the services the app asked to start (not those it only binds), as the system would. */
	public void runStartedServices() {
		while (!StartedServices.intents.isEmpty()) {
			Intent started = StartedServices.intents.remove(0);
			// Implicit intents without a component match neither service and are dropped.
			String service = started.getComponent() != null ? started.getComponent().getClassName() : "";
			if (service.equals(IxtafenXMPPCore.class.getName()))
				core.onStartCommand(started, 0, 1);
			else if (service.equals(GcmIntentService.class.getName()))
				Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		}
	}

	/** The app's startService calls; Robolectric's own list of started services holds every bind too. */
	@Implements(className = "android.app.ContextImpl")
	public static class StartedServices extends ShadowContextImpl {
		/**
		 * A Vector because app threads can add while the test thread removes.
		 */
		static final List<Intent> intents = new Vector<Intent>();

		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			intents.add(service);
			// Calling super keeps Robolectric's own record of started services.
			return super.startService(service);
		}
	}

	/** Runs the main thread for ms of its clock, letting background work answer meanwhile. */
	public void idle(long ms) throws Exception {
		// Works in 50 ms steps: idle(600) makes 12 steps, each clearing animations, starting
		// services, advancing the main looper 50 ms and sleeping 20 ms of real time for background
		// threads.
		for (long t = 0; t < ms; t += 50) {
			ValueAnimator.clearAllAnimations();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 60 seconds of real time, not of the looper's clock.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			// The typing dots repeat forever; under Robolectric they would keep the main thread
			// from ever reaching the next task.
			ValueAnimator.clearAllAnimations();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** A phone number no earlier run used: +1 555 and seven digits. */
	public static String newNumber() {
		// The suffix lies in 1000000 to 9999999, giving "+15551000000" up to "+15559999999".
		return "+1555" + (1000000 + new Random().nextInt(9000000));
	}

	/** POSTs the pairs to the web API stand-in and returns its JSON answer. */
	public static JSONObject web(String path, String... pairs) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(WEB + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// An answer that is not a JSON object throws.
		return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			all.write(buffer, 0, n);
		in.close();
		return all.toByteArray();
	}

	/** The first row of a query on the web API stand-in's state (its sqlite file), or null. */
	public static String[] serverRow(String sql, String... args) {
		// The server directory comes from IXTAFEN_RUN_DIR, falling back to a fixed path under
		// /tmp.
		String dir = System.getenv("IXTAFEN_RUN_DIR") != null ? System.getenv("IXTAFEN_RUN_DIR") : "/tmp/ixtafen-servers";
		// Opened read-only, so tests can inspect the server's state but not change it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dir + "/webapi.db", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, args)) {
			if (!c.moveToFirst())
				return null;
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getString(i);
			return row;
		} finally {
			db.close();
		}
	}

	/**
	 * The SMS network: the last SMS the app sent reaches its destination from phoneNumber, and the
	 * app hears that it was sent.
	 */
	public void deliverSms(String phoneNumber) throws Exception {
		// Uses the last text SMS the shadow recorded; earlier ones are not delivered.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		web("sms", "from", phoneNumber, "to", sms.getDestinationAddress(), "body", sms.getText());
		// Broadcast ordered with RESULT_OK as the initial result, so the app sees a successful
		// send.
		app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
	}

	/** The phone's address book: rows of {name, number, email} in addressBook. */
	public static class AddressBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Without a projection, the columns are contact_id and data1.
			String[] columns = projection != null ? projection : new String[]{"contact_id", "data1"};
			// Phone queries use a path containing "phones", so email queries fall to the other
			// branch and read entry[2].
			boolean phones = uri.getPath().contains("phones");
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = 0; i < addressBook.size(); i++) {
				String[] entry = addressBook.get(i);
				String value = phones ? entry[1] : entry[2];
				// An entry with no value for this kind gives no row; with selection arguments,
				// only the contact whose index equals args[0] is returned.
				if (value == null || (args != null && !args[0].equals("" + i)))
					continue;
				Object[] row = new Object[columns.length];
				for (int c = 0; c < columns.length; c++)
					row[c] = columns[c].equals("contact_id") ? "" + i : columns[c].equals("display_name") ? entry[0] : columns[c].equals("data1") ? value : null;
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's gallery: an image saved to it lands in saved; a picked image is the file at path. */
	public static class Gallery extends ContentProvider {
		/**
		 * The single fixed URI that every gallery insert returns.
		 */
		static final Uri IMAGE = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		static ByteArrayOutputStream saved;
		static String path;

		static void setUp() {
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
			saved = new ByteArrayOutputStream();
			// Bytes the app writes to IMAGE are collected in saved.
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(IMAGE, saved);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return IMAGE;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			// Every query, whatever its URI, answers with one row holding path.
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}
}
