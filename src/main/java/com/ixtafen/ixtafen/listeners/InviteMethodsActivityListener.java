/*
 * Handles two buttons on the invite-methods screen. One opens the system contact picker and
 * expects a result. The other posts the invite details and the typed email address to web service
 * endpoint 9. Sends are limited to one per hour per thread, based on the last send time stored
 * through DatabaseAdapter. A successful reply records a new send time and closes the screen.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.ixtafen.ixtafen.InviteMethodsActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.ixtafen.ixtafen.util.WebServiceSocketListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InviteMethodsActivityListener implements View.OnClickListener {

	public InviteMethodsActivity activity;

	public InviteMethodsActivityListener(InviteMethodsActivity activity) {

		this.activity = activity;

	}

	@Override
	public void onClick(View v) {

		IxtaFenSoundHelper.playButtonSound(activity);

		switch (v.getId()) {

			case R.id.email_address_book:

				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// onActivityResult must check for CONTACT_PICKER_RESULT to read the picked contact.
				activity.startActivityForResult(contactPickerIntent, InviteMethodsActivity.CONTACT_PICKER_RESULT);

				break;

			case R.id.email_send:

				WebServiceSocket connection = new WebServiceSocket();
				// Form fields are info, name, email, messages and with, all taken from the
				// activity; chatWith is turned into text by concatenating it with an empty string.
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("info", activity.info));
				data.add(new BasicNameValuePair("name", activity.name));
				data.add(new BasicNameValuePair("email", activity.emailField.getText().toString()));
				data.add(new BasicNameValuePair("messages", activity.emailMessage));
				data.add(new BasicNameValuePair("with", activity.chatWith + ""));

				// The last send time for this thread, in milliseconds, is compared with the clock
				// below.
				long time = DatabaseAdapter.emailLastSentAt(activity.thread_id);

				// A send is allowed only when the last one was more than an hour (3,600,000 ms)
				// ago.
				if (time < (System.currentTimeMillis() - 3600000)) {

					connection.fetch(9, data);

				} else {

					// diff is the number of seconds left before an hour has passed: a send 20
					// minutes ago leaves 2,400,000 ms, which is 2400 s and shows as 40:00.
					long diff = ((time - (System.currentTimeMillis() - 3600000)) / 1000);
					String result = String.format("%02d:%02d", diff / 60, diff % 60);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("Please wait for " + result + " minutes before sending again.").setNegativeButton("Ok",
							null);
					builder.create().show();
				}

				connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {

					@Override
					public void onConnectionDone(int endPoint, String response) {

						try {

							JSONObject json = new JSONObject(response);

							// Only a response containing email_sent counts as sent. Recording it
							// here starts the next hour's wait; an unreadable answer is reported
							// as not sent.
							if (json.has("email_sent")) {

								DatabaseAdapter.updateEmailSentData(activity.thread_id);
								Toast.makeText(activity, "Your messages have been sent as an anonymous email.", Toast.LENGTH_LONG).show();
								
								// The screen closes only on success, so after a failed send the
								// typed address stays in place.
								activity.finish();

							} else {

								Toast.makeText(activity, "Unable to send email to this address.", Toast.LENGTH_LONG).show();

							}

						} catch (Exception ex) {

							ex.printStackTrace();
							Toast.makeText(activity, "Unable to send the email. Please try again.", Toast.LENGTH_LONG).show();

						}

					}

				});

				break;

		}

	}

}
