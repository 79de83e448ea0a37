/*
 * Lists each entry of AppState's user_networks as a one-line row. The count and the row texts are
 * read from that array on every call, so changes to it show up on the next redraw.
 */
package com.ixtafen.ixtafen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtafen.ixtafen.ChatInitiationRevealedInfoActivity;
import com.ixtafen.ixtafen.util.AppState;

/**
 * Lists the networks the user has saved, in the order of AppState's user_networks.
 */
public class ChatInitiationRevealedInfoActivityAdapter extends BaseAdapter {

	public ChatInitiationRevealedInfoActivity activity;

	public ChatInitiationRevealedInfoActivityAdapter(ChatInitiationRevealedInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return AppState.getAppState().user_networks.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycles the row view when the list offers one, or inflates the platform's one-line
		// layout otherwise.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) v.findViewById(android.R.id.text1)).setText(AppState.getAppState().user_networks.optString(position));
		return v;
	}

}
