/*
 * Handles taps, search edits and a press-and-hold invite menu for a contacts grid. Every handler
 * reads the activity's contacts list, where each entry is a string map with keys such as
 * contact_jid, contact_first_name, thread_id and is_allowed. A tap opens a conversation, starts
 * chat initiation or returns a result, and the contacts screen closes in each case. The menu
 * callbacks turn a screen point into a grid position and offer three invite actions for that
 * contact. A sync event hides the sync bar, shows the search field and reloads the list with empty
 * search text.
 */
package com.ixtafen.ixtafen.listeners;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ixtafen.ixtafen.ChatInitiationActivity;
import com.ixtafen.ixtafen.ChatsFragment;
import com.ixtafen.ixtafen.ContactsActivity;
import com.ixtafen.ixtafen.InviteMethodsActivity;
import com.ixtafen.ixtafen.MessagingActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.IxtaFenContactsActionView;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

import java.util.HashMap;

public class ContactsActivityListener implements AdapterView.OnItemClickListener, TextWatcher, IxtaFenContactsActionView.IxtaFenContactsActionViewListener {

	public ContactsActivity activity;

	public ContactsActivityListener(ContactsActivity activity) {

		this.activity = activity;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		IxtaFenSoundHelper.playButtonSound(activity);

		// The position indexes activity.contacts directly, so that list must be in the same order
		// as the grid's items.
		HashMap<String, String> current = activity.contacts.get(position);

		// A non-null thread_id means a conversation exists, and this branch never reads
		// is_allowed; in the other branches is_allowed must hold integer text, because
		// Integer.parseInt throws on null or non-numeric input.
		if (current.get("thread_id") != null) {

			Intent message = new Intent(activity, MessagingActivity.class);

			message.putExtra(MessagingActivity.KEY_CHAT_WITH, current.get("contact_jid"));
			message.putExtra(MessagingActivity.KEY_THREAD, current.get("thread_id"));
			// String concatenation turns a missing name part into the text null, so a contact with
			// no last name shows as "Ann null".
			message.putExtra(MessagingActivity.KEY_NAME, current.get("contact_first_name") + " " + current.get("contact_last_name"));
			message.putExtra(MessagingActivity.KEY_PIC, current.get("contact_pic"));
			message.putExtra(MessagingActivity.KEY_INFO, current.get("thread_info"));
			message.putExtra(MessagingActivity.KEY_OWNER, true);

			activity.startActivity(message);

		} else
			if (Integer.parseInt(current.get("is_allowed")) <= 0) {

				// A contact without an open thread goes through the chat initiation screen, which
				// creates the thread and opens the conversation.
				Intent initiation = new Intent(activity, ChatInitiationActivity.class);
				// The whole map is passed as a Serializable extra, which works because HashMap
				// implements Serializable.
				initiation.putExtra("data", current);
				activity.startActivity(initiation);

			} else

				if (Integer.parseInt(current.get("is_allowed")) > 0) {

					// Allowed contacts are not opened here. CONTACT_RESULT is handed back to the
					// caller instead.
					activity.setResult(ChatsFragment.CONTACT_RESULT);
					// Execution still reaches the finish call below after this branch.
					activity.finish();

				}

		// This runs after every branch, so the contacts screen closes whether it started another
		// screen or only set a result.
		activity.finish();

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// The text is read from the search field, not from the Editable argument, so every edit
		// passes the field's full current text to loadData.
		activity.loadData(activity.searchField.getText().toString());

	}

	@Override
	public boolean shouldShowMenuAt(float x, float y) {

		// pointToPosition returns -1 (AdapterView.INVALID_POSITION) when the point is over no
		// item, so the menu is offered only over a contact.
		return activity.gridView.pointToPosition((int) x, (int) y) >= 0;

	}

	@Override
	public int totalItemsInMenu() {

		// This count must match the branches in iconForItemAtIndex and captionForMenuAtIndex,
		// where any index other than 0 or 1 falls to the third item.
		return 3;

	}

