/*
 * Robolectric checks of single screens: the help pager's four pages, the ad screen over its
 * blurred background and the two badge info layouts. They also cover the redirect to sign-up when
 * the stored device id has gone stale, and the wrong-date text. Last comes the attachment viewer,
 * which shows an uploaded image and saves it to the gallery.
 */
package com.ixtafen.ixtafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtafen.ixtafen.adapters.HelpActivityAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Help, ad, badge info, incorrect date and attachment viewer screens. */
public class ScreensTest extends AppTest {

	@Test
	public void helpShowsFourPages() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(4, help.adapter.getCount());
		for (int i = 0; i < 4; i++) {
			// Jumps without smooth scrolling; the idle lets the pager lay the page out.
			help.pager.setCurrentItem(i, false);
			idle(100);
			View shown = null;
			// The pager keeps neighbouring pages as children too; the one shown is the child whose
			// left edge equals the scroll offset.
			for (int c = 0; c < help.pager.getChildCount(); c++)
				if (help.pager.getChildAt(c).getLeft() == help.pager.getScrollX())
					shown = help.pager.getChildAt(c);
			assertEquals(HelpActivityAdapter.texts[i], ((TextView) shown.findViewById(R.id.help_text)).getText().toString());
			// Only page 1 hides its title.
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, shown.findViewById(R.id.help_title).getVisibility());
		}
	}

	@Test
	public void adAndBadgeInfoScreens() throws Exception {
		Bitmap blurred = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Set before the activity is built; the assertSame below shows the same bitmap object ends
		// up behind the ad space.
		AdActivity.backgroundImage = blurred;
		AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
		idle(200);
		// No ad comes, so the blurred dashboard stays behind the empty ad space.
		assertFalse(ad.isFinishing());
		assertNull(shadowOf(ad).getNextStartedActivity());
		assertSame(blurred, ((BitmapDrawable) ad.backgroundImageView.getDrawable()).getBitmap());

		// The type extra picks which badge is visible: 0 honesty, 1 supreme.
		for (int type = 0; type < 2; type++) {
			BadgeInfoActivity badge = Robolectric.buildActivity(BadgeInfoActivity.class, new Intent().putExtra("type", type)).setup().get();
			assertEquals(type == 0 ? View.VISIBLE : View.GONE, badge.badgeHonesty.getVisibility());
			assertEquals(type == 1 ? View.VISIBLE : View.GONE, badge.badgeSupreme.getVisibility());
		}
	}

	@Test
	public void statusCheckSendsStaleDeviceToSignUp() throws Exception {
		String number = newNumber(), jid = "us" + number.substring(1);
		// The first sign-up's device id is the one stored; the second sign-up makes it stale.
		JSONObject first = web("api/0", "username", jid, "phone_number", number);
		web("api/0", "username", jid, "phone_number", number); // the same number signs up on another phone
		AppState state = AppState.getAppState();
		state.user_jid = jid;
		state.device_id = first.getString("device");
		state.contacts_created = true;
		state.synchronizeSettingsToPhone(app);
		DatabaseAdapter.createContact("us1", "Ann", "Friend", "0", null, "0", "");

		core.initializeXMPP(app);
		// peek leaves the intent queued for getNextStartedActivity to take.
		waitFor("the redirect", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent redirect = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), redirect.getComponent().getClassName());
		assertTrue(redirect.getBooleanExtra("isRedirect", false));
		// The redirect also empties the local contacts.
		assertEquals(0, DatabaseAdapter.fetchAllContacts("").size());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, redirect).setup().get();
		assertFalse(main.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You have logged in from another device."));

		// The stand-in always answers today's date, so the wrong-date screen is only opened here.
		IncorrectDateActivity wrongDate = Robolectric.buildActivity(IncorrectDateActivity.class).setup().get();
		// The wrong-date text is the first child of the content frame.
		TextView text = (TextView) ((FrameLayout) wrongDate.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("The date on your phone is incorrect."));
	}

	@Test
	public void attachmentViewerShowsAndSavesImage() throws Exception {
		File png = File.createTempFile("photo", ".png");
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		final String[] uploaded = new String[1];
		WebServiceSocket upload = new WebServiceSocket(png.getPath(), "pic");
		// A one-element array lets the listener hand the response back to the test thread.
		upload.setWebServiceCommunicatorListener((endPoint, response) -> uploaded[0] = response);
		upload.fetch(7, new ArrayList<NameValuePair>());
		waitFor("the upload", () -> uploaded[0] != null);
		// The upload's JSON reply carries the url the viewer is opened with.
		String url = new JSONObject(uploaded[0]).getString("url");

		AttachmentImageViewActivity viewer = Robolectric.buildActivity(AttachmentImageViewActivity.class, new Intent().putExtra("url", url)).setup().get();
		// The wait ends when mAttacher is set; width 40 matches the uploaded bitmap.
		waitFor("the image", () -> viewer.mAttacher != null);
		assertEquals(40, ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap().getWidth());

		// Saving needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Saved also when the image is fetched again and memory runs low meanwhile.
		Picasso.with(app).invalidate(AppState.attachmentImageURL + url);
		viewer.imageDownload.performClick();
		System.gc();
		waitFor("the saved image", () -> "Image saved to gallery.".equals(ShadowToast.getTextOfLatestToast()));
		// The first path handed to the media scanner; height 30 shows the whole image was written.
		String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(saved.contains("/IxtaFen/"));
		assertEquals(30, BitmapFactory.decodeFile(saved).getHeight());
		// The close button finishes the viewer.
		viewer.imageClose.performClick();
		assertTrue(viewer.isFinishing());
	}
}
