/*
 * Builds the dashboard: four tabs that are only labels, a view pager that holds the real pages,
 * and a listener that keeps the two in step, drives the tab indicator and receives event-bus
 * events. The top bar is installed as the action bar's custom view. The XMPP core is bound from
 * onResume to onPause, so this screen is the core's listener only while it is in the foreground.
 * Activity results are forwarded to the page currently shown.
 */
package com.ixtafen.ixtafen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TabHost;

import com.ixtafen.ixtafen.listeners.DashboardActivityListener;
import com.ixtafen.ixtafen.util.IxtaFenTopTabs;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Four pages (chats, invite, redemption, control center) kept in step with the tab host. Page 0
 * uses the top tabs as its action bar.
 */
public class DashboardActivity extends BaseActivity {

	public TabHost tabHost;
	public ViewPager viewPager;
	/**
	 * topBar is inflated without a parent and installed later by setupTopBar as the action bar's
	 * custom view.
	 */
	public View tabIndicator, topBar;
	public IxtaFenTopTabs topTabs;
	public ToolTipRelativeLayout toolTip;
	public DashboardActivityListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		listener = new DashboardActivityListener(this);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		tabIndicator = findViewById(R.id.tab_indicator);
		toolTip = (ToolTipRelativeLayout) findViewById(R.id.tool_tip);

		// Action bar of page 0: compose, the top tabs and settings
		topBar = getLayoutInflater().inflate(R.layout.actionbar_dashboard, null);
		topTabs = (IxtaFenTopTabs) topBar.findViewById(R.id.top_tabs);
		topTabs.setListener(listener);
		topBar.findViewById(R.id.top_compose).setOnClickListener(listener);
		topBar.findViewById(R.id.top_settings).setOnClickListener(listener);

		// setup must run before addTab on a TabHost that is not hosted by a TabActivity.
		tabHost.setup();
		String[] titles = new String[] { "Chats", "Invite", "Redemption", "Control Center" };
		// Each tab's tag equals its title, so the listener receives the title as the tab id.
		for (String title : titles) {
			// The pages live in the view pager, so each tab's own content is an empty view.
			tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title).setContent(new TabHost.TabContentFactory() {

				@Override
				public View createTabContent(String tag) {
					return new View(DashboardActivity.this);
				}
			}));
		}

		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Positions map one to one onto the tab order; 3 and anything else give the
				// settings page.
				switch (position) {
					case 0:
						return new ChatsFragment();
					case 1:
						return new InviteFragment();
					case 2:
						return new RedemptionsFragment();
					default:
						return new SettingsFragment();
				}
			}

			@Override
			public int getCount() {
				// Must equal the number of titles, so a tab index and a page index always name the
				// same page.
				return 4;
			}
		});

		// Set after the tabs are added, so adding them does not call the listener.
		tabHost.setOnTabChangedListener(listener);
		viewPager.addOnPageChangeListener(listener);

		EventBus.getDefault().register(listener);

		setupTopBar();

		// Once the tabs are laid out, the indicator is placed under the current one.
		tabHost.post(new Runnable() {

			@Override
			public void run() {
				listener.onTabChanged(tabHost.getCurrentTabTag());
			}
		});
	}

	public void setupTopBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(topBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// The tool-tip layout becomes visible together with the top bar.
		toolTip.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume means each return to this screen reconnects the core, and
		// serviceBecameAvailable starts XMPP again once contacts exist.
		doBindService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		doUnbindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Purchases are started from the activity, so their results are handed on to the page
		// shown, which started them.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// getFragments can be null before any fragment is added; FragmentPagerAdapter leaves the
		// user-visible hint true only on the current page.
		if (fragments != null)
			for (Fragment fragment : fragments)
				if (fragment.getUserVisibleHint())
					fragment.onActivityResult(requestCode, resultCode, returnedIntent);
	}

}
