/*
 * Runs phone-number sign-up. When stored settings already hold a user JID, it logs into XMPP,
 * starts GCM and finishes; otherwise it plays the intro sound and wires the country list, number
 * fields and EULA controls to one MainActivityListener. While in the foreground it listens for the
 * "SMS_SENT" broadcast, and a successful send starts keepCheckingSmsReceived, which polls the web
 * service and calls finallyLoginUser once the server reports the SMS. finallyLoginUser registers
 * the JID, stores the returned ids in AppState, restores redemptions, swaps in InviteFragment and
 * uploads the phone contacts, and activity results are forwarded to that fragment.
 */
package com.ixtafen.ixtafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.ixtafen.ixtafen.adapters.MessagingActivityAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.listeners.MainActivityListener;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.MagicTextView;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.IxtafenXMPPCore;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.ixtafen.ixtafen.util.WebServiceSocketListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper;
	 * finallyLoginUser uses it for view changes made from the web service callback.
	 */
	public Handler handle = new Handler();

	int flag = 0;

	public LinearLayout signupStep1, signupStep2, signupSelectCountry,
			signupWaitingForSMS;

	public LinearLayout messageTypingB1, messageTypingB2, messageTypingB3;

	public EditText signupCountryName, signupCountryCode, signupPhoneNumber,
			signupSendAuthNumber, signupSendAuthCode, signupCountrySearch;
	public Button signupNumberConfirm1, signupNumberConfirm2;
	public String[] countryCodeAll;
	public ListView countryCodesListView;
	public ArrayAdapter<String> adapter;
	public MainActivityListener listener;
	public FrameLayout signupControls;
	public ImageView signupLogo;
	public MagicTextView signupEulaOpen;
	public CheckBox signupEulaCheckBox;
	public ProgressBar progBar;
	
	public static final int SEND_SMS_RESULT = 1004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The same country name array backs the list adapter below, one row per entry, shown in
		// item_country_calling_code's country_name view.
		countryCodeAll = getResources().getStringArray(R.array.country_names);
		listener = new MainActivityListener(this);
		adapter = new ArrayAdapter<String>(this,
				R.layout.item_country_calling_code, R.id.country_name,
				countryCodeAll);
		
		// Load the user's settings stored on the phone
		AppState.getAppState().synchronizeSettingsFromPhone(MainActivity.this);
		
		// Tell the user when we are coming from a redirect after a login from another device
		if (getIntent().getBooleanExtra("isRedirect", false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setMessage(
							"You have logged in from another device. All conversations stored in this device have been erased for security purposes.")
					.setNegativeButton("Ok", null);
			alert.create().show();
		}
		
		// A non-empty user_jid, loaded just above by synchronizeSettingsFromPhone, means sign-up
		// already finished. finish() does not end onCreate, so the view lookups below still run
		// before the activity closes.
		if (! (AppState.getAppState().user_jid .equalsIgnoreCase(""))) {// We're logged in, so we log into XMPP and leave
			super.loginXMPP();
			initGCM();
			finish();
		}
		else { // Let's play the intro sound
			IxtaFenSoundHelper.playIntroSound(this);
		}
		
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		signupCountryName = (EditText) findViewById(R.id.signup_country_name);
		signupCountryCode = (EditText) findViewById(R.id.signup_country_code);
		signupPhoneNumber = (EditText) findViewById(R.id.signup_phone_number);
		signupSendAuthCode = (EditText) findViewById(R.id.signup_send_auth_code);
		signupSendAuthNumber = (EditText) findViewById(R.id.signup_send_auth_number);
		signupCountrySearch = (EditText) findViewById(R.id.signup_country_search);
		signupNumberConfirm1 = (Button) findViewById(R.id.signup_confirm_1);
		signupNumberConfirm2 = (Button) findViewById(R.id.signup_confirm_2);
		signupStep1 = (LinearLayout) findViewById(R.id.signup_step_1);
		signupStep2 = (LinearLayout) findViewById(R.id.signup_step_2);
		signupSelectCountry = (LinearLayout) findViewById(R.id.signup_select_country);
		signupWaitingForSMS = (LinearLayout) findViewById(R.id.signup_waiting_for_sms);

		// These LinearLayouts play the role of the typing blinking animation at
		// the side of a conversation
		messageTypingB1 = (LinearLayout) findViewById(R.id.b1);
		messageTypingB2 = (LinearLayout) findViewById(R.id.b2);
		messageTypingB3 = (LinearLayout) findViewById(R.id.b3);
		signupControls = (FrameLayout) findViewById(R.id.signup_controls);
		signupLogo = (ImageView) findViewById(R.id.signup_logo);
		signupEulaCheckBox = (CheckBox) findViewById(R.id.signup_eula_checkbox);
		signupEulaOpen = (MagicTextView) findViewById(R.id.signup_eula_button);

		countryCodesListView = (ListView) findViewById(R.id.listView);

		// One listener object handles both confirm buttons, the country field, the EULA link, list
		// item picks and, below, search text changes.
		signupNumberConfirm1.setOnClickListener(listener);
		signupNumberConfirm2.setOnClickListener(listener);
		signupCountryName.setOnClickListener(listener);
		signupEulaOpen.setOnClickListener(listener);
		countryCodesListView.setOnItemClickListener(listener);

		signupCountrySearch.addTextChangedListener(listener);

		countryCodesListView.setAdapter(adapter);
		signupEulaOpen.setText(Html.fromHtml("<u>IxtaFen's Eula</u>"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		
	    /* This is needed in order for the fragments to receive the callback of the facebookHelper UiLifecycleHelper
	     * (Yes, it's a .onActivityResult() forwarding to the InviteFragment's one)
	     */ 
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
	    // getFragments() can return null before any fragment is added, hence the guard; each
	    // attached InviteFragment gets the same request code, result and intent.
	    if (fragments != null)
	        for (Fragment fragment : fragments) 
	            if(fragment instanceof InviteFragment)
	            	fragment.onActivityResult(requestCode, resultCode, returnedIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so an SMS_SENT broadcast
		// arriving while paused is not seen; the two calls must stay paired, because
		// unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(smsResultReceiver, new IntentFilter("SMS_SENT"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(smsResultReceiver);
	}
	
	// Asks the server whether our SMS has arrived, retrying every 3 seconds
	// until the 3rd retry
	public void keepCheckingSmsReceived(final int tries) {
		
		// Starting the 3 points of a typing animation
		AnimatorSet typingAnimB1 = MessagingActivityAdapter
				.getAnimationSet(messageTypingB1);
		// The three dots start 0, 200 and 400 ms apart and run 400 ms each, so the last ends 800
		// ms after the call; each poll restarts them.
		typingAnimB1.setDuration(400).start();

		AnimatorSet typingAnimB2 = MessagingActivityAdapter
				.getAnimationSet(messageTypingB2);
		typingAnimB2.setStartDelay(200);
		typingAnimB2.setDuration(400).start();

		AnimatorSet typingAnimB3 = MessagingActivityAdapter
				.getAnimationSet(messageTypingB3);
		typingAnimB3.setStartDelay(400);
		typingAnimB3.setDuration(400).start();
		
		signupWaitingForSMS.setVisibility(View.VISIBLE);

		WebServiceSocket connection = new WebServiceSocket();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The number sent is the formatted form of country code plus local number;
		// finallyLoginUser builds it the same way, so both requests name the same phone.
		data.add(new BasicNameValuePair("phone_number",
				AppState.formatNumber(
						signupCountryCode.getText().toString(), signupCountryCode.getText()
						.toString() + signupPhoneNumber.getText().toString(),
						MainActivity.this)));
		// Endpoint 12 answers whether the SMS has arrived; a status of "1" in its JSON reply means
		// it has.
		connection.fetch(12, data);
		connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {

			@Override
			public void onConnectionDone(int endPoint, String response) {
				try {
					// An empty or malformed reply counts as "not received yet".
					JSONObject reply = IxtafenXMPPCore.isJSONValid(response) ? new JSONObject(response) : new JSONObject();
					String status = reply.optString("status");
					
					// Any other status, or a missing one, which optString returns as an empty
					// string, counts as not yet arrived.
					if (status.equalsIgnoreCase("1"))
						finallyLoginUser();
					else {
						// The SMS receiver starts the counter at 0, so checks run with tries 0, 1,
						// 2 and 3: three retries 3 seconds apart, and a fourth failing reply shows
						// this alert instead of scheduling more.
						if (tries == 3) {
							// We still haven't received it after the last
							// retry, so ask the user to come back later
							@SuppressWarnings("deprecation")
							AlertDialog.Builder alert = new AlertDialog.Builder(
									MainActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(
											"OMG! Too many new users are signing up for IxtaFen at this VERY moment. Can you come back in a few minutes and send us another free SMS?")
									.setNegativeButton("Ok", null);
							alert.create().show();
						} else {
							// We didn't receive the sms yet, let's try again
							// in 3 seconds
							Handler handle = new Handler();
							// Each retry re-enters keepCheckingSmsReceived, which restarts the
							// animation and opens a new connection.
							handle.postDelayed(new Runnable() {

								@Override
								public void run() {
									keepCheckingSmsReceived(tries + 1);
								}
							}, 3000);
						}

					}
				} catch (Exception e) {

				}
			}
		});
	}
	/**
	 * Called once the server confirms the SMS; both sign-up steps are hidden behind the progress
	 * bar while endpoint 0 handles the number.
	 */
	public void finallyLoginUser() {
		progBar.setVisibility(View.VISIBLE);
		signupStep1.setVisibility(View.GONE);
		signupStep2.setVisibility(View.GONE);
		
		final String phone_number = AppState.formatNumber(signupCountryCode
				.getText().toString(), signupCountryCode.getText()
				.toString() + signupPhoneNumber.getText().toString(),
				MainActivity.this);
		// The JID is "us" plus the formatted number without its plus sign; for example,
		// "+15551234567" becomes "us15551234567".
		final String JID = "us" + phone_number.replace("+", "");

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("username", JID));
		data.add(new BasicNameValuePair("phone_number", phone_number));
		WebServiceSocket connection = new WebServiceSocket();
		connection.fetch(0, data);
		connection
				.setWebServiceCommunicatorListener(new WebServiceSocketListener() {

					@Override
					public void onConnectionDone(int endPoint, String response) {
						try {
							JSONObject reply = new JSONObject(response);

							AppState appState = AppState.getAppState();

							Log.d("hi", "device is: "
									+ reply.getString("device"));

							appState.countryCode = signupCountryCode.getText()
									.toString();
							// The server's device, id and jid replace the stored values and are
							// written back to the phone settings, so a non-empty jid sends the
							// next launch down the logged-in branch of onCreate.
							appState.device_id = reply.getString("device");
							appState.user_id = reply.getString("id");
							appState.user_jid = reply.getString("jid");
							appState.send_blocking_packet = true;
							appState.synchronizeSettingsToPhone(MainActivity.this);
							
							//In this part,we need to parse the redemptions used by the user previously and create unblocked threads in redemptions table.
							
							JSONArray redemptions = reply.getJSONArray("redemptions");
							// Each redemption in the reply is restored locally with its user JID,
							// reason, category, open date and thread id; an empty array restores
							// nothing.
							for(int redemptions_count = 0; redemptions_count < redemptions.length(); redemptions_count++)
							{
								JSONObject json_redeem = redemptions.getJSONObject(redemptions_count);
								DatabaseAdapter.restoreRedemptions(json_redeem.getString("redemption_user_jid"), json_redeem.getString("redemption_reason"),json_redeem.getString("redemption_reason_category"),json_redeem.getString("redemption_open_date"), json_redeem.getString("redemption_thread_id"));
							}
							
							// The view hiding and fragment swap go through the activity's Handler
							// onto the main thread. InviteFragment replaces the whole content
							// view, and its skip button shows because its host is this
							// MainActivity.
							handle.post(new Runnable() {
								
								@Override
								public void run() {
									progBar.setVisibility(View.GONE);
									signupControls.setVisibility(View.GONE);
									signupLogo.setVisibility(View.GONE);								
									getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new InviteFragment()).commit();
								}
							});
							
							// Uploading PhoneBook JSON to our servers
							processPhoneContacts();
						} catch (Exception e) {
							// Any failure, including a field missing from the reply, lands here;
							// settings already saved at synchronizeSettingsToPhone stay saved.
							e.printStackTrace();
							// Step 2 comes back so the user can send the SMS and sign up again.
							progBar.setVisibility(View.GONE);
							signupStep2.setVisibility(View.VISIBLE);
							Toast.makeText(MainActivity.this, "Sign-up failed. Please try again.", Toast.LENGTH_LONG).show();
						}

					}
				});
		
	}
	
	// checks for SMS status
	public BroadcastReceiver smsResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The result code is the one attached to the SMS_SENT broadcast; codes not listed
			// below are ignored.
			int resultCode = getResultCode();
			switch (resultCode) {
			case Activity.RESULT_OK:
				Toast.makeText(MainActivity.this, "SMS sent", Toast.LENGTH_SHORT)
						.show();
				// Only a successful send starts polling, with the retry counter at 0.
				keepCheckingSmsReceived(0);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(MainActivity.this, "Generic failure",
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(MainActivity.this, "No service",
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(MainActivity.this, "Null PDU",
						Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(MainActivity.this, "Radio off",
						Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};
}
