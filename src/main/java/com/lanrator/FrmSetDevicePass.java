/*
 * Edits the four-character connection password of one device, identified by the "id" extra of the
 * starting Intent. onCreate loads the stored password through lhBaseUserInfo.ReadDeviceConPass
 * into the field, then attaches the save button and the back image. SavePass checks the trimmed
 * input, stores it with EditDeviceConPass, and on success adds a log entry through
 * lhDataDll.AddLog and finishes. On failure it shows a toast and keeps the screen open.
 */
package com.lanrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;

public class FrmSetDevicePass extends Activity {
	Button btnyes;
	ImageView ivreturn;
	/**
	 * DID is overwritten from the Intent in onCreate, and both reading and saving the password use
	 * it.
	 */
	String DID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.frmsetdevicepass);
		Intent it = getIntent();
		// This must come before ReadPass, which looks up the stored password by DID.
		DID = it.getStringExtra("id");
		ReadPass();
		initButton();
	}

	/** 显示数据 */
	private void ReadPass() {
		EditText EDevicePass = (EditText) findViewById(R.id.editTextDevicePass);
		String Temp = lhBaseUserInfo.ReadDeviceConPass(DID);
		EDevicePass.setText(Temp);
	}

	OnClickListener btnClick;

	/** 初始化Button事件 */
	private void initButton() {
		btnyes = (Button) findViewById(R.id.buttonSave);
		ivreturn = (ImageView) findViewById(R.id.ivLogo);
		btnClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btnyes) {
					SavePass();
				} else if (v == ivreturn) {
					GotoReturn();
				}
			}
		};

		btnyes.setOnClickListener(btnClick);
		ivreturn.setOnClickListener(btnClick);
	}

	/** 保存数据 */
	private void SavePass() {
		EditText EDevicePass = (EditText) findViewById(R.id.editTextDevicePass);
		String DevicePass = EDevicePass.getText().toString().trim()
				.toString();
		if (DevicePass.equals("")) {
			String Temp = getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EDevicePass.requestFocus();
			return;
		}
		// The length is counted after trimming, so only outer spaces are dropped. For example, "12
		// 3" has length 4 and passes, while "123" fails.
		if (DevicePass.length() != 4) {// 密码须为4位
			String Temp = getString(R.string.Error_Length);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EDevicePass.requestFocus();
			return;
		}
		// The result says whether the password was stored. Only a successful store is logged and
		// closes the screen.
		boolean t = lhBaseUserInfo.EditDeviceConPass(DID, DevicePass);
		if (t) {
			lhDataDll.AddLog(
					"密码操作",
					getString(R.string.Device_ChagePass) + " "
							+ getString(R.string.Sys_ok));
			finish();
		} else
			Toast.makeText(
					this,
					getString(R.string.Device_ChagePass)
							+ getString(R.string.Error_Str), Toast.LENGTH_SHORT)
					.show();
	}

	/** 返回 */
	private void GotoReturn() {
		finish();
	}

}
