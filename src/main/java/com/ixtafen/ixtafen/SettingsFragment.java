/*
 * Shows the user's number and remaining invite SMS credits, with buttons for buying credits, help,
 * the contact page, social pages and rating. Buying creates a fresh InAppPurchasingHelper with
 * this fragment as listener. Activity results are forwarded to that helper, which calls back
 * onPurchaseCompleted. That callback adds credits, reports the new total through WebServiceSocket,
 * refreshes the label and calls AppState.synchronizeSettingsToPhone. The other buttons only start
 * activities and keep no state.
 */
package com.ixtafen.ixtafen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sbstrm.appirater.Appirater;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.WebServiceSocket;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends Fragment implements InAppPurchasingHelper.inAppPurchaseListener{	
	
	public Button settingsContactButton;
	public Button settingsHelpButton;
	public Button settingsSmsButton;
	public TextView settingsProfileName;
	public TextView settingsSmsCredits;
	
	public ImageButton settingsShareFacebook;	
	public ImageButton settingsShareTwitter;
	public ImageButton settingsRate;
	
	public InAppPurchasingHelper inAppHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);			
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		
		// The listener is set up front so that a purchase completed through this helper reports
		// back here; the helper is replaced whenever the SMS button is pressed.
		inAppHelper = new InAppPurchasingHelper(getActivity(), getActivity());		
		inAppHelper.listener = this;
		
		settingsProfileName = (TextView) view.findViewById(R.id.settings_profile_name);
		settingsSmsCredits = (TextView) view.findViewById(R.id.settings_sms_credits);
		settingsSmsButton = (Button) view.findViewById(R.id.settings_sms_button);		
		settingsContactButton = (Button) view.findViewById(R.id.settings_contact_button);
		settingsHelpButton = (Button) view.findViewById(R.id.settings_help_button);
		settingsRate = (ImageButton) view.findViewById(R.id.settings_rate_button);
		settingsShareFacebook = (ImageButton) view.findViewById(R.id.settings_follow_facebook);
		settingsShareTwitter = (ImageButton) view.findViewById(R.id.settings_follow_twitter);
								
	
		// The label shows one less than sms_credits: with sms_credits at 11 it reads "Anonymous
		// invite sms: 10". onPurchaseCompleted uses the same formula.
		settingsSmsCredits.setText("Anonymous invite sms: " + (AppState.getAppState().sms_credits-1));
		// replace removes every occurrence of "us" from user_jid, not only a trailing one, before
		// the plus sign is added.
		settingsProfileName .setText("+" + AppState.getAppState().user_jid.replace("us", ""));		
		
		settingsSmsButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				IxtaFenSoundHelper.playButtonSound(getActivity());		
				// The previous helper is unbound before the new one is built, and the listener is
				// set before purchaseItem so the callback reaches this fragment. The empty payload
				// is what makes onPurchaseCompleted treat this purchase as a credit buy.
				inAppHelper.unbindService();
				inAppHelper = new InAppPurchasingHelper(getActivity(), getActivity());
				inAppHelper.listener = SettingsFragment.this;
				inAppHelper.purchaseItem(InAppPurchasingHelper.INAPP_SMS_CREDITS_099, "");
			}
		});
		
		settingsContactButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				IxtaFenSoundHelper.playButtonSound(getActivity());			 
				 Uri url = Uri.parse( "http://invite-app.example/help.html" );
		    	  Intent contactIntent = new Intent( Intent.ACTION_VIEW, url);	
		    	  startActivity(contactIntent);
			}
		});
		
		settingsHelpButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				IxtaFenSoundHelper.playButtonSound(getActivity());

				Intent help = new Intent(getActivity(), HelpActivity.class);
				startActivity(help);
			}
		});
		
		
		
		settingsShareFacebook.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				IxtaFenSoundHelper.playButtonSound(getActivity());
								
				String urlFb = "fb://page/" + "123456789012345";
		        Intent intentFb = new Intent(Intent.ACTION_VIEW);
		        intentFb.setData(Uri.parse(urlFb));

				final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intentFb, PackageManager.MATCH_DEFAULT_ONLY);
		        // no Facebook app, revert to browser
		        if (activities.size() == 0) {
		            intentFb.setData(Uri.parse("https://www.facebook.com/" + "exampleapppage"));
		        }

		        startActivity(intentFb);			
			}
		});

		settingsShareTwitter .setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				IxtaFenSoundHelper.playButtonSound(getActivity());

				try {
					// get the Twitter app if possible
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleAppPage")));
				} catch (Exception e) {
					// no Twitter app, revert to browser
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleAppPage")));
				}
			}
		});
		
		settingsRate.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {				
				Appirater.rateApp(getActivity());
			}
		});
		
		

		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);    

		// The helper needs this result to finish the purchase and call onPurchaseCompleted.
		inAppHelper.onActivityResult(requestCode, resultCode, data);    
		
	}

	@Override
	public void onPurchaseCompleted(String type, String payload) {
		// Only purchases with an empty payload are handled here. Purchases that carry a payload,
		// such as contact unlocks, are ignored by this fragment.
		if (!payload.equalsIgnoreCase(""))
			return; 		
		
		// A credit purchase adds 10: from 5 credits the total becomes 15, the server is sent "15"
		// together with user_jid, and the label reads 14.
		if (type.equalsIgnoreCase(InAppPurchasingHelper.INAPP_SMS_CREDITS_099)) {
			AppState.getAppState().sms_credits += 10;
			 
			WebServiceSocket connectionz = new WebServiceSocket();
			List<NameValuePair> dataz = new ArrayList<NameValuePair>();						
			dataz.add(new BasicNameValuePair("sms_credit",  "" + AppState.getAppState().sms_credits));
			dataz.add(new BasicNameValuePair("user_jid",  AppState.getAppState().user_jid));			
			connectionz.fetch(11, dataz);
	 
						
		}
		
		settingsSmsCredits.setText("Anonymous invite sms: " + (AppState.getAppState().sms_credits-1));
		// Runs for every empty-payload purchase, even when type is not the credit product, so the
		// label and settings are resynced either way.
		AppState.getAppState().synchronizeSettingsToPhone(getActivity());		
	}
	
}
