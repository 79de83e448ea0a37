/*
 * Shows the database's contacts in a grid. loadData refreshes the contact list and the count of
 * friends on the app, then tells the adapter to redraw. The listener handles grid clicks, search
 * text changes, the long-press action view and event-bus events, and it is registered from
 * onCreate until onDestroy.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtafen.ixtafen.adapters.ContactsActivityAdapter;
import com.ixtafen.ixtafen.db.DatabaseAdapter;
import com.ixtafen.ixtafen.listeners.ContactsActivityListener;
import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.IxtaFenContactsActionView;
import com.ixtafen.ixtafen.util.RobotoFontEditText;

import java.util.ArrayList;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

/**
 * Grid of the phone contacts stored in the database, with search and a long-press invite menu.
 * Until the contacts are synced a sync bar is shown instead of the search field.
 */
public class ContactsActivity extends BaseActivity {

	// Image shown in the background of this activity
	public static Bitmap backgroundImage = null;

	/**
	 * Set from the static backgroundImage; a null bitmap leaves the view empty.
	 */
	public ImageView backgroundImageView;
	public GridView gridView;
	public RobotoFontEditText searchField;
	public LinearLayout syncBar;
	public IxtaFenContactsActionView actionView;

	public ContactsActivityAdapter adapter;
	public ContactsActivityListener listener;

	/**
	 * Replaced, not modified, by loadData, so code holding the old list reference does not see the
	 * new rows.
	 */
	public ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
	public int numOfFriendsOnApp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
		setContentView(R.layout.activity_contacts);

		backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
		backgroundImageView.setImageBitmap(backgroundImage);

		gridView = (GridView) findViewById(R.id.gridView);
		searchField = (RobotoFontEditText) findViewById(R.id.search_field);
		syncBar = (LinearLayout) findViewById(R.id.sync_bar);

		adapter = new ContactsActivityAdapter(this);
		listener = new ContactsActivityListener(this);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(listener);
		searchField.addTextChangedListener(listener);

		// The action view adds itself to the window on a long press over the grid.
		actionView = new IxtaFenContactsActionView(this);
		actionView.setListener(listener);
		gridView.setOnTouchListener(actionView);

		// Only one of the search field and the sync bar is shown, chosen once here from
		// contacts_created.
		if (AppState.getAppState().contacts_created) {
			syncBar.setVisibility(View.GONE);
		} else {
			searchField.setVisibility(View.GONE);
		}

		// Registered only after the views and adapter exist, so events arriving now can update
		// them.
		EventBus.getDefault().register(listener);

		// The first fill uses an empty search string.
		loadData("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(listener);
	}

	public void loadData(String search) {
		numOfFriendsOnApp = DatabaseAdapter.getNumberOfFriendsOnApp();
		// The friend count and the list are reloaded together so they stay in step before the grid
		// redraws.
		contacts = DatabaseAdapter.fetchAllContacts(search);
		adapter.notifyDataSetChanged();
	}

}
