/*
 * Shows an about screen with the app name, the installed version of package "com.lanrator", the
 * server address from lhBaseDll and the company name. When no server version number is cached in
 * lhBaseUserInfo (SoftVersionNum is 0), a background thread fetches a text through
 * lhBaseDll.GethttpSTR, parses it into lhBaseUserInfo's static fields and posts a message to the
 * handler. The handler then hides the progress bar and shows the new version on the main thread.
 * If a version is already cached, those two steps run directly without any fetch. onStop clears
 * the flag that drives the fetch loop, and tapping the logo finishes the activity.
 */
package com.lanrator;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

public class frmAboutSoft extends Activity {

	ImageView ivreturn;
	View.OnClickListener btnClick;

	private LinearLayout waitBgView;
	private ProgressBar waitPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmaboutsoft);
		initFrm();
		
		initVersionThread();
	}

	@Override
	protected void onStop() {
		// This only prevents a pass that has not started yet; a pass already under way still
		// finishes and posts its message.
		InitNetThreadReadV = false;
		super.onStop();
	}

	private void initFrm() {
		initButton();
		String versionname = "";
		try {
			String packageName = "com.lanrator";
			// If the package is not found, versionname stays empty, so the version text view shows
			// a blank.
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tvTitle = (TextView) findViewById(R.id.textViewName);
		tvTitle.setText(getString(R.string.app_name) + getString(R.string.testversion));

		TextView tvversionname = (TextView) findViewById(R.id.textViewVersion);
		tvversionname.setText(versionname);

		TextView tvServer = (TextView) findViewById(R.id.textViewServer);
		tvServer.setText(lhBaseDll.ServerIP + ":" + lhBaseDll.ServerPort);

		TextView tvDemo = (TextView) findViewById(R.id.textViewDemo);
		tvDemo.setText(getString(R.string.ComName));

	}
	/**
	 * Loop flag for the fetch thread, cleared by the thread after its one pass and by onStop.
	 */
	private boolean InitNetThreadReadV = true;

	private void initVersionThread(){
		// SoftVersionNum is static, so a number read on an earlier visit skips the network here; a
		// failed or empty fetch leaves it at 0, so the next visit fetches again.
		if (lhBaseUserInfo.SoftVersionNum == 0) {
			Thread threadinitReadNet;
			threadinitReadNet = new Thread() {
				public void run() {
					// The body clears the flag itself, so this loop runs at most one pass.
					while (InitNetThreadReadV) {
						GerServerVersion();

						InitNetThreadReadV = false;
						// Only arg1 is checked by handleMessage; arg2 and the "1" object are
						// ignored.
						Message m = handler.obtainMessage(1, 1, 1, "1");
						handler.sendMessage(m);
					}
				}
			};
			threadinitReadNet.start();
		}
		else{
			CloseProgree();
			initVersion();
		}
	}

	/**
	 * The handler is built in a field initializer on the thread that creates the activity, so its
	 * view updates run there rather than on the worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				CloseProgree();
				initVersion();
			}
		}
	};

	private void CloseProgree() {
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPicAlarm);
		waitPic.setVisibility(View.GONE);
	}
	
	private void initVersion(){
			TextView tvNewVersion = (TextView) findViewById(R.id.textViewNewVersion);
			tvNewVersion.setText(lhBaseUserInfo.SoftVersion);
	}

	/**
	 * The return value is always the empty string; the useful result is what is written to
	 * lhBaseUserInfo.
	 */
	private String GerServerVersion() {

		String webversionStr = "";
		String webversion = "";
		webversion = lhBaseDll.GethttpSTR("http://www.vendor.example:8884/down/app/IHornCloud.txt");
		// An empty response does nothing, leaving SoftVersionNum at 0.
		if (webversion.equals("")) {
		} else {
			// Expects at least two lines, each "key=value". For example "n=12\nv=1.2" sets
			// SoftVersionNum 12 and SoftVersion "1.2". Any other text (e.g. an error page) leaves
			// the version unread.
			String[] TEMP = webversion.split("\n");
			if (TEMP.length > 1) {
				try {
					String[] TEMP3 = TEMP[0].split("=");
					String webversionNum = TEMP3[1].toString();
					lhBaseUserInfo.SoftVersionNum = Integer.parseInt(webversionNum.trim());
					String[] TEMP2 = TEMP[1].split("=");
					lhBaseUserInfo.SoftVersion = TEMP2[1].toString();
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					// This resets the number even when line one parsed and line two did not, so
					// SoftVersion keeps its earlier text and the next visit fetches again.
					lhBaseUserInfo.SoftVersionNum = 0;
				}
			} else {
				Log.v("testget", "222222222222");
			}
		}

		return webversionStr;
	}

	private void initButton() {
		ivreturn = (ImageView) findViewById(R.id.ivLogo);

		btnClick = new View.OnClickListener() {
			public void onClick(View v) {
				// The same listener could serve more views; only the logo is wired to it.
				if (v == ivreturn) {
					GotoReturn();
				}
			}
		};

		ivreturn.setOnClickListener(btnClick);
	}

	private void GotoReturn() {
		finish();
	}

}
