/*
 * Creates a sub-user. It checks the form fields in a fixed order, sends them with
 * lhNetClient.SendRegUser2, and on success records and logs the new user. It then returns result
 * code 1 with the new id and names. Check failures appear as toasts, while server failures appear
 * as mapped text in tvError. initButton must run before any click, because AddSubUser reads every
 * edit field it looks up.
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
import com.braderio.lhBaseUserInfo;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

public class frmadduser extends Activity {
	
	EditText EUserName,EUserPass,EUserPassQ,EUserRealN,EUserEmail,EUserMob,EUserAddr;
	Button btnAdd,btnCancel;
	View.OnClickListener btnClick;	
	TextView tvError;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmadduser);		
		initTV();
		initButton();
	}
	
	private void initTV()
	{
		tvError=(TextView)findViewById(R.id.tvadd);
		tvError.setText("");
	}
	private void initButton()
	{
		btnAdd=(Button)findViewById(R.id.btnadd_OK);
		btnCancel=(Button)findViewById(R.id.btnadd_Cancel);
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btnAdd) {
					AddSubUser();
				}
				else if(v==btnCancel)
				{
					GotoReturn();
				}	
			}
		};
		btnAdd.setOnClickListener(btnClick);
		btnCancel.setOnClickListener(btnClick);
		EUserName=(EditText)findViewById(R.id.etadd_UserName);
		EUserPass=(EditText)findViewById(R.id.etadd_UserPass);
		EUserPassQ=(EditText)findViewById(R.id.etadd_PassConfirm);
		EUserRealN=(EditText)findViewById(R.id.etadd_RealName);
		EUserEmail=(EditText)findViewById(R.id.etadd_Email);
		EUserMob=(EditText)findViewById(R.id.etadd_Phone);
		EUserAddr=(EditText)findViewById(R.id.etadd_Address);

	}
	private void GotoReturn()
	{
		finish();
	}
	private void AddSubUser()
	{
		// This call does not empty the displayed text, so an earlier server error stays visible
		// until another failure replaces it.
		tvError.clearComposingText();
		Log.v("OK!!!!!!!","addSubUser-ClearTheTips");
  		String userName=EUserName.getText().toString().trim().toString();
  		String userPass=EUserPass.getText().toString().trim().toString();
  		String userPassQ=EUserPassQ.getText().toString().trim().toString();
  		String userRealN=EUserRealN.getText().toString().trim().toString();
  		String userEmail=EUserEmail.getText().toString().trim().toString();

  		String usermob=EUserMob.getText().toString().trim().toString();
  		String userAddr=EUserAddr.getText().toString().trim().toString();
  		// Only the first failing check reports. The order is name, password, confirmation, match,
  		// length, email and mobile. Real name and address may be empty.
  		if (userName.equals(""))
  		{
			
  			String Temp=getString(R.string.tvadd_username).substring(0, getString(R.string.tvadd_username).length()-1).toString()+getString(R.string.Error_Null);
            Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserName.requestFocus();
  		}
  		else if (userPass.equals(""))
  		{
  			String Temp=getString(R.string.app_UserPass).substring(0, getString(R.string.app_UserPass).length()-1).toString()+getString(R.string.Error_Null);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserPass.requestFocus();
  		}
  		else if (userPassQ.equals(""))
  		{
  			String Temp=getString(R.string.app_UserPass).substring(0, getString(R.string.app_UserPass).length()-1).toString()+getString(R.string.Error_Null);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserPassQ.requestFocus();
  		}
  		else if (!(userPass.equals(userPassQ)))
  		{
  			Toast.makeText(this, getString(R.string.Error_PassIsNot).toString(), Toast.LENGTH_SHORT).show();
  			EUserPassQ.requestFocus();
  		}
  		else if (userPass.length()>20)
  		{
  			String Temp=getString(R.string.app_UserPass).substring(0, getString(R.string.app_UserPass).length()-1).toString()+getString(R.string.Error_Null);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserPass.requestFocus();
  			
  		}
  		else if (userEmail.equals(""))
  		{
  			String Temp=getString(R.string.User_Email).substring(0, getString(R.string.User_Email).length()-1).toString()+getString(R.string.Error_Null);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserEmail.requestFocus();
  		}
  		else if (!lhBaseDll.isemail(userEmail))
  		{
  			String Temp=getString(R.string.User_Email).substring(0, getString(R.string.User_Email).length()-1).toString()+getString(R.string.Error_Str);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserEmail.requestFocus();
  		}
  		else if (usermob.equals(""))
  		{
  			String Temp=getString(R.string.User_Mob).substring(0, getString(R.string.User_Mob).length()-1).toString()+getString(R.string.Error_Null);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserMob.requestFocus();
  		}
  		else if (!lhBaseDll.ismob(usermob))
  		{
  			String Temp=getString(R.string.User_Mob).substring(0, getString(R.string.User_Mob).length()-1).toString()+getString(R.string.Error_Str);
  			Toast.makeText(this,Temp,Toast.LENGTH_SHORT).show();
  			EUserMob.requestFocus();
  		}
  		else
  		{
  		  String[] FanHuiStr=new String[1];
  		  // The request runs on the UI thread inside the click handler. The one-slot array
  		  // receives the new user id on success or a numeric error code on failure.
  		  Boolean t=lhNetClient.SendRegUser2(userName, userPass, userRealN, userEmail, usermob, userAddr, FanHuiStr);
          if (t==true)
           {
        	  // The returned id is both added to the local sub-user list and handed back to the
        	  // caller.
        	  lhBaseUserInfo.AddNextUserList(FanHuiStr[0],userName,userRealN); 
        	  lhLogs.addLogTxt(getString(R.string.Sys_Add)+" "+getString(R.string.Sys_NextUser)+" "+userName+" "+getString(R.string.Sys_ok));
        	  
        	  String UserID = FanHuiStr[0];
        	  fanhuiOk(UserID,userName,userRealN);
        	  
           }
           else   
           {
          	 SetErrorStr(FanHuiStr[0]);
           }
  		}
	}
	/**
	 * Sets result code 1 with TypeStr "addUserOk", the id and both names, then finishes, so an
	 * activity that started this one for a result can add the user without reloading.
	 */
	private void fanhuiOk(String id,String nextUserName,String nextRealName)
	{
		Intent intent = new Intent();  
		intent.setClass(frmadduser.this, FrmMyNextUserList.class);      
		intent.putExtra("TypeStr", "addUserOk");
		intent.putExtra("id", id);      
		intent.putExtra("nextUserName", nextUserName); 
		intent.putExtra("nextRealName", nextRealName); 

		frmadduser.this.setResult(1, intent);   
		frmadduser.this.finish();
	}
	private void GotoAllocationDevices()
	{
		Intent tt=new Intent(this,frmallocationdev.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
  		finish();
	}
	/**
	 * The whole string is parsed as an integer. For example, "5" shows Fail_Mob and focuses the
	 * mobile field. Codes with no case, such as -2, leave tvError unchanged, and non-numeric text
	 * throws NumberFormatException.
	 */
	private void SetErrorStr(String Info)
	{
		Log.v("test", "AddSubUserfall");
  		int Type=Integer.valueOf(Info);
  		switch(Type)
  		{
  		  case -1:
 	   		tvError.setText(getString(R.string.Fail_netSend).toString());	
 	   		break;
  		  case 2:
  			tvError.setText(getString(R.string.Fail_data).toString());
  			  break;
  		  case 3:
  			tvError.setText(getString(R.string.Fail_UserName).toString());
  			EUserName.requestFocus();
  			  break;
  		  case 4:
  			tvError.setText(getString(R.string.Fail_Email).toString());
  			EUserEmail.requestFocus();
  			  break;
  		  case 5:
  			tvError.setText(getString(R.string.Fail_Mob).toString());
  			EUserMob.requestFocus();
  			  break;
  		  case 6:
  			tvError.setText(getString(R.string.Fail_NumLimited).toString());
  			  break;
  		}
	}
}
