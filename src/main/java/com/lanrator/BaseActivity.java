package com.lanrator;

import android.app.Activity;

/**
 * Common base of the screens shown after login.
 */
public class BaseActivity extends Activity {
}
