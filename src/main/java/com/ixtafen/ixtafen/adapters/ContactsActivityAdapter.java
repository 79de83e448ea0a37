/*
 * Binds contacts from the activity's contacts list into list rows, reusing row views through a
 * ViewHolder kept in the view tag. Each row shows a round photo loaded with Picasso, a two-line
 * name with initials, and either a lock overlay or a rejection count. The name turns green when
 * the contact is on the app and the activity reports at least five such friends. All values arrive
 * as strings in each row map and are parsed here.
 */
package com.ixtafen.ixtafen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.ixtafen.ContactsActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.PicassoRoundImageView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ContactsActivityAdapter extends BaseAdapter {

	public ContactsActivity activity;

	public ContactsActivityAdapter(ContactsActivity activity) {
		this.activity = activity;
	}
	

	@Override
	public int getCount() {
		return activity.contacts.size();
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
		View v = convertView;
		ViewHolder holder;

		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_contacts, null);
			holder = new ViewHolder();
			holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			holder.contactName = (TextView) v.findViewById(R.id.contact_name);
			holder.contactLetters = (TextView) v.findViewById(R.id.contact_letters);
			holder.contactRejections = (TextView) v.findViewById(R.id.contact_rejections);
						
			holder.contactsBlocking = (FrameLayout) v.findViewById(R.id.contact_blocking);
			
			v.setTag(holder);
		}

		// Setting all values in listview
		HashMap<String, String> map = activity.contacts.get(position);

		Picasso.with(activity).load(map.get("contact_pic")).transform(new PicassoRoundImageView()).into(holder.contactImage);
		
		// Both overlays are hidden first so that a recycled row does not keep them; the checks
		// below turn on at most one of them.
		holder.contactRejections.setVisibility(View.GONE);
		holder.contactsBlocking.setVisibility(View.GONE);

		
		String firstName = map.get("contact_first_name");
		String lastName = map.get("contact_last_name");
		
		// contact_first_name must be non-empty, because substring(0, 1) needs one character, and
		// no exception is caught in this method.
		String letters = firstName.substring(0, 1);
		if (lastName.length() > 0)
			letters += map.get("contact_last_name").substring(0, 1);		
		else {
			// With no last name, the first name is split on runs of spaces: "Ana Maria" gives
			// "Ana", "Maria" and the initials "AM". A single word leaves lastName empty and gives
			// one initial.
			String splitName[] = map.get("contact_first_name").split(" +");
			firstName = splitName[0];
					
			if (splitName.length > 1) {
				lastName = splitName[1];				
				letters += lastName.substring(0, 1);
			}
		}
		
		holder.contactName.setText(firstName + "\n" + lastName); 								
		holder.contactLetters.setText(letters);
				
		
		// is_allowed takes priority: when it is positive the rejection count is not shown, even if
		// blocked is also positive.
		if (Integer.parseInt(map.get("is_allowed")) > 0) {
			holder.contactsBlocking.setVisibility(View.VISIBLE); //show lock blocking.
		} else if (Integer.parseInt(map.get("blocked")) > 0) {
			holder.contactRejections.setVisibility(View.VISIBLE); //show rejection count.
			holder.contactRejections.setText(map.get("blocked"));
		}
		
		
		//check if should set it green.
		if (map.get("contact_on_app").equalsIgnoreCase("1") && activity.numOfFriendsOnApp >= 5) {
			holder.contactName.setTextColor(0xFF00FA92);
		} else {
			holder.contactName.setTextColor(0xFFFFFFFF);	
		}
		
		return v;
	}

	static class ViewHolder {
		ImageView contactImage;
		TextView contactName;
		TextView contactLetters;
		TextView contactRejections;
		
		FrameLayout contactsBlocking;
	}

}
