/*
 * Lets a screen show one reusable progress dialog and a one-button warning from any thread: each
 * public method wraps its work in runOnUiThread, so the calls run in order on the main thread. The
 * ProgressDialog is created on first show and reused, so later shows only change its message and
 * cancel flag.
 */
package com.lanrator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Progress and warning dialogs for screens that call them from worker threads too, so every
 * method posts its work to the UI thread.
 */
public class BanBaseActivity extends BaseActivity {
	private ProgressDialog progressDialog;

	public void showProgressDialog(final String message, final boolean cancelable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null)
					progressDialog = new ProgressDialog(BanBaseActivity.this);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
		});
	}

	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The isShowing check makes dismissing before any show, or twice in a row, do
				// nothing.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}

	public void showWarningMessage(int messageResoure) {
		showWarningMessage(messageResoure, null);
	}

	public void showWarningMessage(final int messageResoure, final DialogInterface.OnClickListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BanBaseActivity.this).setTitle(R.string.Sys_Warning)
						.setMessage(messageResoure)
						.setPositiveButton(R.string.Sys_Yes, listener).show();
			}
		});
	}
}