	@Override
	public Bitmap iconForItemAtIndex(int index) {

		if (index == 0) {

			// A new bitmap is decoded from resources on each call; nothing is cached.
			return BitmapFactory.decodeResource(activity.getResources(), R.drawable.invite_sms);

		} else if (index == 1) {

			return BitmapFactory.decodeResource(activity.getResources(), R.drawable.invite_anonymous_email);

		} else {

			return BitmapFactory.decodeResource(activity.getResources(), R.drawable.invite_anonymous_sms);

		}

	}

	@Override
	public String nameForMenuAtPoint(Point point) {

		int selectedContactIndex = activity.gridView.pointToPosition(point.x, point.y);
		// The point is mapped the same way as in shouldShowMenuAt, and the resulting position
		// indexes contacts as in onItemClick.
		HashMap<String, String> contact = activity.contacts.get(selectedContactIndex);

		return contact.get("contact_first_name") + " " + contact.get("contact_last_name");

	}

	@Override
	public String numberForMenuAtPoint(Point point) {


		int selectedContactIndex = activity.gridView.pointToPosition(point.x, point.y);
		HashMap<String, String> contact = activity.contacts.get(selectedContactIndex);

		// Builds a dialable number by replacing every "us" in the jid with "+", so us441234
		// becomes +441234; replace acts on every match, not only on a prefix.
		return contact.get("contact_jid").replace("us", "+");

	}

	@Override
	public String captionForMenuAtIndex(int index) {

		if (index == 0) {

			return "Invite by SMS";

		} else if (index == 1) {

			return "Invite by Anonymous Email";

		} else {

			return "Invite by Anonymous SMS";

		}

	}

	@Override
	public void didSelectMenuItemAtPoint(int index, Point point) {


		int selectedContactIndex = activity.gridView.pointToPosition(point.x, point.y);
		HashMap<String, String> contact = activity.contacts.get(selectedContactIndex);

		if (index == 0) {

			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// ACTION_VIEW with an smsto: URI opens a messaging app addressed to the same number
			// that numberForMenuAtPoint builds, and the sms_body extra fills in the message text.
			sendIntent.setData(Uri.parse("smsto:" + contact.get("contact_jid").replace("us", "+")));
			sendIntent.putExtra("sms_body", "Hey, get this app. Everyone is on it now. You can message anonymously to anyone, or see if you have any secret admirers. Best idea ever! http://invite-app.example");
			activity.startActivity(sendIntent);

		} else if (index == 1) {

			Intent invite = new Intent(activity, InviteMethodsActivity.class);
			// The value of type is the only difference between this launch (1) and the one in the
			// last branch (0).
			invite.putExtra("type", 1);
			invite.putExtra(MessagingActivity.KEY_CHAT_WITH, contact.get("contact_jid"));
			invite.putExtra(MessagingActivity.KEY_NAME, contact.get("contact_first_name"));

			// The blurred snapshot of this window goes into a static field before the next screen
			// starts, so that screen can read it.
			InviteMethodsActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());

			activity.startActivity(invite);

		} else {

			Intent invite = new Intent(activity, InviteMethodsActivity.class);

			InviteMethodsActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());

			invite.putExtra(MessagingActivity.KEY_CHAT_WITH, contact.get("contact_jid"));
			invite.putExtra(MessagingActivity.KEY_NAME, contact.get("contact_first_name"));
			invite.putExtra("type", 0);

			activity.startActivity(invite);

		}

	}

	/**
	 * Subscriber method for contacts sync events; the empty string passes no search text to
	 * loadData.
	 */
	public void onEvent(IxtaFenEventBusEvents.ContactsSyncEvent event) {
	
		activity.syncBar.setVisibility(View.GONE);
		activity.searchField.setVisibility(View.VISIBLE);
		activity.loadData("");

	}

}
