/*
 * Lists locked contacts and lets the user unlock one either by sharing an invitation or by buying
 * an in-app item. Sharing stores the contact id in sharingToUnlockJid and launches a share chooser
 * for REDEMPTION_SHARE_RESULT. When that result reaches onActivityResult, the id is unlocked
 * through DatabaseAdapter. Buying passes the contact id as the purchase payload, and
 * onPurchaseCompleted unlocks whatever payload comes back. Both paths reload the list from
 * DatabaseAdapter and notify the adapter.
 */
package com.ixtafen.ixtafen;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtafen.ixtafen.adapters.RedemptionsFragmentAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RedemptionsFragment extends Fragment implements InAppPurchasingHelper.inAppPurchaseListener {

	/**
	 * Set only by unlockJidBySharing, so a REDEMPTION_SHARE_RESULT that arrives without a share
	 * started from here unlocks nothing; doActionAfterInvite clears it.
	 */
	private boolean hasRedemptionStarted = false;
	public RedemptionsFragmentAdapter adapter;
	public TextView zeroRedemptions;
	public ListView listView;
	public ArrayList<HashMap<String, String>> redemptions = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the contact id between launching the share and getting its result. It is saved in
	 * onSaveInstanceState, read back in onCreateView, and reset to "" after each unlock.
	 */
	public String sharingToUnlockJid = "";
	
	public static final int REDEMPTION_SHARE_RESULT = 1002;
	
	public InAppPurchasingHelper inAppHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);			
		View view = inflater.inflate(R.layout.fragment_redemptions, container, false);

		// Brings back the id that onSaveInstanceState stored under the same key.
		if (savedInstanceState != null)
			sharingToUnlockJid = savedInstanceState.getString("sharingToUnlockJid");
		
		adapter = new RedemptionsFragmentAdapter(this);			
		redemptions = DatabaseAdapter.getRedemptionContacts();
		
		
		zeroRedemptions = (TextView) view.findViewById(R.id.redemptions_zero);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		// The empty-state text is hidden only here, at view creation, and only when the query
		// returned at least one row.
		if (redemptions.size() > 0)
			zeroRedemptions.setVisibility(View.GONE);	
		
		// Created with no listener; a listener is attached only when unlockJidByRedeem starts a
		// purchase.
		inAppHelper = new InAppPurchasingHelper(getActivity(), getActivity());
		
		return view;
	}

	
	public void unlockJidBySharing(String jid) {
		IxtaFenSoundHelper.playButtonSound(getActivity());
		sharingToUnlockJid = jid;
		hasRedemptionStarted = true;
		
		openShare();
	}
	
	public void unlockJidByRedeem(String jid, String product_id) {
		IxtaFenSoundHelper.playButtonSound(getActivity());		
		// Each purchase gets a fresh helper and the old one is unbound first. The contact id
		// travels as the purchase payload, so onPurchaseCompleted knows which contact to unlock.
		inAppHelper.unbindService();
		inAppHelper = new InAppPurchasingHelper(getActivity(), getActivity());
		inAppHelper.purchaseItem(product_id, jid);
		
		inAppHelper.listener = this;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);    

		// Results with other request codes skip the unlock but still reach the purchase helper
		// below.
		if (this.hasRedemptionStarted && requestCode==REDEMPTION_SHARE_RESULT){		
			doActionAfterInvite();
		}	
		
		// Every result is forwarded so that the helper can finish a purchase that is in progress.
		inAppHelper.onActivityResult(requestCode, resultCode, data);    
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		inAppHelper.unbindService();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (outState != null)
	    	outState.putString("sharingToUnlockJid", sharingToUnlockJid);
	}
	
	public void openShare() {
//		SHARE TO ALL
		String imagePath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.invitation_message), "IxtaFen Invitation", null);


		// Without the image in the gallery the invitation is shared as text alone.
		Uri bmpUri = imagePath != null ? Uri.parse(imagePath) : null;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");		
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I'm doing the IxtaFen challenge! Search IxtaFen on the appstore and tell me what you hate about me, anonymously, now! http://invite-app.example");
		shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		// The chooser is started for REDEMPTION_SHARE_RESULT so that its outcome comes back to
		// onActivityResult.
		startActivityForResult(Intent.createChooser(shareIntent, "Share"),REDEMPTION_SHARE_RESULT);
	}

	public void doActionAfterInvite() {
		hasRedemptionStarted = false;
		
		// Unlocks the id saved by unlockJidBySharing, then reloads the list so the contact's row
		// changes.
		DatabaseAdapter.unlockContactId(sharingToUnlockJid);
		
		redemptions = DatabaseAdapter.getRedemptionContacts();		
		
		adapter.notifyDataSetChanged();
		
		this.sharingToUnlockJid = "";
	}

	@Override
	public void onPurchaseCompleted(String type, String payload) {
		// An empty payload carries no contact id, so there is nothing to unlock.
		if (payload.equalsIgnoreCase(""))
			return; 
		
		DatabaseAdapter.unlockContactId(payload);
		
		redemptions = DatabaseAdapter.getRedemptionContacts();		
		
		adapter.notifyDataSetChanged();
		
		this.sharingToUnlockJid = "";
	}	
}
