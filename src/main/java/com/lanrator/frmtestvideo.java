/*
 * Shows the frmtestvideo layout without a title bar and does nothing else.
 */
package com.lanrator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Developer video test screen: shows its layout only.
 */
public class frmtestvideo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmtestvideo);
	}
}
