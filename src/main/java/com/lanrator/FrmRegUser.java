/*
 * Collects seven registration fields, checks them in a fixed order on the UI thread, and sends six
 * of them to lhNetClient.SendRegUser on a worker thread. onCreate builds the view, attaches one
 * shared click listener to the confirm button, the cancel button and the logo image, and clears
 * the error label. Validation stops at the first failing field, shows a toast and moves focus to
 * that field, so the request is sent only when every check passes. A successful reply shows a
 * toast and finishes the activity; otherwise the reply is read as a numeric code and mapped to a
 * message in the error label.
 */
package com.lanrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.lhBaseDll;
import com.braderio.lhNetClient;

public class FrmRegUser extends Activity {
	Button btnyes, btnCancel;
	ImageView ivreturn;
	TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.frmreguser);

		initFrm();
	}

	/** 初始化 */
	private void initFrm() {
		initButton();
		initTV();
	}

	/** 初始化Button事件 */
	private void initButton() {
		btnyes = (Button) findViewById(R.id.buttonyes);
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		// One listener serves all three views and tells them apart by reference, so the fields
		// must be assigned before it is attached; cancel and the logo image both just finish the
		// activity.
		btnClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btnyes) {
					RegUserButton();
				} else if (v == btnCancel) {
					GotoReturn();
				} else if (v == ivreturn) {
					GotoReturn();
				}
			}
		};

		btnyes.setOnClickListener(btnClick);
		btnCancel.setOnClickListener(btnClick);
		ivreturn.setOnClickListener(btnClick);
	}

	/** 初始化TextView */
	private void initTV() {
		// Because initTV runs again at the start of each registration attempt, the message from a
		// previous failed attempt is cleared before the new result arrives.
		tv = (TextView) findViewById(R.id.tvErrorinfo);
		tv.setText("");
	}

	OnClickListener btnClick;

	/** 返回 */
	private void GotoReturn() {
		finish();
	}

	/** 注册 */
	private void RegUserButton() {
		initTV();
		EditText EUserName = (EditText) findViewById(R.id.editTextDeviceName);
		EditText EUserPass = (EditText) findViewById(R.id.editTextDeviceId);
		EditText EUserPassQ = (EditText) findViewById(R.id.editTextPass2);
		EditText EUserRealName = (EditText) findViewById(R.id.editTextRealName);
		EditText EUserEmail = (EditText) findViewById(R.id.editTextEmail);
		EditText EUserMob = (EditText) findViewById(R.id.editTextMob);
		EditText EUserAddress = (EditText) findViewById(R.id.editTextaddress);

		// Every field is trimmed, so a field holding only spaces counts as empty in the checks
		// below.
		String userName = EUserName.getText().toString().trim()
				.toString();
		String userPass = EUserPass.getText().toString().trim()
				.toString();
		String userPassQ = EUserPassQ.getText().toString().trim()
				.toString();
		String userRealName = EUserRealName.getText().toString()
				.trim().toString();
		String userEmail = EUserEmail.getText().toString().trim()
				.toString();
		String usermob = EUserMob.getText().toString().trim()
				.toString();
		String userAddress = EUserAddress.getText().toString().trim()
				.toString();

		if (userName.equals("")) {
			// Each message drops the last character of the field's label string and appends the
			// error string. For example, a five-character label contributes its first four
			// characters. The label resource must be at least one character long, or substring(0,
			// -1) throws.
			String Temp = getString(R.string.app_UserName)
					.substring(0,
							getString(R.string.app_UserName).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserName.requestFocus();
			return;
		}
		if (userPass.equals("")) {
			String Temp = getString(R.string.app_UserPass)
					.substring(0,
							getString(R.string.app_UserPass).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserPass.requestFocus();
			return;
		}
		if (userPassQ.equals("")) {
			// An empty confirmation field reuses the password label in its message.
			String Temp = getString(R.string.app_UserPass)
					.substring(0,
							getString(R.string.app_UserPass).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserPassQ.requestFocus();
			return;
		}
		// This check runs only after both passwords are known to be non-empty, so it reports a
		// real mismatch and not a missing value.
		if (!(userPass.equals(userPassQ))) {// 确认密码
			Toast.makeText(this,
					getString(R.string.Error_PassIsNot).toString(),
					Toast.LENGTH_SHORT).show();
			EUserPassQ.requestFocus();
			return;
		}
		// Only an upper bound of 20 characters applies here. Since userPassQ equals userPass at
		// this point, checking one of them covers both.
		if (userPass.length() > 20) {
			String Temp = getString(R.string.app_UserPass)
					.substring(0,
							getString(R.string.app_UserPass).length() - 1)
					.toString()
					+ getString(R.string.Error_Length);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserPass.requestFocus();
			return;
		}
		if (userRealName.equals("")) {
			String Temp = getString(R.string.User_RealName)
					.substring(0,
							getString(R.string.User_RealName).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserRealName.requestFocus();
			return;
		}
		if (userEmail.equals("")) {
			String Temp = getString(R.string.User_Email)
					.substring(0,
							getString(R.string.User_Email).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserEmail.requestFocus();
			return;
		}
		// This format check runs only after the emptiness check has passed; lhBaseDll.isemail
		// decides what counts as valid.
		if (!lhBaseDll.isemail(userEmail)) {
			String Temp = getString(R.string.User_Email)
					.substring(0,
							getString(R.string.User_Email).length() - 1)
					.toString()
					+ getString(R.string.Error_Str);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserEmail.requestFocus();
			return;
		}
		if (usermob.equals("")) {
			String Temp = getString(R.string.User_Mob)
					.substring(0,
							getString(R.string.User_Mob).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserMob.requestFocus();
			return;
		}
		if (!lhBaseDll.ismob(usermob)) {
			String Temp = getString(R.string.User_Mob)
					.substring(0,
							getString(R.string.User_Mob).length() - 1)
					.toString()
					+ getString(R.string.Error_Str);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserMob.requestFocus();
			return;
		}
		if (userAddress.equals("")) {
			String Temp = getString(R.string.User_Address)
					.substring(0,
							getString(R.string.User_Address).length() - 1)
					.toString()
					+ getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EUserAddress.requestFocus();
			return;
		}
		// The request waits for the server, so it runs on its own thread and its result is shown
		// on the UI thread.
		new Thread() {
			@Override
			public void run() {
				final String[] FanHuiStr = new String[1];
				// The confirmation password is compared locally and never sent. FanHuiStr is a
				// one-element array passed to SendRegUser, and slot 0 is read afterwards as the
				// reply text; the boolean result selects the success or failure branch.
				final Boolean t = lhNetClient.SendRegUser(userName, userPass, userRealName,
						userEmail, usermob, userAddress, FanHuiStr);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v("test", FanHuiStr[0]);
						// On failure, slot 0 is handed to SetLoginError, which parses it as an
						// integer code.
						if (t) {
							Integer.valueOf(FanHuiStr[0]);
							Toast.makeText(
									FrmRegUser.this,
									getString(R.string.Reg_User)
											+ getString(R.string.Sys_ok),
									Toast.LENGTH_SHORT).show();
							finish();
						} else
							SetLoginError(FanHuiStr[0]);
					}
				});
			}
		}.start();
	}

	/** 跳转到添加设备 */
	private void GotoAddOneDevice() {
		Intent tt = new Intent(this, FrmAddOneDevice.class);
		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tt);
		finish();
	}

	/** 显示注册错误信息 */
	private void SetLoginError(String Info) {
		Log.v("test", "fall");
		// Info is parsed with Integer.valueOf, so a non-numeric reply throws
		// NumberFormatException. Codes -1 and 2 through 5 each set a message. Any other code
		// leaves the label empty, because initTV cleared it before the attempt.
		int Type = Integer.valueOf(Info);
		switch (Type) {
		case -1:// 接收错误
			tv.setText(getString(R.string.Fail_netSend).toString());
			break;
		case 2:
			tv.setText(getString(R.string.Fail_data).toString());
			break;
		case 3:
			tv.setText(getString(R.string.Fail_UserName).toString());
			break;
		case 4:
			tv.setText(getString(R.string.Fail_Email).toString());
			break;
		case 5:
			tv.setText(getString(R.string.Fail_Mob).toString());
			break;
		}
	}

}
