/*
 * Edits an existing sub-user. It pre-fills six edit fields from the '#'-separated "HStr" intent
 * extra and validates them when OK is pressed. If all checks pass, it sends them through
 * lhNetClient.SendEditUser2 on the calling thread. On success it logs a line and returns result
 * code 2 with the id and names to the starting activity. On failure it maps the numeric code the
 * client put in FanHuiStr[0] to a message. Cancel finishes without setting a result. initFrm must
 * bind the edit fields before InitData writes into them.
 */
package com.lanrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.lhBaseDll;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

public class frmEditNextUser extends Activity {

	TextView tvError;

	EditText EUserName;
	EditText EUserRealN;
	EditText EUserPass;
	EditText EUserEmail;
	EditText EUserMob;
	EditText EUserAddr;

	Button btnAdd;
	Button btnCancel;
	View.OnClickListener btnClick;

	private String oldEmail = "";
	private String oldMob = "";

	/**
	 * Stays "0" until InitData copies field 0 of HStr; it goes back to the caller on success and
	 * is not sent to the server.
	 */
	String UserID = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmeditnextuser);

		initFrm();
	}

	private void initTV() {

		tvError = (TextView) findViewById(R.id.tvadd);
		tvError.setText("");
	}

	/**
	 * HStr must hold seven '#'-separated fields: id, user name, real name, password,
	 * email, mobile, address; empty fields are kept.
	 */
	private void InitData() {
		// With no extra, split throws NullPointerException, and fewer than seven fields throws
		// ArrayIndexOutOfBoundsException below.
		String HStr = getIntent().getStringExtra("HStr");
		String[] oldStr = HStr.split("#", -1);

		UserID = oldStr[0];
		EUserName.setText(oldStr[1]);
		EUserRealN.setText(oldStr[2]);
		EUserPass.setText(oldStr[3]);
		EUserEmail.setText(oldStr[4]);
		EUserMob.setText(oldStr[5]);
		// The original email and mobile are kept so that unchanged values can bypass the format
		// checks in EditSubUser.
		oldEmail = oldStr[4];
		oldMob = oldStr[5];
		EUserAddr.setText(oldStr[6]);

	}

	private void initFrm() {

		btnAdd = (Button) findViewById(R.id.btnadd_OK);
		btnCancel = (Button) findViewById(R.id.btnadd_Cancel);

		btnClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btnAdd) {
					EditSubUser();
				} else if (v == btnCancel) {
					GotoReturn();
				}
			}
		};
		// Both buttons share one listener that tells them apart by identity.
		btnAdd.setOnClickListener(btnClick);
		btnCancel.setOnClickListener(btnClick);

		EUserName = (EditText) findViewById(R.id.etadd_UserName);
		EUserRealN = (EditText) findViewById(R.id.etadd_RealName);
		EUserPass = (EditText) findViewById(R.id.etadd_UserPass);
		EUserEmail = (EditText) findViewById(R.id.etadd_Email);
		EUserMob = (EditText) findViewById(R.id.etadd_Phone);
		EUserAddr = (EditText) findViewById(R.id.etadd_Address);

		// These calls must come after the findViewById calls above, because InitData writes into
		// the edit fields.
		initTV();
		InitData();
	}

	private void GotoReturn() {
		finish();
	}

	private void EditSubUser() {
		tvError.setText("");
		Log.v("EditNextU!!!!!!!", "EditSubUser-ClearTheTips");
		// The second toString is a no-op; only trim changes the text.
		String userName = EUserName.getText().toString().trim().toString();
		String userRealN = EUserRealN.getText().toString().trim().toString();
		String userPass = EUserPass.getText().toString().trim().toString();
		String userEmail = EUserEmail.getText().toString().trim().toString();
		String usermob = EUserMob.getText().toString().trim().toString();
		String userAddr = EUserAddr.getText().toString().trim().toString();
		String Temp = "";
		boolean checkFind = false;
		// Checks run in order and stop at the first failure, showing one toast and moving focus to
		// that field; real name and address are never checked and may be empty.
		if (userName.equals("")) {
			// The label resource loses its last character before the error text is added, e.g. a
			// label "Name:" becomes "Name" plus Error_Null.
			Temp = getString(R.string.tvadd_username).substring(0, getString(R.string.tvadd_username).length() - 1)
					.toString() + getString(R.string.Error_Null);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserName.requestFocus();
		} else if (userPass.equals("")) {
			Temp = getString(R.string.User_Pass).substring(0, getString(R.string.User_Pass).length() - 1).toString()
					+ getString(R.string.Error_Null);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserPass.requestFocus();

		} else if (userEmail.equals("")) {
			Temp = getString(R.string.User_Email).substring(0, getString(R.string.User_Email).length() - 1).toString()
					+ getString(R.string.Error_Null);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserEmail.requestFocus();
		} else if (!userEmail.equals(oldEmail) && !lhBaseDll.isemail(userEmail)) {
			Temp = getString(R.string.User_Email).substring(0, getString(R.string.User_Email).length() - 1)
					.toString() + getString(R.string.Error_Str);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserEmail.requestFocus();

		} else if (usermob.equals("")) {
			Temp = getString(R.string.User_Mob).substring(0, getString(R.string.User_Mob).length() - 1).toString()
					+ getString(R.string.Error_Null);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserMob.requestFocus();
		} else if (!usermob.equals(oldMob) && !lhBaseDll.ismob(usermob)) {
			Temp = getString(R.string.User_Mob).substring(0, getString(R.string.User_Mob).length() - 1).toString()
					+ getString(R.string.Error_Str);
			checkFind = false;
			Toast.makeText(frmEditNextUser.this, Temp, Toast.LENGTH_SHORT).show();
			EUserMob.requestFocus();

		} else {
			checkFind = true;
		}

		if (checkFind) {

			String[] FanHuiStr = new String[1];
			// FanHuiStr is a one-slot out-parameter; only on failure is its slot read, as an error
			// code.
			boolean t = lhNetClient.SendEditUser2(userName, userRealN, userEmail, usermob, userAddr, userPass,
					FanHuiStr);

			if (t) {
				String Loginfo = getString(R.string.Sys_Edit) + " " + getString(R.string.Sys_NextUser) + " "
						+ userName + " " + getString(R.string.Sys_ok);
				lhLogs.addLogTxt(Loginfo);
				// UserID is not part of the request; it is only handed back so the caller can find
				// the edited row.
				fanhuiOk(UserID, userName, userRealN);
			} else {
				SetErrorStr(FanHuiStr[0]);
			}

		}

	}

	private void fanhuiOk(String id, String nextUserName, String nextRealName) {
		// The intent is returned only as result data through setResult, so its target class is not
		// started.
		Intent intent = new Intent();
		intent.setClass(frmEditNextUser.this, FrmMyNextUserList.class);
		intent.putExtra("TypeStr", "EditUserOk");
		intent.putExtra("id", id);
		intent.putExtra("nextUserName", nextUserName);
		intent.putExtra("nextRealName", nextRealName);
		// Result code 2 together with TypeStr "EditUserOk" is what the starting activity receives
		// in its result.
		this.setResult(2, intent);
		finish();
	}

	private void SetErrorStr(String Info) {
		Log.v("test", "EditSubUserfall");
		// Info must be an integer string; anything else, including null, throws
		// NumberFormatException here.
		int Type = Integer.valueOf(Info);
		// Codes 3, 4 and 5 also move focus to the name, email or mobile field; -1 and 2 only show
		// text, and any other code shows the general failure.
		switch (Type) {
		case 3:
			tvError.setText(getString(R.string.Fail_UserName).toString());
			EUserName.requestFocus();
			break;
		case -1:
			tvError.setText(getString(R.string.Fail_netSend).toString());
			break;
		case 2:
			tvError.setText(getString(R.string.Fail_data).toString());
			break;
		case 4:
			tvError.setText(getString(R.string.Fail_Email).toString());
			EUserEmail.requestFocus();
			break;
		case 5:
			tvError.setText(getString(R.string.Fail_Mob).toString());
			EUserMob.requestFocus();
			break;
		default:
			tvError.setText(getString(R.string.Sys_fail).toString());

		}

	}


}
