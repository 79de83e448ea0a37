/*
 * Routes the messaging screen's button clicks, typing, focus changes and taps or long presses on
 * message rows back into MessagingActivity. It holds no state of its own and reads and writes the
 * activity's public fields directly, such as messages, messageText, badgeType, thread_id,
 * actionMode and xmppCore. Clicks either start other screens, two of which report back through the
 * activity's result codes, or open dialogs that end in activity.sendMessage,
 * activity.showRejectDialog or a packet sent through xmppCore. Typing and focus changes send
 * chat-state codes through xmppCore when it is not null.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixtafen.ixtafen.AttachmentImageViewActivity;
import com.ixtafen.ixtafen.BadgeInfoActivity;
import com.ixtafen.ixtafen.BaseActivity;
import com.ixtafen.ixtafen.ChatInitiationRevealedInfoActivity;
import com.ixtafen.ixtafen.MessagingActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.MessagingActivityExpandAnimation;
import com.ixtafen.ixtafen.util.IxtaFenPopup;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivityListener implements View.OnClickListener, 
								TextWatcher, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
								AdapterView.OnItemClickListener
{
	/**
	 * The owning screen; each handler below reads and changes its public fields at event time.
	 */
	public MessagingActivity activity;
	public BaseActivity baseActivity;
	public MessagingActivityListener(MessagingActivity activity_, BaseActivity baseActivity_)
	{
		activity=activity_;
		baseActivity=baseActivity_;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The sound plays before the switch, so it plays for any clicked view, even one whose id
		// matches no case.
		IxtaFenSoundHelper.playButtonSound(activity);
		switch (v.getId())
		{
			case R.id.actionbar_pic: 
			{
				// badgeType 1 and 2 both open BadgeInfoActivity, passing type 0 and 1
				// respectively; any other value closes the chat instead. The blurred snapshot of
				// the current window goes into a static field of BadgeInfoActivity before the
				// start, since it is not placed in the intent.
				if(activity.badgeType == 1)
				{
					Intent intent = new Intent(activity, BadgeInfoActivity.class);
					BadgeInfoActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());
					intent.putExtra("type", 0);
					activity.startActivity(intent);
				}
				else if(activity.badgeType == 2)
				{
					Intent intent = new Intent(activity, BadgeInfoActivity.class);
					BadgeInfoActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());
					intent.putExtra("type", 1);
					activity.startActivity(intent);
				}
				else
				{
					activity.finish();
				}
			}
			break;
			
			case R.id.message_button:
			{
				// Only the first message of a thread goes through this prompt. "Yes" hands the
				// draft to the revealed-info screen, whose result returns with INFO_RESULT.
				// "No" sends straight away.
				if(activity.messages.size() <= 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setTitle("IxtaFen")
							.setMessage("Let's share some generic info about yourself (college, workplace, hobby…) so "+activity.name+" will take you more seriously")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Intent info = new Intent(activity, ChatInitiationRevealedInfoActivity.class);
						            // The draft text goes in the "message" extra; sendMessage is
						            // not called on this path.
						            info.putExtra("message", activity.messageText.getText().toString());
						            activity.startActivityForResult(info, MessagingActivity.INFO_RESULT);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									activity.sendMessage();
								}
							});
					builder.create().show();
				}
				else
				{
					activity.sendMessage();
				}
			}
			break;
			
			
			case R.id.message_pic: 
			{
				// Popup indexes follow the label order passed to show below: 0 attaches a photo, 1
				// gives a nickname, 2 rejects or reports.
				IxtaFenPopup popup = new IxtaFenPopup(activity, new IxtaFenPopup.IxtaFenPopupListener()
				{
					
					@Override
					public void didClickOnPopupButton(int index) 
					{
						if(index == 0)
						{
							// Opens the system picker over images in external storage.
							Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				            // The picked image comes back through onActivityResult with
				            // IMAGE_PICKER_RESULT.
				            activity.startActivityForResult(pick, MessagingActivity.IMAGE_PICKER_RESULT);
						}
						else if(index == 1)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);

							alert.setTitle("Add nick name");

							// Set an EditText view to get user input 
							final EditText input = new EditText(activity);
							alert.setView(input);
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
							{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								try
								{
									// The typed nickname updates the action bar, the stored thread
									// title, the peer and the title view, in that order.
									String value = input.getText().toString();
									activity.getSupportActionBar().setTitle(value);
									
									DatabaseAdapter.updateThreadTitle(value, activity.thread_id);
									
									JSONObject obj = new JSONObject();
									// The nickname travels as a JSON object under the "tilalnick"
									// key, sent with message type "5" and an empty attachment.
									obj.put("tilalnick", value);
									
									// The message order is one past the order of the last loaded
									// message, or 0 for an empty thread; for example a last
									// message_order of "41" yields "42".
									activity.xmppCore.sendMessage(obj.toString(), activity.chatWith, activity.thread_id, "5", activity.info, "", "0", activity.isOwn, ((activity.messages.size() > 0)?Long.parseLong(activity.messages.get(activity.messages.size()-1).get("message_order"))+1:0)+"");
									activity.title.setText(value);
								}
								catch(JSONException jex)
								{
									jex.printStackTrace();
								}
							}
							});

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
							    // Canceled.
							  }
							});

							alert.show();
						}
						else if(index == 2)
						{
							// A badged peer cannot be rejected while the thread is young: badge
							// type 1 blocks it below 20 stored messages and type 2 below 60,
							// showing only a notice. For example type 2 with 45 messages shows the
							// notice, while with 60 it asks for confirmation before the reject
							// dialog. Peers without a badge go straight to the reject dialog.
							if(activity.badgeType > 0)
							{
								// Counted from the database, not from the loaded messages list.
								int totalMessages = DatabaseAdapter.getTotalMessagesInThread(activity.thread_id);
								
								if(activity.badgeType == 1 && totalMessages < 20)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(activity)
											.setTitle(R.string.app_name)
											.setMessage("This person has purchased a Badge of Honesty. This means they are very serious and honest about what they say. Thus you won't be able to reject or delete this conversation for the next 20 received messages.")
											.setPositiveButton("Ok", null);
									builder.create().show();
								}
								else if(activity.badgeType == 2 && totalMessages < 60)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(activity)
											.setTitle(R.string.app_name)
											.setMessage("This person has purchased a Badge of Honesty. This means they are very serious and honest about what they say. Thus you won't be able to reject or delete this conversation for the next 50 received messages.")
											.setPositiveButton("Ok", null);
									builder.create().show();
								}
								else
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(activity)
											.setTitle(R.string.app_name)
											.setMessage("Please reconsider if you really want to reject this person. They're truly honest and want to pour their heart out to you in this conversation. Rejecting them means they won't be able to IxtaFen you again for a while.")
											.setPositiveButton("Reject", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													activity.showRejectDialog();
												}
											})
											.setNegativeButton("Cancel", null);
								
									builder.create().show();
								}
							}
							else
							{
								activity.showRejectDialog();
							}
						}
					}
				});
				// Threads with isOwn set offer only the photo option, so indexes 1 and 2 are
				// reachable only when isOwn is false.
				if(activity.isOwn)
				{
					popup.show("", IxtaFenPopup.Position.POSITION_CENTER, "Attach a photo");
				}
				else
				{
					popup.show("", IxtaFenPopup.Position.POSITION_CENTER, "Attach a photo", "Give a nickname", "Reject/Report this person");
				}
			}
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		// Reads the field before the edit is applied, so chat state "0" goes out only when typing
		// starts in an empty field, not on every keystroke.
		if(activity.messageText.getText().toString().length() <= 0 && activity.xmppCore != null)
			activity.xmppCore.sendChatState(activity.chatWith, "0", activity.thread_id);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// Losing focus sends chat state "1"; gaining focus sends nothing.
		if(!hasFocus && activity.xmppCore != null)
			activity.xmppCore.sendChatState(activity.chatWith, "1", activity.thread_id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long arg3) 
	{
		IxtaFenSoundHelper.playButtonSound(activity);
		// pos indexes activity.messages directly, so that list must match the adapter's rows one
		// to one.
		HashMap<String, String> row = activity.messages.get(pos);
		// Only rows without an attachment start the copy action mode; returning false for
		// attachment rows, or when a mode is already open, leaves the long press unconsumed.
		if(row.get("message_attachment").equalsIgnoreCase(""))
		{	
			if (activity.actionMode != null) 
			{
				return false;
	        }
			// The text to copy is stored before the action mode starts.
			activity.actionModeCopyText = row.get("message_text");
			// Start the contextual action bar with the activity's callback
	        activity.actionMode = activity.startSupportActionMode(activity.actionModeCallback);
	        view.setSelected(true);
	        return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) 
	{
		HashMap<String, String> row = activity.messages.get(position);
		
		// Attachment type "1" with a non-empty URL opens the image viewer; the date animation
		// below still runs on the same tap.
		if(row.get("message_attachment_type").equalsIgnoreCase("1") && !row.get("message_attachment").equalsIgnoreCase(""))
		{
			Intent intent = new Intent(activity, AttachmentImageViewActivity.class);
			intent.putExtra("url", row.get("message_attachment"));
			activity.startActivity(intent);
		}

		// Rows whose message_from equals user_jid, ignoring case, expand the mine date view and
		// all other rows expand the someone date view; each row layout needs the matching id, or
		// findViewById returns null.
		if(row.get("message_from").equalsIgnoreCase(AppState.getAppState().user_jid))
		{
			View mineDate = view.findViewById(R.id.message_mine_date);
			MessagingActivityExpandAnimation expandMine = new MessagingActivityExpandAnimation(mineDate, 200);
			mineDate.startAnimation(expandMine);
		}
		else
		{
			View otherDate = view.findViewById(R.id.message_someone_date);
			MessagingActivityExpandAnimation expandOther = new MessagingActivityExpandAnimation(otherDate, 200);
			otherDate.startAnimation(expandOther);
		}
	}
}
