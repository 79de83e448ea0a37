/*
 * Drives the chat list fragment. A tap opens the thread in MessagingActivity. A long press may
 * delete the thread, unless a badge rule blocks it. A tab switch reloads fragment.chats for the
 * chosen tab. Each edit of the search field reloads the list filtered by the field's text. Every
 * handler reads rows from fragment.chats by list position, as maps of column name to string, so
 * those maps must contain the keys used here.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ixtafen.ixtafen.BaseActivity;
import com.ixtafen.ixtafen.ChatsFragment;
import com.ixtafen.ixtafen.MessagingActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ChatsFragmentListener implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher{

	public ChatsFragment fragment;
	
	public ChatsFragmentListener(ChatsFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		IxtaFenSoundHelper.playButtonSound(fragment.getActivity());
		// Position indexes fragment.chats directly, so the adapter must list rows in the same
		// order.
		final HashMap<String, String> current = fragment.chats.get(position);
		// Open new activity
		Intent intent = new Intent(fragment.getActivity(),
				MessagingActivity.class);

		intent.putExtra(MessagingActivity.KEY_CHAT_WITH,
				current.get("contact_jid"));
		intent.putExtra(MessagingActivity.KEY_THREAD,
				current.get("message_thread"));
		intent.putExtra(MessagingActivity.KEY_PIC,
				current.get("contact_pic"));

		// The contact name is the default. A non-empty thread_title replaces it, and thread_title
		// must not be null or equalsIgnoreCase is called on null.
		intent.putExtra(MessagingActivity.KEY_NAME,
				current.get("contact_name"));

		if (!current.get("thread_title").equalsIgnoreCase("")) {
			intent.putExtra(MessagingActivity.KEY_NAME,
					current.get("thread_title"));
		}

		intent.putExtra(MessagingActivity.KEY_INFO,
				current.get("thread_info"));

		// Only the exact value "0" in any letter case counts as owner; any other value opens the
		// thread as not owned.
		if (current.get("thread_isown").equalsIgnoreCase("0")) {
			intent.putExtra(MessagingActivity.KEY_OWNER, true);
		} else {
			intent.putExtra(MessagingActivity.KEY_OWNER, false);
		}

		fragment.getActivity().startActivity(intent);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		IxtaFenSoundHelper.playButtonSound(fragment.getActivity());
		final HashMap<String, String> current = fragment.chats.get(position);

		String message = "Do you want to delete this conversation?";

		// The last character of thread_info is the badge digit, e.g. "School2" gives 2. A shorter
		// value skips the badge checks. This parseInt is outside any try, so that last character
		// must be a digit.
		if (current.get("thread_info").length() > 1) {
			// check if closable
			int threadBadge = Integer.parseInt(current
					.get("thread_info").substring(
							current.get("thread_info").length() - 1));

			// Badge 0 keeps the plain delete question. The total is counted only when a badge is
			// present.
			if (threadBadge > 0) {
				int total = DatabaseAdapter
						.getTotalMessagesInThread(current
								.get("message_thread"));
				// check badge
				if (threadBadge == 1) {
					// With badge 1, fewer than 20 messages in the thread blocks deletion: only a
					// notice is shown and the method returns.
					if (total < 20) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								fragment.getActivity())
								.setTitle(R.string.app_name)
								.setMessage(
										"This person has purchased a Badge of Honesty. This means they are very serious and honest about what they say. Thus you won't be able to reject or delete this conversation for the next 20 received messages.")
								.setPositiveButton("Ok", null);

						builder.create().show();
						return true;
					}
				} else if (threadBadge == 2) {
					// With badge 2 the limit is 60 messages. Badge values above 2 are never
					// blocked here, but they still get the stronger question below.
					if (total < 60) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								fragment.getActivity())
								.setTitle(R.string.app_name)
								.setMessage(
										"This person has purchased a Badge of Honesty. This means they are very serious and honest about what they say. Thus you won't be able to reject or delete this conversation for the next 50 received messages.")
								.setPositiveButton("Ok", null);

						builder.create().show();
						return true;
					}
				}

				// This text replaces the default question for any badged thread that the limits
				// did not block, e.g. badge 1 with 25 messages.
				message = "Please reconsider if you really want to delete this conversation."
						+ " They're truly honest and want to pour their heart out to you in this conversation. "
						+ "Deleting this means they won't be able to IxtaFen you again for a while.";

			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				fragment.getActivity())
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Order matters: the close message is sent to the contact first, then the
						// thread is deleted and closed locally, then the list reloads. An
						// exception at any step skips every step after it.
						try {
							JSONObject close = new JSONObject();
							close.put("tilalstatus", "2");
							close.put("tilalreason", "0");

							// The host activity must be a BaseActivity for xmppCore; if it is not,
							// the cast throws and nothing is deleted.
							BaseActivity base = (BaseActivity) fragment
									.getActivity();

							base.xmppCore
									.sendMessage(
											close.toString(),
											current.get("contact_jid"),
											current.get("message_thread"),
											"4",
											current.get("thread_info"),
											"",
											"",
											!current
													.get("thread_isown")
													.equalsIgnoreCase("0"),
											System.currentTimeMillis() + "");

							DatabaseAdapter.deleteThread(current
									.get("message_thread"));

							DatabaseAdapter.closeThreadWith(
									current.get("contact_jid"), 0, -1,
									current.get("message_thread"),
									current.get("thread_isown"));
							
							// Reloads with an empty filter, so no search text is applied to the
							// refreshed list.
							fragment.loadData("");

						} catch (Exception e) {

						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
		return true;
	}
	
	/**
	 * Handles tab switches. Tab 1 fetches threads with "0" and any other tab fetches with "1",
	 * both with an empty search filter.
	 */
	public void onEvent(IxtaFenEventBusEvents.TabSwitched tab) {
		fragment.selectedTab = tab.getTabId();

		// load tab's info
		if (fragment.selectedTab == 1) {
			fragment.chats = DatabaseAdapter.fetchAllThreads("0", "");
		} else {
			fragment.chats = DatabaseAdapter.fetchAllThreads("1", "");
		}

		fragment.adapter.notifyDataSetChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, reloading the list with the field's whole current text, not just
		// the changed part.
		fragment.loadData(fragment.searchField.getText().toString());
	}

}
