/*
 * Starts the app's background service when the device finishes booting; onReceive ignores every
 * other broadcast action it receives.
 */
package com.lanrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * 开机自启动BroadcastReceiver . 
 */  
public class BootReceiver extends BroadcastReceiver {  
    static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";  
    static final String custom_ACTION = "com.lanrator.customMsg";
    static final String NetLink_ACTION = "com.lanrator.NetLink";
    static final String Exit_ACTION = "com.lanrator.Exit";

	static final String AlarmMeg="Alarm";
	static final String DeviceValue="DeviceValue";
	static final String RecvMessageType="RecvMessageType";
	static final String NetStr="NetStr";
	static final String BUNDLE="bundle";
	
    @Override  
    public void onReceive(Context context, Intent intent) {  
    	if(intent.getAction().equals(BOOT_ACTION)){
		  Intent myIntent = new Intent();
		  myIntent.setAction("com.lanrator.lhMainServer");
		  // This restricts the intent to this app's own package, which makes the service intent
		  // explicit; newer Android releases reject startService with an implicit intent.
		  myIntent.setPackage(context.getPackageName());
		  context.startService(myIntent);
    	}
    }  
}
