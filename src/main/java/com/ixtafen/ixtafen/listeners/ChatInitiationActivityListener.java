/*
 * Handles the buttons of the chat initiation screen. The info and credibility buttons open popups
 * for a result, each with its own request code. The help button opens a screen with no result. The
 * start button opens a thread and hands off to MessagingActivity. Before each popup it stores a
 * blurred snapshot of the current window in the popup class's static backgroundImage field, so
 * that field must be set before startActivity.
 */
package com.ixtafen.ixtafen.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ixtafen.ixtafen.ChatInitiationActivity;
import com.ixtafen.ixtafen.ChatInitiationCredibilityBoost;
import com.ixtafen.ixtafen.ChatInitiationHelpActivity;
import com.ixtafen.ixtafen.ChatInitiationRevealedInfoActivity;
import com.ixtafen.ixtafen.MessagingActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

public class ChatInitiationActivityListener implements View.OnClickListener{
	public ChatInitiationActivity activity;
	
	public ChatInitiationActivityListener(ChatInitiationActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {

		// The sound plays for every click, including ids that reach the default branch.
		IxtaFenSoundHelper.playButtonSound(activity);

		switch (v.getId()) {
		case R.id.initiation_info:
			// pop up revealed info
			Intent revealedInfo = new Intent(activity,
					ChatInitiationRevealedInfoActivity.class);
			// Blurs the decor view now, while the initiation screen is still on top, so the popup
			// can paint it as its background.
			ChatInitiationRevealedInfoActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());

			// The current credibility label travels as "selected", presumably so the popup can
			// mark the matching choice.
			revealedInfo.putExtra("selected",
					activity.credibilityType.getText());
			// Its own request code tells this popup's result apart from the credibility popup's.
			activity.startActivityForResult(revealedInfo, ChatInitiationActivity.REVEALED_INFO_RESULT);
			break;
		case R.id.credibility_type:
			// pop up credibility info
			Intent credibility = new Intent(activity, ChatInitiationCredibilityBoost.class);

			ChatInitiationCredibilityBoost.backgroundImage = activity.blur(activity.getWindow().getDecorView());

			credibility.putExtra("selected",
					activity.credibilityType.getText());
			activity.startActivityForResult(credibility, ChatInitiationActivity.CREDIBILITY_BOOST_RESULT);
			break;
		// A value of "None" in any letter case blocks the start and only shows a toast.
		case R.id.initiation_start:
			if (activity.initiationInfo.getText().toString()
					.equalsIgnoreCase("None"))
				Toast.makeText(
						activity,
						"Please reveal some information about"
								+ " yourself (eg: network, company, school...)",
						Toast.LENGTH_LONG).show();
			else {
				String chat_with = activity.data.get("contact_jid");
				String name = activity.data
						.get("contact_first_name") + " "
						+ activity.data.get("contact_last_name");
				String pic = activity.data.get("contact_pic");
				// The credibility number is appended straight onto the text, e.g. "School" and 1
				// give "School1". ChatsFragmentListener reads the last character of thread_info in
				// this same suffix form.
				String info = activity.initiationInfo.getText()
						.toString()
						+ activity.credibilityTypeInt;

				String thread_id = DatabaseAdapter
						.generateNewThreadId(chat_with);

				// The thread id sent to MessagingActivity is thread[0] from this call, not the
				// thread_id generated just above.
				String thread[] = DatabaseAdapter.selectCurrentActiveThread(
						chat_with, thread_id, info, "0");

				// Open new activity
				Intent intent = new Intent(activity,
						MessagingActivity.class);

				intent.putExtra(MessagingActivity.KEY_CHAT_WITH, chat_with);
				intent.putExtra(MessagingActivity.KEY_THREAD, thread[0]);
				intent.putExtra(MessagingActivity.KEY_NAME, name);
				intent.putExtra(MessagingActivity.KEY_PIC, pic);
				intent.putExtra(MessagingActivity.KEY_INFO, info);

				intent.putExtra(MessagingActivity.KEY_OWNER, true);

				activity.startActivity(intent);
				// Finishing removes the initiation screen, so pressing Back in the chat does not
				// return here.
				activity.finish();
			}
			break;
		case R.id.initiation_help:
			Intent help = new Intent(activity, ChatInitiationHelpActivity.class);

			ChatInitiationHelpActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());
			activity.startActivity(help);
			break;
		default:
			break;
		}
	}

}
