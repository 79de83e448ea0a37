/*
 * Shows the screen that offers to email a chat's messages to a contact, using the conversation
 * details passed in as extras under the MessagingActivity keys. onCreate turns missing extras into
 * empty strings, pre-fills the address from the locally stored contact, and picks the label text
 * from the app's friend count and the contact's on-app flag. A contact picker result arriving
 * under CONTACT_PICKER_RESULT replaces the address with that contact's first email.
 */
package com.ixtafen.ixtafen;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.listeners.InviteMethodsActivityListener;
import com.ixtafen.ixtafen.util.MagicTextView;
import com.ixtafen.ixtafen.util.RobotoFontEditText;

import java.util.HashMap;

public class InviteMethodsActivity extends BaseActivity {
	
	public MagicTextView inviteLabel1,inviteLabel2,inviteLabel3;
	public ImageButton emailPhonebook,emailSend;
	public ImageView backgroundImageView;
	public RobotoFontEditText emailField;
	public InviteMethodsActivityListener listener;
	public RelativeLayout inviteContainer2;
	public LinearLayout emailContainer;
	
	// Image shown in the background of this activity
	public static Bitmap backgroundImage = null;
	
	// Data passed in the intent's extras
	public String chatWith = "";
	public String thread_id = "";
	public String name = "";
	public String info = "";
	public String emailMessage = "";
	
	/**
	 * Request code that onActivityResult matches to read a picked contact's email.
	 */
	public static final int CONTACT_PICKER_RESULT = 1002; 
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
		setContentView(R.layout.activity_invite_methods);
		
		// Each key the caller leaves out comes back null here, so the checks below turn it into an
		// empty string.
		chatWith = getIntent().getExtras().getString(
				MessagingActivity.KEY_CHAT_WITH);
		thread_id = getIntent().getExtras().getString(
				MessagingActivity.KEY_THREAD);
		name = getIntent().getExtras().getString(MessagingActivity.KEY_NAME);
		info = getIntent().getExtras().getString(MessagingActivity.KEY_INFO);
		emailMessage = getIntent().getExtras().getString(
				MessagingActivity.KEY_CHAT_MSG);
		
		if(chatWith == null)
			chatWith = "";
		if(thread_id == null)
			thread_id = "";
		if(name == null)
			name = "";
		if(info == null)
			info = "";
		if(emailMessage == null)
			emailMessage = "";
		
		listener = new InviteMethodsActivityListener(this);
		backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
		// Shows whatever bitmap was put in the static field before launch; a null there leaves the
		// view empty.
		backgroundImageView.setImageBitmap(backgroundImage);
		
		emailContainer = (LinearLayout) findViewById(R.id.email_container);
		inviteContainer2 = (RelativeLayout) findViewById(R.id.invite_box_2);
		
		inviteLabel1 = (MagicTextView) findViewById(R.id.invite_label_1);
		inviteLabel2 = (MagicTextView) findViewById(R.id.invite_label_2);
		inviteLabel3 = (MagicTextView) findViewById(R.id.invite_label_3);
		emailPhonebook = (ImageButton) findViewById(R.id.email_address_book);
		emailSend = (ImageButton) findViewById(R.id.email_send);
		emailField = (RobotoFontEditText) findViewById(R.id.email_address_field);
		emailPhonebook.setOnClickListener(listener);
		emailSend.setOnClickListener(listener);

		// Looked up by the chatWith id; its contact_email, contact_first_name and contact_on_app
		// entries drive the prefilled address and the labels below.
		HashMap<String,String> contactDetails = DatabaseAdapter.fetchContactDetails(chatWith);
		emailField.setText(contactDetails.get("contact_email"));
		
		// Changing the text depending on whether fewer than 5 friends are on the app
		// and whether this contact is on the app
		if(DatabaseAdapter.getNumberOfFriendsOnApp() < 5) {
			// Fewer than 5 friends on the app takes this branch whatever the contact's own flag;
			// for example, 4 friends with contact_on_app "1" still replaces all three labels and
			// keeps the second box visible.
			inviteLabel1.setText("Recipients can only view and\nrespond to your messages if they\nhave downloaded IxtaFen. ");
			inviteLabel2.setText("Since less than 5 of your friends\nhave the app, to protect their\nidentity we won’t tell you if\n"+contactDetails.get("contact_first_name")+" is one of them for now. ");
			inviteLabel3.setText("Not to worry! Let’s anonymously\nemail them your messages to\nmake sure they get them.");
		}
		else if(contactDetails.get("contact_on_app").equalsIgnoreCase("0")){
			// Reached with 5 or more friends and contact_on_app "0": only labels 1 and 3 change
			// and the second box is hidden; any other flag keeps the layout's own text.
			inviteLabel1.setText(contactDetails.get("contact_first_name")+" hasn’t downloaded the app\n" +
					"yet and won’t be able to view and\nrespond to this conversation. ");
			inviteLabel3.setText("Not to worry! Let’s anonymously\nemail them your messages for now\nand invite them to download the app.");
			inviteContainer2.setVisibility(View.GONE);
		}
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	    // Only the picker's request code is handled; results for any other code are ignored.
	    switch(requestCode) { 
	    case CONTACT_PICKER_RESULT:
	    	try {
	    		// The picked contact's Uri ends in its id, so a path ending "/42" gives "42" for
	    		// the CONTACT_ID filter below; if no intent comes back, the exception is caught
	    		// below and the field stays as it was.
	    		final Uri result = imageReturnedIntent.getData();

	    		// The returned contact's "E-mail"
				String id = result.getLastPathSegment();  // get the contact id from contact uri
					
				// Selecting only the emails from this user's contact, from the SQL Contacts
	    		Cursor cursor = getContentResolver().query(
						Email.CONTENT_URI, null, Email.CONTACT_ID + "=?",
						new String[] { id }, null);

				// Only the first Email row is used when the contact has several; with none, the
				// field is cleared.
				if (cursor.moveToFirst()) {
					String email = cursor.getString(cursor
							.getColumnIndex(Email.DATA));

					emailField.setText(email); // We got the 1st email, now
												// show it on screen
				} else
					emailField.setText(""); // this user has no email
				cursor.close();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	  }
}
