/*
 * Routes clicks from the invite screen's buttons after playing a button sound. The general,
 * Instagram and Twitter buttons call the fragment's openShare, either with nulls or with an app
 * package and label. The skip button calls doActionAfterInvite. Facebook uses the Facebook share
 * dialog when it can be presented and otherwise shows an alert.
 */
package com.ixtafen.ixtafen.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.facebook.widget.FacebookDialog;
import com.ixtafen.ixtafen.InviteFragment;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

public class InviteFragmentListener implements View.OnClickListener {

	public InviteFragment fragment;

	public InviteFragmentListener(InviteFragment fragment) {

		this.fragment = fragment;

	}

	@Override
	public void onClick(View v) {

		IxtaFenSoundHelper.playButtonSound(fragment.getActivity());

		switch (v.getId()) {

			case R.id.invite_button:

				fragment.openShare(null, null);

				break;

			case R.id.invite_instagram:

				fragment.openShare("com.instagram.android", "Instagram");

				break;

			case R.id.invite_facebook:

				// canPresentShareDialog checks whether the installed Facebook app supports the
				// share dialog; the pending call from present is handed to the fragment's uiHelper
				// so the result can be tracked.
				if (FacebookDialog.canPresentShareDialog(fragment.getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(fragment.getActivity()).setLink("http://invite-app.example").build();

					fragment.uiHelper.trackPendingDialogCall(shareDialog.present());

				} else {

					// The alert's only button has no listener, so pressing it just closes the
					// dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setTitle("IxtaFen").setMessage("You haven’t installed Facebook yet.").setNegativeButton("No",
							null);
					builder.create().show();

				}

				break;

			case R.id.invite_twitter:

				fragment.openShare("com.twitter.android", "Twitter");

				break;

			case R.id.skip_button:

				fragment.doActionAfterInvite();

				break;

		}

	}

}
