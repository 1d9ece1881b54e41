/*
 * Applies the same input checks and AddDevice call as FrmAddDevice. After a successful add it
 * fetches the user's device list through lhNetClient.GetServerDevice. It moves to MainActivity
 * only when that reply reports status 0. The Add button stays disabled between the add and that
 * check, and it is re-enabled if the check fails. Cancel here ends the whole process rather than
 * just closing this screen.
 */
package com.lanrator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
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
import com.braderio.lhNetClient;

public class FrmAddOneDevice extends Activity {
	Button btnAdd,btnCancel;
	View.OnClickListener btnClick;
	TextView tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.frmaddonedevice);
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
					CloseSystem();
				}
			}
		};
		btnAdd.setOnClickListener(btnClick);
		btnCancel.setOnClickListener(btnClick);
	}
	
	private void AddterDevice(){
		initTV();
		EditText EDeviceName=(EditText)findViewById(R.id.editTextDeviceName);
		EditText EDeviceId=(EditText)findViewById(R.id.editTextDeviceId);
		String DeviceName=EDeviceName.getText().toString().trim().toString();
		String DeviceId=EDeviceId.getText().toString().trim().toString();
		if(DeviceName.equals("")){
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
			String FanHuiStr[]=new String[1];
			Boolean t=lhNetClient.AddDevice(String.valueOf(lhBaseUserInfo.UserId), DeviceName, DeviceId, FanHuiStr);
			if(t){
				// This blocks repeated presses while the follow-up server check runs; it is
				// re-enabled below only when SetAddDeviceOk returns false.
				btnAdd.setEnabled(false);
				try {
					// This pauses the calling thread for 50 ms before querying the server's device
					// list.
					Thread.sleep(50);  //延时
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Boolean ok=SetAddDeviceOk();
				if(ok) GotoMain();
				else btnAdd.setEnabled(true);
			}else{
				SetLoginError(FanHuiStr[0]);
			}
		}
	}
	
	/**
	 * Returns true only when the device-list reply is delivered and its first field is "0"; every
	 * other outcome sets a message and returns false.
	 */
	private Boolean SetAddDeviceOk(){
	    Boolean ok=false;
	    try{
			String FanHuiStr[]=new String[1];
			Boolean t=lhNetClient.GetServerDevice(String.valueOf(lhBaseUserInfo.UserId),FanHuiStr);
			Log.v("test22",FanHuiStr[0]);
			if(t){
				// The reply needs at least three '#'-separated fields, with the first being a
				// status code. For example "0#a#b" succeeds, "3#a#b" reports no server, and any
				// other status leaves ok false with no message.
				String Info[]=FanHuiStr[0].split("#");
				if(Info.length>2){
					String fanhui=Info[0].toString();
					if(fanhui.equals("0")){
						Info[2].toString().split("@");
						ok=true;
					}else{
						if(fanhui.equals("3")){
							Toast.makeText(FrmAddOneDevice.this, getString(R.string.Error_NoServer), Toast.LENGTH_SHORT).show();
							tv.setText(getString(R.string.Error_NoServer));
						}else if(fanhui.equals("4")){
							Toast.makeText(FrmAddOneDevice.this, getString(R.string.Error_Null), Toast.LENGTH_SHORT).show();
							tv.setText(getString(R.string.Error_Null));
						}
					}
				}else{
					tv.setText(getString(R.string.dataerror));
				}
			}else{
					Toast.makeText(FrmAddOneDevice.this, getString(R.string.Fail_netSend), Toast.LENGTH_SHORT).show();
					tv.setText(getString(R.string.Fail_netSend));
			}
        }catch(Exception e){
			// Any exception during the query or the parsing ends with ok false and a generic
			// message, so the caller re-enables Add.
			tv.setText(getString(R.string.exceptionerror));
		}
	    return ok;
	}
	
	
	//code: -1 2 3 4
	private void SetLoginError(String Info){
		Log.v("test","fall");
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
		}
	}
	
	private void GotoDeviceValue(){
		
	}
	
	private void CloseSystem(){
		// This calls ActivityManager.restartPackage for this app's package, then System.exit(0)
		// ends the process, so Cancel leaves the app instead of returning to an earlier screen.
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	am.restartPackage(getPackageName());
    	System.exit(0);
	}

	private void GotoMain(){
		Intent tt = new Intent(this, MainActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought to the
		// front and the activities above it are cleared. finish then removes this screen as well.
		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(tt);
		this.finish();
	}
}
