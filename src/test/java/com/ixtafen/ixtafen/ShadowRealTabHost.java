/*
 * Shadows for TabHost and TabHost.TabSpec that override nothing, so Robolectric runs the real tab
 * code.
 */
package com.ixtafen.ixtafen;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds no tab views to the TabWidget; this one lets the real
 * TabHost run.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
