/*
 * Runs a two-step phone sign-up. The user picks a country from a filterable list, submits a phone
 * number to web service endpoint 12, then sends the returned token by SMS to the returned number.
 * The step-1 panel and the country panel swap with slide animations, and each animation listener
 * hides the panel that slid away. The EULA box must be checked before a number can be submitted.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixtafen.ixtafen.MainActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.WebServiceSocket;
import com.ixtafen.ixtafen.util.WebServiceSocketListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivityListener implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	public MainActivity activity;

	public MainActivityListener(MainActivity activity) {

		this.activity = activity;

	}

	@Override
	public void onClick(View v) {

		IxtaFenSoundHelper.playButtonSound(activity);

		switch (v.getId()) {

			case R.id.signup_country_name:

				// The country panel becomes visible before its slide-in starts, and step 1 is
				// hidden only when that slide-in ends, so both panels show during the animation.
				activity.signupSelectCountry.setVisibility(View.VISIBLE);

				Animation step1SlideOut = AnimationUtils.loadAnimation(activity, R.anim.signup_step_1_slideout);
				activity.signupStep1.startAnimation(step1SlideOut);

				Animation countrySlideIn = AnimationUtils.loadAnimation(activity, R.anim.signup_country_select_slidein);
				activity.signupSelectCountry.startAnimation(countrySlideIn);

				/* after animation is done */
				countrySlideIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						activity.signupStep1.setVisibility(View.GONE);

					}

				});

				break;

			case R.id.signup_confirm_1:

				// Nothing is sent while the EULA box is unchecked; the handler also hides the
				// keyboard and returns at once.
				if (!activity.signupEulaCheckBox.isChecked()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("Please agree with our End User License Agreement before continuing.").setNegativeButton("Ok",
							null);
					dialog.create().show();
					activity.hideKeyboard();
					return;
				}

				// An empty number does nothing and shows no message.
				if (activity.signupPhoneNumber.getText().toString().length() > 0) {

					activity.progBar.setVisibility(View.VISIBLE);

					// One leading zero is removed before the number is joined to the country code,
					// so 0712345 becomes 712345.
					if (activity.signupPhoneNumber.getText().toString().charAt(0) == '0') {

						activity.signupPhoneNumber.setText(activity.signupPhoneNumber.getText().toString().substring(1));

					}

					// The field is enabled again only in the catch block below.
					activity.signupPhoneNumber.setEnabled(false);

					WebServiceSocket connection = new WebServiceSocket();

					List<NameValuePair> data = new ArrayList<NameValuePair>();

					// formatNumber gets the country code both alone and joined to the number, e.g.
					// +44 and +44712345.
					data.add(new BasicNameValuePair("phone_number", AppState.formatNumber(activity.signupCountryCode.getText().toString(), activity.signupCountryCode.getText().toString()
							+ activity.signupPhoneNumber.getText().toString(), activity)));

					connection.fetch(12, data);

					connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {

						@Override
						public void onConnectionDone(int endPoint, String response) {

							try {

								activity.progBar.setVisibility(View.GONE);

								JSONObject json = new JSONObject(response);

								// Any status other than "1" moves to step 2 with the token and
								// auth number. Status "1" leaves the form as it is, with the
								// progress bar hidden and the field still disabled.
								if (!json.getString("status").equalsIgnoreCase("1")) {

									activity.signupSendAuthCode.setText(json.getString("token"));
									activity.signupSendAuthNumber.setText(json.getString("auth_number"));

									activity.signupControls.setVisibility(View.GONE);
									activity.signupLogo.setVisibility(View.GONE);

									activity.signupStep2.setVisibility(View.VISIBLE);

								}

							} catch (Exception ex) {

								// A parse failure, or a missing token or auth_number, enables the
								// field again so the user can retry.
								activity.signupPhoneNumber.setEnabled(true);
								Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();

							}

						}
					});

				}

				break;

			case R.id.signup_eula_button:

				String url = "http://invite-app.example/eula.html";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);

				break;

			case R.id.signup_confirm_2:

				// An empty auth number shows the not-available toast instead of sending an SMS.
				if (activity.signupSendAuthNumber.getText().length() > 0) {

					String SENT = "SMS_SENT";

					// The sent intent broadcasts the SMS_SENT action when the system reports the
					// send; no delivery intent is passed.
					PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent(SENT), 0);

					SmsManager sms = SmsManager.getDefault();
					// The step-2 token is the message body, and it goes to the auth number that
					// the web service returned.
					sms.sendTextMessage(activity.signupSendAuthNumber.getText().toString(), null, activity.signupSendAuthCode.getText().toString(), sentPI, null);

				} else {

					Toast.makeText(activity, "Sorry, IxtaFen is not yet available in your country", Toast.LENGTH_LONG).show();

				}

				break;

		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Each text change filters the country adapter; Android's Filter.filter does the filtering
		// asynchronously.
		activity.adapter.getFilter().filter(s);

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// pos is a position in the filtered list, so the country name is looked up again in
		// countryCodeAll to find its index in the full list.
		String country = activity.adapter.getItem(pos);

		int index = Arrays.asList(activity.countryCodeAll).indexOf(country);

		Animation step1SlideIn = AnimationUtils.loadAnimation(activity, R.anim.signup_step_1_slidein);
		activity.signupStep1.startAnimation(step1SlideIn);

		Animation countrySlideOut = AnimationUtils.loadAnimation(activity, R.anim.signup_country_select_slideout);
		activity.signupSelectCountry.startAnimation(countrySlideOut);

		// The index found in countryCodeAll is used on the country_codes array, so both must list
		// countries in the same order; a code of 44 at that index gives +44.
		activity.signupCountryCode.setText("+" + activity.getResources().getStringArray(R.array.country_codes)[index]);
		activity.signupCountryName.setText(country);

		/* after animation is done */
		step1SlideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Step 1 appears when its slide-in begins, and the country panel is hidden when
				// that slide-in ends.
				activity.signupStep1.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				activity.signupSelectCountry.setVisibility(View.GONE);

			}

		});

	}

}
