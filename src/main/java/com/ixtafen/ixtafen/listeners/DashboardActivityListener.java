/*
 * Keeps the dashboard's tab host, view pager and top-tab control in step and handles the compose
 * and settings buttons. Selecting a page selects the matching tab and sets the action bar.
 * Changing a tab slides an indicator under that tab and moves the pager, so the tab host and the
 * pager each drive the other. Top-tab clicks are posted to the EventBus as TabSwitched, and
 * unread-count events update the top tabs.
 */
package com.ixtafen.ixtafen.listeners;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TabHost;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ixtafen.ixtafen.AdActivity;
import com.ixtafen.ixtafen.ContactsActivity;
import com.ixtafen.ixtafen.DashboardActivity;
import com.ixtafen.ixtafen.R;
import com.ixtafen.ixtafen.util.IxtaFenEventBusEvents;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.IxtaFenTopTabs;

import de.greenrobot.event.EventBus;

public class DashboardActivityListener implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, IxtaFenTopTabs.IxtaFenTopTabsListener, View.OnClickListener {

	public DashboardActivity activity;

	public DashboardActivityListener(DashboardActivity activity) {

		this.activity = activity;

	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// update the selected tab index
		activity.tabHost.setCurrentTab(position);

		// Page 0 restores the activity's own top bar. Pages 1 to 3 show a plain title, and any
		// other page keeps the previous title but still switches the bar to title display.
		if (position == 0) {

			activity.setupTopBar();

		} else {

			if (position == 1) {

				activity.getSupportActionBar().setTitle("Invite");

			} else if (position == 2) {

				activity.getSupportActionBar().setTitle("Redemption");

			} else if (position == 3) {

				activity.getSupportActionBar().setTitle("Control Center");

			}

			activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			// The tool tip is hidden on every page except the first.
			activity.toolTip.setVisibility(View.GONE);

		}

	}

	@Override
	public void onTabChanged(String tabId) {

		IxtaFenSoundHelper.playButtonSound(activity);
		// The tab is found by the tab host's current index, not by tabId, so the indicator, the
		// tab view and the pager page all use the same position.
		int pos = activity.tabHost.getCurrentTab();
		View tabView = activity.tabHost.getTabWidget().getChildTabViewAt(pos);

		int[] coordinate = new int[2];

		tabView.getLocationOnScreen(coordinate);

		// Centres the indicator under the tab: a tab at x 120 with width 200 and an indicator 40
		// wide gives 120 + 100 - 20 = 200.
		ViewPropertyAnimator.animate(activity.tabIndicator).setDuration(200).x(coordinate[0] + (tabView.getWidth() / 2) - (activity.tabIndicator.getWidth() / 2)).setInterpolator(new DecelerateInterpolator());

		// Moving the pager calls onPageSelected, which sets the tab host to this same index.
		activity.viewPager.setCurrentItem(pos);

	}

	@Override
	public void didClickOnTopTab(int position) {

		// Clicks are posted to the bus, not handled here, so any TabSwitched subscriber can react.
		EventBus.getDefault().post(new IxtaFenEventBusEvents.TabSwitched(position));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.top_compose:

				Intent compose = new Intent(activity, ContactsActivity.class);
				// The blurred window snapshot goes into the next activity's static field before
				// that activity starts.
				ContactsActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());
				activity.startActivity(compose);

				break;

			case R.id.top_settings:

				Intent settings = new Intent(activity, AdActivity.class);
				AdActivity.backgroundImage = activity.blur(activity.getWindow().getDecorView());
				activity.startActivity(settings);

				break;

		}

	}

	public void onEvent(IxtaFenEventBusEvents.TopTabsUpdateUnreadIndicator unreads) {

		// The counts come as strings, with index 0 for initiated and 1 for received; each must
		// parse as an integer or parseInt throws.
		activity.topTabs.setInitiatedUnread(Integer.parseInt(unreads.getUnreads()[0]));
		activity.topTabs.setReceivedUnread(Integer.parseInt(unreads.getUnreads()[1]));

	}

}
