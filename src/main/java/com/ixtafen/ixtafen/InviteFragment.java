package com.ixtafen.ixtafen;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.ixtafen.ixtafen.listeners.InviteFragmentListener;
import com.ixtafen.ixtafen.util.SquareImageView;

/**
 * Share screen shown after sign-up and elsewhere. Inside MainActivity it finishes the activity
 * once an invite is done. Elsewhere it shows a thank-you dialog instead.
 */
public class InviteFragment extends Fragment{
	
	public SquareImageView inviteButton,instagramButton,twitterButton,facebookButton;
	public Button skipButton;
	public InviteFragmentListener listener;
	public UiLifecycleHelper uiHelper;
	/**
	 * Set only after a targeted share has actually launched, and cleared by doActionAfterInvite.
	 * onResume and onActivityResult both check it, so coming back from the share app runs the
	 * follow-up once.
	 */
	public boolean hasInviteStarted = false;

	  @Override
	  public View onCreateView(LayoutInflater inflater, 
	      ViewGroup container, Bundle savedInstanceState) {
		  super.onCreateView(inflater, container, savedInstanceState);
	    // Inflate the layout for this fragment
		  
		  uiHelper = new UiLifecycleHelper(getActivity(), null);
		  // The helper has to get every lifecycle call (create, resume, pause, save, destroy,
		  // activity result). Otherwise Facebook dialog results never reach the callback in
		  // onActivityResult.
		  uiHelper.onCreate(savedInstanceState);
		  
	    View view = inflater.inflate(R.layout.fragment_invite, container, false);
	    inviteButton = (SquareImageView) view.findViewById(R.id.invite_button);
	    instagramButton = (SquareImageView) view.findViewById(R.id.invite_instagram);
	    twitterButton = (SquareImageView) view.findViewById(R.id.invite_twitter);
	    facebookButton = (SquareImageView) view.findViewById(R.id.invite_facebook);
	    skipButton = (Button) view.findViewById(R.id.skip_button);

	    listener = new InviteFragmentListener(this);
	    // Here we set a listener in every one of the "buttons"
	    // The listener is the same, it tells the buttons apart by their view
	    inviteButton.setOnClickListener(listener);
	    instagramButton.setOnClickListener(listener);
	    twitterButton.setOnClickListener(listener);
	    facebookButton.setOnClickListener(listener);
	    skipButton.setOnClickListener(listener);

	    if(getActivity() instanceof MainActivity)
	    	skipButton.setVisibility(View.VISIBLE);
	    // The "skip" button is only shown in the MainActivity

	    return view;
	  }
	  
		@Override
		public void onResume() {
			super.onResume();
			uiHelper.onResume();
			// Returning from a targeted share app lands here even when no activity result is
			// delivered.
			if(hasInviteStarted)
				doActionAfterInvite();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			uiHelper.onSaveInstanceState(outState);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			uiHelper.onPause();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			uiHelper.onDestroy();
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(hasInviteStarted)
				doActionAfterInvite();
			
	        // Only a completed Facebook dialog triggers the follow-up. Errors are ignored.
	        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            	doActionAfterInvite();
	            }
	        });
		}
	  
	/**
	 * 
	 * @param packageName
	 *            package's name of the chosen application (or null for "select
	 *            from a list")
	 * @param appName
	 *            name of the application, also shown if the application is not
	 *            installed
	 */
	public void openShare(String packageName, String appName) {
		Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
		intentShare.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"I'm doing the IxtaFen challenge! Search IxtaFen on the appstore and tell me what you hate about me, anonymously, now! http://app.example");

		// Twitter gets text only, with no image, and its text leaves out the trailing link.
		if (appName != null && appName.equalsIgnoreCase("Twitter")){
			intentShare.setType("text/plain");
			intentShare.putExtra(
					android.content.Intent.EXTRA_TEXT,
					"I'm doing the IxtaFen challenge! Search IxtaFen on the appstore and tell me what you hate about me, anonymously, now!");
		}
		else {
			int imageToShare;
			
			if(appName == null)
				imageToShare = R.drawable.invitation_message;
			else if(appName.equalsIgnoreCase("Instagram"))
				imageToShare = R.drawable.invitation_message_instagram;
			else
				imageToShare = 0;
			
			// First of all, we need to copy the image into the storage in order to send it
			String imagePath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
		    BitmapFactory.decodeResource(getActivity()
		    .getResources(),imageToShare), "IxtaFen Invitation" , null);

			// Target Android's sharing menu to receive the image
			Uri bmpUri = Uri.parse(imagePath);
			// insertImage returns the stored image's content URI as a string. That URI is what the
			// receiving app reads.
			intentShare.setType("image/png");
			intentShare.putExtra(Intent.EXTRA_STREAM, bmpUri);
		}
		
		// setPackage limits the intent to that one app. If it is not installed,
		// startActivityForResult throws and we show the dialog instead. The flag is set only after
		// the launch succeeds.
		if (packageName != null) { // We have to resolve the chosen application
			try {
				intentShare.setPackage(packageName);
				startActivityForResult(intentShare, 1001);
				hasInviteStarted = true;
			} catch (Exception e) { // If it will fail, then show the dialog for "Haven't Installed Yet"
				@SuppressWarnings("deprecation")
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
						.setTitle("IxtaFen")
						.setMessage("You haven’t installed " + appName
								+ " yet")
						.setNegativeButton("No", null);
				alert.create().show();
			}
		} else { // Or just show the chooser
			// The flag stays false on this path, so returning from the chooser does not by itself
			// run doActionAfterInvite.
			startActivityForResult(Intent.createChooser(intentShare, "Share"),
					1001);
		}
	}
	
	/**
	 * Clears the flag first so a later onResume or onActivityResult does not repeat this.
	 */
	public void doActionAfterInvite() {
		hasInviteStarted = false;
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).loginXMPP();
			((MainActivity) getActivity()).initGCM();
			getActivity().finish();
		}
		else {
        	@SuppressWarnings("deprecation")
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
            .setMessage("Thank you :) Don't forget to tell your friends to download IxtaFen. The more friends that join, the more you'll find out what they truly think about you.")
            .setNegativeButton("Ok", null);
    		alert.create().show();
		}
		
	}
}
