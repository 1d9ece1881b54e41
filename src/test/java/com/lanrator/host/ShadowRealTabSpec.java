package com.lanrator.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the platform's own TabHost.TabSpec run (see ShadowRealTabHost). */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
