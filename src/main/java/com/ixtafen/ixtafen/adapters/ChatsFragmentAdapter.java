/*
 * Binds chat threads from the fragment's chats list into list rows, reusing row views through a
 * ViewHolder stored as the view tag. Each row map supplies strings that are parsed here:
 * thread_info ends in a badge digit, contact_score picks a level image and circle name, unreads
 * picks highlighted or dimmed styling, and thread_status decides whether the row is live or
 * locked. The fragment's selectedTab switches between a contact view (name, photo, rejection
 * count) and a received-thread view driven by score. Any parse or lookup failure is printed, and
 * the row view is returned as far as it was filled.
 */
package com.ixtafen.ixtafen.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtafen.ixtafen.ChatsFragment;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.MagicTextView;
import com.ixtafen.ixtafen.util.PicassoRoundImageView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ChatsFragmentAdapter extends BaseAdapter {

	public ChatsFragment fragment;

	public ChatsFragmentAdapter(ChatsFragment fragment) {
		this.fragment = fragment;
	}	

	@Override
	public int getCount() {
		// The row count comes straight from fragment.chats, so a change to that list appears after
		// notifyDataSetChanged.
		return this.fragment.chats.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are built from the position alone; getItem and getItemId carry no data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		View v = convertView;
		ViewHolder holder;

		try {
			// A recycled view that has a holder tag is reused as it is. Otherwise a new row is
			// inflated and its child views are cached in a new holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				LayoutInflater vi = (LayoutInflater) fragment.getActivity()
						.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_chats, null);
				holder = new ViewHolder();

				holder.chatPic = (ImageView) v.findViewById(R.id.chat_pic);
				holder.chatLock = (ImageView) v.findViewById(R.id.chat_lock);
				holder.chatTitle = (MagicTextView) v.findViewById(R.id.chat_title);
				holder.chatDate = (TextView) v.findViewById(R.id.chat_date);
				holder.chatStats = (TextView) v.findViewById(R.id.chat_stats);
				holder.chatMsg = (TextView) v.findViewById(R.id.chat_last_msg);			
				holder.chatsBackground = (LinearLayout) v.findViewById(R.id.chats_background);
				v.setTag(holder);
				
			}

			// Setting all values in listview
			HashMap<String, String> map = fragment.chats.get(position);

			// get information to show; the last character is the badge type
			String rawInfo = map.get("thread_info");
			// With thread_info "Secret2" the badge type is 2 and info is "Secret"; a one-character
			// value such as "0" leaves info empty. An empty value throws here, and the row is
			// returned unfilled.
			int badgeType = Integer.parseInt(rawInfo.substring(rawInfo.length()-1));

			String info = "";
			if (rawInfo.length() > 1)
				info = rawInfo.substring(0, rawInfo.length() - 1);
			
			holder.chatMsg.setText(map.get("message_text"));

			holder.chatDate.setText((AppState.formatDate(Long.parseLong(map.get("message_on")),fragment.getActivity())));
			
			if (fragment.selectedTab == 1)
				holder.chatTitle.setText(map.get("contact_name"));
			
			// A recycled row may still have a hidden picture or an old image from a locked or
			// scored row, so both are reset before binding.
			holder.chatPic.setVisibility(View.VISIBLE);
			holder.chatPic.setImageDrawable(null);
			if (fragment.selectedTab == 1) {				
				Picasso.with(fragment.getActivity()).load(map.get("contact_pic")).transform(new PicassoRoundImageView()).error(R.drawable.default_profile_pic).into(holder.chatPic);
				holder.chatStats.setText("Rejection: " + map.get("blocks"));
				holder.chatLock.setVisibility(View.GONE);
			} else {
				holder.chatStats.setText(info);
				String circleType = "";
				
				holder.chatLock.setVisibility(View.GONE);

				// The score checks are not exclusive, and each later match overwrites the image
				// and circle name. A score of 7 passes the first three and ends on level 3 with
				// "Close friends"; 9 reaches level 4. A negative score sets no image and leaves
				// circleType empty.
				if (Integer.parseInt(map.get("contact_score")) >= 0) {
					if (Integer.parseInt(map.get("unreads")) > 0)
						holder.chatPic.setImageResource(R.drawable.received_level1);
					else 
						holder.chatPic.setImageResource(R.drawable.received_level1_d);
					circleType = "Acquaintances";
				}
				
				if (Integer.parseInt(map.get("contact_score")) >= 3) {
					if (Integer.parseInt(map.get("unreads")) > 0)
						holder.chatPic.setImageResource(R.drawable.received_level2);
					else 
						holder.chatPic.setImageResource(R.drawable.received_level2_d);
					circleType = "Extended friends";
				}
				
				if (Integer.parseInt(map.get("contact_score")) >= 6) {
					if (Integer.parseInt(map.get("unreads")) > 0)
						holder.chatPic.setImageResource(R.drawable.received_level3);
					else 
						holder.chatPic.setImageResource(R.drawable.received_level3_d);
					circleType = "Close friends";
				}
				
				if (Integer.parseInt(map.get("contact_score")) > 8) {
					if (Integer.parseInt(map.get("unreads")) > 0)
						holder.chatPic.setImageResource(R.drawable.received_level4);
					else 
						holder.chatPic.setImageResource(R.drawable.received_level4_d);
					circleType = "Most influential friends";
				}
				
				// A badge replaces whatever level image the score picked.
				if (badgeType == 1)
					holder.chatPic.setImageResource(R.drawable.badge_honesty);
				else if (badgeType == 2)
					holder.chatPic.setImageResource(R.drawable.badge_supereme);
				
				// With thread_title "Hi" and a score of 4 the title reads "Hi. Extended friends";
				// an empty thread_title clears the title.
				if (!map.get("thread_title").equalsIgnoreCase("")) {
					holder.chatTitle.setText(map.get("thread_title") +". " + circleType);
				} else
					holder.chatTitle.setText("");
			}

			// Status 1 is a live thread. Unread live threads get a white title, a semibold message
			// font and a tinted background.
			if (Integer.parseInt(map.get("thread_status")) == 1) {				
				if (Integer.parseInt(map.get("unreads")) > 0) { //set bold
					holder.chatTitle.setTextColor(0xFFFFFFFF);
					holder.chatMsg.setTypeface(android.graphics.Typeface.createFromAsset(fragment.getActivity().getAssets(),"ProximaNovaCond-Semibold.ttf"));
					
					if (fragment.selectedTab == 1) {
						holder.chatsBackground.setBackgroundColor(0xA6FF2F92);
					} else { 
						// These thresholds cascade like the level images above, so the last
						// matching score band sets the colour.
						if (Integer.parseInt(map.get("contact_score")) >= 0) 
							holder.chatsBackground.setBackgroundColor(0xA6D783FF);
						if (Integer.parseInt(map.get("contact_score")) >= 3) 
							holder.chatsBackground.setBackgroundColor(0xA676D6FF);
						if (Integer.parseInt(map.get("contact_score")) >= 6) 
							holder.chatsBackground.setBackgroundColor(0xA600FA92);
						
						if (Integer.parseInt(map.get("contact_score")) > 8) 
							holder.chatsBackground.setBackgroundColor(0xA6FF2F92);
					}
										
				} else {
					holder.chatMsg.setTypeface(android.graphics.Typeface.createFromAsset(fragment.getActivity().getAssets(),"ProximaNovaCond-Light.ttf"));
					holder.chatTitle.setTextColor(0xFFF5D328);
					holder.chatsBackground.setBackgroundColor(0x80000000);
				}
			}
			else {
				holder.chatTitle.setTextColor(0xFFF5D328);
				holder.chatsBackground.setBackgroundColor(0xA6000000);
				
				// Status 3 uses thread_reason as an index into AppState.BLOCK_TYPES. Any other
				// status except 1 only gets the dark background and the lock.
				if (Integer.parseInt(map.get("thread_status")) == 2)
					holder.chatStats.setText("Chat deleted");
				else if (Integer.parseInt(map.get("thread_status")) == 3)
					holder.chatStats.setText(AppState.BLOCK_TYPES[Integer.parseInt(map.get("thread_reason"))]);
				
				// The picture is hidden and the lock is shown; both are reset near the top when
				// the row is recycled.
				holder.chatPic.setVisibility(View.INVISIBLE);
				holder.chatLock.setVisibility(View.VISIBLE);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return v;
		}

		return v;
	}

	public static class ViewHolder {

		ImageView chatPic;
		ImageView chatLock;
		MagicTextView chatTitle;
		TextView chatDate;
		TextView chatStats;
		TextView chatMsg;
		LinearLayout chatsBackground;
	}

}
