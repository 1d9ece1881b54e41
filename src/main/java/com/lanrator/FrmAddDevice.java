/*
 * Collects a device name and a 16-character device id and checks them locally. It then registers
 * the device for the current user through lhNetClient.AddDevice. On success it adds the entry to
 * lhBaseUserInfo's device list and writes a log line. It then finishes with a result Intent
 * carrying the new entry. On failure the numeric reply code is mapped to a message in the error
 * TextView, so initTV must bind tv before any click handler runs.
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

import com.braderio.lhBaseUserInfo;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

public class FrmAddDevice extends Activity {
	Button btnAdd,btnCancel;
	View.OnClickListener btnClick;
	TextView tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.frmadddevice);
		initTV();
		initButton();
	}
	
	private void initTV(){
		tv=(TextView)findViewById(R.id.tvErrorinfo);
		tv.setText("");
	}
	
	private void initButton(){
		btnAdd=(Button)findViewById(R.id.buttonAdd);
		btnCancel=(Button)findViewById(R.id.buttonQuxiao);
		btnClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v==btnAdd){
					AddterDevice();
				}else if(v==btnCancel){
					CloseFrm();
				}
			}
		};
		btnAdd.setOnClickListener(btnClick);
		btnCancel.setOnClickListener(btnClick);
	}

	
	private void AddterDevice(){
		// This clears the previous error text so each attempt starts blank; it also rebinds tv.
		initTV();
		EditText EDeviceName=(EditText)findViewById(R.id.editTextDeviceName);
		EditText EDeviceId=(EditText)findViewById(R.id.editTextDeviceId);
		String DeviceName=EDeviceName.getText().toString().trim().toString();
		String DeviceId=EDeviceId.getText().toString().trim().toString();
		if(DeviceName.equals("")){
			// This drops the label's last character and appends the empty-field message, so a
			// 6-character label keeps its first 5 characters.
			String Temp=getString(R.string.DeviceName).substring(0,getString(R.string.DeviceName).length()-1).toString()+getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EDeviceName.requestFocus();
		}else if(DeviceId.equals("")){
			String Temp=getString(R.string.DeviceId).substring(0,getString(R.string.DeviceId).length()-1).toString()+getString(R.string.Error_Null);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EDeviceId.requestFocus();
		}else if(DeviceId.length()!=16){
			String Temp=getString(R.string.Error_iDLength);
			Toast.makeText(this, Temp, Toast.LENGTH_SHORT).show();
			EDeviceId.requestFocus();
		}else{
			// One-slot array used as an out parameter: after the call its element holds the reply
			// text on success or the error code on failure.
			String FanHuiStr[]=new String[1];
			Boolean t=lhNetClient.AddDevice(String.valueOf(lhBaseUserInfo.UserId), DeviceName, DeviceId, FanHuiStr);
			if(t){
				Log.v("test",getString(R.string.AddReturnValue)+FanHuiStr[0].toString());
				// The success reply is split on '#', so a reply "7#X" gives id "7" and DeviceID
				// "X".
				String temp[]=FanHuiStr[0].toString().split("#");
				lhBaseUserInfo.AddUserDeviceList(temp[0].toString(), temp[1].toString(), DeviceName);
				fanhuiOk(temp[0].toString(),temp[1].toString(),DeviceName);
				lhLogs.addLogTxt(getString(R.string.Add_Device)+" "+DeviceName+" "+getString(R.string.Sys_ok));
			}else{
				SetLoginError(FanHuiStr[0]);
			}
		}
	}
	
	//code: -1 2 3 4 5 6
	private void SetLoginError(String Info){
		Log.v("test","add devive fall:"+Info);
		int Type=Integer.valueOf(Info);
		switch(Type){
		case -1: tv.setText(getString(R.string.Fail_netSend).toString());break;
		case 2: tv.setText(getString(R.string.Fail_data).toString());break;
		case 3: {
			tv.setText(getString(R.string.Fail_NoID).toString());
			Toast.makeText(this, getString(R.string.Fail_NoID).toString(), Toast.LENGTH_SHORT).show();
		};break;
		case 4: {
			tv.setText(getString(R.string.Fail_NoYesHave).toString());
			Toast.makeText(this, getString(R.string.Fail_NoYesHave).toString(), Toast.LENGTH_SHORT).show();
			};break;
		case 5: {
			tv.setText(getString(R.string.Fail_NoBangding).toString());
			Toast.makeText(this, getString(R.string.Fail_NoBangding).toString(), Toast.LENGTH_SHORT).show();
		};break;
		case 6: {
			tv.setText(getString(R.string.Fail_ExitSystemReLogin).toString());
			Toast.makeText(this, getString(R.string.Fail_ExitSystemReLogin).toString(), Toast.LENGTH_SHORT).show();
		};break;
		}
	}
	
	private void CloseFrm(){
		finish();
	}
	
	/**
	 * This sets result code 0 with the id, device id and name as extras, tagged TypeStr
	 * "addDeviceOk". Finishing then hands them to the activity that started this one.
	 */
	private void fanhuiOk(String id,String DeviceID,String DeviceName) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("TypeStr", "addDeviceOk");
		intent.putExtra("id", id);
		intent.putExtra("DeviceID", DeviceID);
		intent.putExtra("DeviceName", DeviceName);
		this.setResult(0, intent);
		finish();
	}
}
