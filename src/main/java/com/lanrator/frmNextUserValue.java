/*
 * Shows a read-only detail view of a user. The name and real name come from the "HStr" intent
 * extra, and tapping the logo image closes the screen. InitData must run before InitFrm, because
 * the text is built from the fields it fills.
 */
package com.lanrator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class frmNextUserValue extends Activity {
	
	View.OnClickListener btnClick;
	ImageView ivreturn;
	TextView tvAlarmInfo,tvTitle;
	
	private String UName="";
	private String URealN="";
	private String UEmail="";
	private String UMob="";
	private String UAddr="";
	private String UDevValue="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmalarmvalue);
		InitData();
		InitFrm();
	}
	private void InitData()
	{
		// The extra is split on '#', and the first two parts become the name and real name, e.g.
		// "u1#Real Name" gives "u1" and "Real Name". A missing extra or fewer than two parts
		// throws.
		String HStr=getIntent().getStringExtra("HStr");
		String[] UserInfo=HStr.split("#");
		UName=UserInfo[0];
		URealN=UserInfo[1];
	}
	private void InitFrm()
	{
		initAlarmInfo();
		initButton();
	}
	private void initButton()
	{
		ivreturn=(ImageView)findViewById(R.id.ivLogo) ;
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v==ivreturn)
				{GotoReturn();}
				
				
			}
		};
		ivreturn.setOnClickListener(btnClick);	
	}
	private void initAlarmInfo()
	{
		tvTitle=(TextView)findViewById(R.id.tvAppName);
		tvTitle.setText(getString(R.string.tv_nextuserdetailstitle));
		tvAlarmInfo=(TextView)findViewById(R.id.textViewAlarmInfo);
		// Email, mobile and address are never assigned here, so those labels show empty values.
		// The device line always carries the literal " 123 ".
		String Info=getString(R.string.User_Name)+UName+"\n"+"\n";
		Info=Info+getString(R.string.User_RealName)+URealN+"\n"+"\n";
		Info=Info+getString(R.string.User_Email)+UEmail+"\n"+"\n";
		Info=Info+getString(R.string.User_Mob)+UMob+"\n"+"\n";
		Info=Info+getString(R.string.User_Address)+UAddr+"\n"+"\n";
		Info=Info+getString(R.string.DeviceId)+" 123 "+"\n";
		tvAlarmInfo.setText(Info);

	}
	private void GotoReturn()
	{
		finish();
	}
}
