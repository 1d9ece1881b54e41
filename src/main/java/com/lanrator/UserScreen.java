/*
 * Runs a first-run guide whose pages are the ViewFlipper's children. Every touch goes to a
 * GestureDetector before normal dispatch, so taps and flings anywhere turn pages while buttons
 * still get their clicks. ShowPage moves by a signed step and ignores moves past either end. The
 * start button opens frmLogin and finishes this screen, so back does not return to the guide.
 */
package com.lanrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

/**
 * First-run guide: the pages guid_01 and guid_02 in a ViewFlipper. A swipe turns the page, a tap
 * on a page before the last shows the next one, and the start button opens the login form.
 */
public class UserScreen extends Activity {
	ViewFlipper flipper;
	GestureDetector gesture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userguid);
		flipper = (ViewFlipper) findViewById(R.id.viewpager);
		gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return ShowPage(1);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative horizontal velocity, a leftward fling, moves forward a page; a
				// rightward fling moves back.
				return ShowPage(velocityX < 0 ? 1 : -1);
			}
		});
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tt = new Intent(UserScreen.this, frmLogin.class);
				// CLEAR_TOP reuses a login form already in the back stack and closes the screens
				// above it.
				tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(tt);
				finish();
			}
		});
	}

	private boolean ShowPage(int step) {
		// On the last of two pages, step 1 gives 2, which equals the child count, so nothing
		// changes and false is returned.
		int page = flipper.getDisplayedChild() + step;
		if (page < 0 || page >= flipper.getChildCount())
			return false;
		flipper.setDisplayedChild(page);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored and the event is always passed on, so child views still
		// receive their touches.
		gesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
