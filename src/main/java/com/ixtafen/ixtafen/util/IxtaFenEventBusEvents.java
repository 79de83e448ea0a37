/*
 * Small event types passed over an event bus between screens; each keeps the value it was built
 * with and hands it back through a getter.
 */
package com.ixtafen.ixtafen.util;

import android.app.Activity;

public class IxtaFenEventBusEvents {
	
	/**
	 * Carries no data; its type alone is the signal.
	 */
	public static class ContactsSyncEvent {
		
	}
	
	public static class TopTabsUpdateUnreadIndicator {
		
		String[] unreads;
		
		public TopTabsUpdateUnreadIndicator(String[] unreads) {
			this.unreads = unreads;
		}
		
		public String[] getUnreads () {
			return unreads;
		}
	}
	
	public static class TabSwitched {
		
		int tabId = 0;
		
		public TabSwitched(int tabId) {
			this.tabId = tabId;
		}
		
		public int getTabId () {
			return tabId;
		}
	}
	
	public static class ActivityClosedEvent {
		Activity activity;
		
		public ActivityClosedEvent(Activity activity) {
			this.activity = activity;
		}
		
		public Activity getActivity() {
			return activity;
		}
	}
	
	
}
