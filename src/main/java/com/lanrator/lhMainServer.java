/*
 * Sticky watchdog service that keeps lhCheckNetServer running while the stored login value is 1.
 * One worker thread polls the running-service list. When lhCheckNetServer is missing, it calls
 * lhBaseDll.reloginAccessServer and, on success, starts that service and sets
 * lhhornBaseDll.mBound. On destruction the service stops its loop and at once asks the system to
 * start itself again.
 */
package com.lanrator;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

import java.util.List;

public class lhMainServer extends Service {

	public String Tag = "lhMainServer";
	
	/**
	 * Declared volatile so that the stop issued from onDestroy is seen by the worker loop.
	 */
	volatile boolean ThreadCheckServer = true;
	Thread CheckSysTemthread = null;
	@Override
	public void onCreate() {
		Log.i(Tag,"lhMainServer Create");
		StartCheckSysServerInfo();
	}
	/*
	 * 
	 */
	public void onStart(Intent intent, int startId) {
		Log.i(Tag,"onStart lhMainServer");
		super.onStart(intent, startId);
	}
	/*
	 * 
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Tag,"Received ServiceHorn start id " + startId + ": " + intent);		
		return Service.START_STICKY;
	}
	/*
	 * 
	 */
	@Override
	public void onDestroy() {
		Log.i(Tag,"lhMainServer Destroy");
		StopCheckServer();
		Intent localIntent = new Intent();
        localIntent.setClass(this, lhMainServer.class); //销毁时重新启动Service
        this.startService(localIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void StartCheckSysServerInfo() {
		if (CheckSysTemthread == null) {
			CheckSysTemthread = new Thread() {
				public void run() {
					while (ThreadCheckServer) {
						lhBaseUserInfo.GetUserLoginValue(lhMainServer.this);
						// When not logged in, printExit only counts and sleeps 2 s, so checking
						// resumes within about that time after login.
						if(lhBaseUserInfo.LoginValue == 1)
						{
							ExitNum = 0;
							try {
								Boolean exit = GetIsExitServer();
								if(!exit)
								{
									System.out.println("GetIsExitServer()   "+exit);
									Boolean tt = reloginAccessServer();
									System.out.println("reloginAccessServer()   "+tt);
									//启动
						       		if(tt)
						       		{
						       			LinkNum = 0;
						       			try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
										}
						       			System.out.println("restart lhCheckNetServer   ");
						       			Intent intentB = new Intent();
						    	        intentB.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    	        intentB.setClass(getApplicationContext(), lhCheckNetServer.class);
						       			if (intentB != null) {
							    	        startService(intentB);
							    	        lhhornBaseDll.mBound = true;
						       			}
						       		}						       		
						       		// LinkNum counts passes since the last successful relogin.
						       		// Past 10, each pass adds 10 s to the closing 1 s wait, so the
						       		// 11th failed pass waits 11 s before the next check.
						       		LinkNum++;
						       		if(LinkNum > 10)
						       			Thread.sleep(10000);
								}else
								{
									Thread.sleep(2000);
								}
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}else
						{
							printExit();
						}	
					}
				}				
			};	
			CheckSysTemthread.start();	
		}
	}
	/**
	 * Counts idle passes while logged out and wraps past 10000.
	 */
	private int ExitNum = 0;
	private void printExit()
	{
		ExitNum++;
		if(ExitNum > 10000)
			ExitNum = 0;
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
	}
	/**
	 * Looks for lhCheckNetServer among up to 50 running services and retries once after 100 ms.
	 * Any exception counts as not running.
	 */
	private boolean GetIsExitServer() {
		//本地内存服务器
		Boolean b = false;
		try
		{
			ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(50);
			b = ServiceIsStart(mServiceList,"com.lanrator.lhCheckNetServer");
			if(!b)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				mServiceList = mActivityManager.getRunningServices(50);
				b = ServiceIsStart(mServiceList,"com.lanrator.lhCheckNetServer");
			}
		}catch(Exception ex)
		{
			b = false;
		}
		if(b)
			return true;
		else
			return false;
	}
	private boolean ServiceIsStart(List<ActivityManager.RunningServiceInfo> mServiceList,String className){  
        boolean mIsWork = false;  
        for (int i = 0; i < mServiceList.size(); i++) {  
            // Compares full class names, so only an exact match counts.
            if (className.equals(mServiceList.get(i).service.getClassName())) {  
                mIsWork = true;  
                break;  
            }  
        }  
        return mIsWork;  
    }  
	private int LinkNum = 0;
	public Boolean reloginAccessServer() {
		return lhBaseDll.reloginAccessServer(this);
	}
	
	private void StopCheckServer() {
		ThreadCheckServer = false;
		// Clearing the reference lets a later StartCheckSysServerInfo build and start a fresh
		// thread.
		CheckSysTemthread = null;
	}
	
	
	
}
