package com.lanrator.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the platform's own TabHost run: Robolectric's shadow puts the tab labels outside the TabWidget. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
