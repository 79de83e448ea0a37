/*
 * Lets the user pick, add or delete "revealed info" entries, which are kept as a JSON array in
 * AppState.user_networks. Adding or deleting writes the array back to the phone through
 * synchronizeSettingsToPhone. Picking or adding returns the chosen text under the "info" result
 * extra and then closes the popup. List positions are used directly as array indexes, so the list
 * must show user_networks in array order.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixtafen.ixtafen.ChatInitiationHelpActivity;
import com.ixtafen.ixtafen.ChatInitiationRevealedInfoActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

import org.json.JSONArray;

public class ChatInitiationRevealedInfoActivityListener implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	public ChatInitiationRevealedInfoActivity activity;
	
	public ChatInitiationRevealedInfoActivityListener(
			ChatInitiationRevealedInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Unlike the other actions here, this one plays no button sound. It forwards this popup's
		// own "message" extra to the help screen.
		case R.id.initiation_help:
			Intent help = new Intent(activity, ChatInitiationHelpActivity.class);

			ChatInitiationHelpActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());

			help.putExtra("message",
					activity.getIntent().getStringExtra("message"));
			activity.startActivity(help);

			break;
		case R.id.info_add:
			try {
				IxtaFenSoundHelper.playButtonSound(activity);
				// An empty field does nothing: nothing is saved, no result is set and the popup
				// stays open.
				if (activity.infoField.getText().length() > 0) {
					// add to set
					AppState.getAppState().user_networks.put(activity.infoField
							.getText().toString());

					// Persists the array before finishing, so the new entry survives even if the
					// caller ignores the result.
					AppState.getAppState().synchronizeSettingsToPhone(activity);

					Intent output = new Intent();
					output.putExtra("info", activity.infoField.getText()
							.toString());
					activity.setResult(Activity.RESULT_OK, output);
					activity.finish();
				}
			} catch (Exception e) {

			}
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// If position is outside the array, getString throws, no result is set and the popup stays
		// open.
		try {
			IxtaFenSoundHelper.playButtonSound(activity);
			Intent output = new Intent();
			output.putExtra("info", AppState.getAppState().user_networks
					.getString(position));
			activity.setResult(Activity.RESULT_OK, output);
			activity.finish();
		} catch (Exception e) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Builds a new array holding every element except the one at position, e.g.
			// ["A","B","C"] with position 1 gives ["A","C"].
			JSONArray temp = new JSONArray();

			for (int i = 0; i < AppState.getAppState().user_networks.length(); ++i) {
				if (i != position) {
					temp.put(AppState.getAppState().user_networks.get(i));
				}
			}

			AppState.getAppState().user_networks = temp;
			AppState.getAppState().synchronizeSettingsToPhone(activity);

			// The list is refreshed only after the new array is saved, so what the list shows
			// matches what was stored.
			activity.adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
		// Returning true consumes the long press, so onItemClick does not also fire and pick the
		// entry being deleted.
		return true;
	}
	
}
