/*
 * Background service that keeps a socket session to the server alive and turns queued alarm and
 * message strings into notifications and broadcasts. Creating it opens the shared database helper
 * and starts two worker threads. The first loops over the login state and, while
 * lhBaseDll.IsCheckNet is set, rebuilds lhBaseDll.sclient, registers, logs in and refreshes the
 * device list. The second drains three static queues and posts each item to handlerAlarm, which
 * dispatches on arg1 to notification or broadcast code. The threads and outside callers coordinate
 * through static flags such as IsCheckNet and the volatile loop flags that onDestroy clears.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velrorel.lhSocket;
import com.braderio.DBSqlConnection;
import com.braderio.IhornNetClient;
import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;
import com.braderio.lhNetClient;
import com.braderio.lhalarmMessage;

import java.util.List;

/*
 * 网络维护
 */
public class lhCheckNetServer extends Service {

	static final int MSG_SAY_HELLO = 1;
	static final int MSG_Start = 2;
	public String Tag = "lhCheckNetServer";//调试TAG
	/**
	 * Result of the last login call in the check-net loop; it is reset to false at the start of
	 * every reconnect attempt.
	 */
	public boolean isBangDingOk = false;  
	/**
	 * Returned from onBind so that clients in the same process can reach this service through
	 * getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	//消息相应
	Handler handlerAlarm = new Handler() {
		// Runs on the thread that created the service, so the worker threads post here to reach
		// notification and broadcast code. arg1 picks the action: 1 is an alarm, 2 is a
		// network-state broadcast, 3 is the exit broadcast and 4 is a socket command reply. obj
		// carries the queued string for every case except 3.
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			String StrTemp;
			if (msg.arg1 == 1) {//
				StrTemp = msg.obj.toString();
				ShowAlarmInfoEvent(StrTemp,1);
			} else if (msg.arg1 == 2){//发送广播信息
				StrTemp = msg.obj.toString();
				sendCustomBroadcastNet(StrTemp);
			}  else if (msg.arg1 == 3){//
				//退出
				sendCustomBroadcastNet2();
			}   else if (msg.arg1 == 4){//Socket 命令返回
				StrTemp = msg.obj.toString();
				System.out.println("handlerAlarm"+StrTemp);
				ShowAlarmInfoEvent(StrTemp,2);
			}
		}
	};
	/*
	 *  Service 初始 
	 */
	@Override
	public void onCreate() {
		Log.i(Tag,"Server Create");
		FirstStartServer();
	}	
	/*
	 * 第一次启动 
	 */
	private void FirstStartServer()
	{
		//打开数据库Url AlarmMessage
		if (lhDataDll.helper == null) {
			// The helper is static and shared: it is created only when absent and is closed in
			// onDestroy.
			lhDataDll.helper = new DBSqlConnection(this);
		}		
		lhDataDll.initCopyDb(this);//初始化数据库 地址AlarmMessage
		// Setting IsCheckNet before the thread starts sends its first logged-in pass straight into
		// the connect branch.
		lhBaseDll.IsCheckNet = true;//默认检测网络		
		ThreadCheckNetB = true;//自检方法线程
		StartCheckNetInfo();
		StartShowAlarm();
	}	
	/*
	 * 当系统开始调用 服务时
	 */
	public void onStart(Intent intent, int startId) {
		Log.i(Tag,"onStart");
		super.onStart(intent, startId);
	}	
	/*
	 *  
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Tag,"Received start id " + startId + ": " + intent);
		// A null intent means the system restarted the service (it is START_STICKY), so a
		// reconnect is forced.
		if(intent == null)
			lhBaseDll.IsCheckNet = true;	
		// START_STICKY asks the system to recreate the service after it is killed, and that
		// recreation delivers the null intent handled above.
		return START_STICKY;
	}
	/*
	 * 
	 */
	public void onDestroy() {
		Log.i(Tag,"Server Destroy");
		if (lhDataDll.helper != null) {
			lhDataDll.helper.close();
		}
		// The loop flags are cleared rather than the threads interrupted, so each loop ends only
		// after its current sleep and pass finish.
		StopCheckNet();
		StopShowAlarmThread();
	}
	/*
	 * 
	 */
	public boolean StartCheckNet(){
		// This only raises the flag. The check-net thread reconnects on its next pass, so the
		// return value is always true.
		lhBaseDll.IsCheckNet = true;
		return true;
	}			
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	public class LocalBinder extends Binder {
		/*
		 * 返回服务对象
		 */
		lhCheckNetServer getService() {
			return lhCheckNetServer.this;
		}
	}	
	/*
	 * 处理 Socket 和 MSG
	 */
	private void ShowAlarmInfoEvent(String StrTemp,int type)
	{
		//判断当前项目 是否在首页
		try
		{
			// A status-bar notification is raised only when the top activity's class name does not
			// contain com.lanrator.
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			@SuppressWarnings({ "deprecation", "unchecked" })
			List<ActivityManager.RunningTaskInfo> cinfo = manager.getRunningTasks(1);
			// Any exception ends handling at the point where it is thrown, without rethrowing.
			// Examples are an empty task list or a string with fewer '#' fields than are read
			// below.
			ComponentName component = cinfo.get(0).topActivity;
			String PageName = component.getClassName();
			String[] temp = StrTemp.split("#");
			// For type 1 alarms, fields 0 and 1 are checked with lhBaseDll.isExList. An alarm it
			// reports as existing gets neither a notification nor a broadcast. Field 1 is also the
			// id passed to GetCid for the notification text.
			if(type == 1)
			{
				boolean isex = lhBaseDll.isExList(temp[0].toString(),temp[1].toString());
				if(!isex)
				{
					if (!PageName.contains("com.lanrator")) 
					{
						String memo = lhDataDll.GetCid(temp[1].toString()).trim().toString();
						ShowNo(temp[1].toString(),memo);
					}
					sendCustomBroadcastAlarm(StrTemp,type);
				}
			}else if(type == 2) //其他消息
			{
				// Type 2 messages are always broadcast first; fields 1 and 2 become the
				// notification's title and body.
				sendCustomBroadcastAlarm(StrTemp,type);
				if(!PageName.contains("com.lanrator"))
				{
					String[] tempmm = StrTemp.split("#");	
					ShowMessage(tempmm[1],tempmm[2]);
				}
				
			}
		}
		catch(Exception ex)
		{

		}
	}		
	/*
	 * 通知警报
	 */
	private void ShowNo(String Cid,String memo)
	{
		// The memo looked up for the id is replaced by the language1 string when the id equals
		// that string or one of the two fixed codes.
		if(Cid.equals(this.getString(R.string.language1)) || Cid.equals("401") || Cid.equals("441"))
		{
			memo = this.getString(R.string.language1);
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.alarmred;// 图标
		notification.tickerText = this.getString(R.string.Sys_Warning)+memo;// 状态栏显示的通知文本提示
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.defaults |= Notification.DEFAULT_VIBRATE; 
		// Android reads this as alternating off and on durations in milliseconds: wait 0, vibrate
		// 100, pause 200, vibrate 300.
		notification.vibrate = new long[] {0, 100, 200, 300}; 
		Intent intent = new Intent(this, FrmAlarmList.class);// 点击后转向的界面
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
		// and updates it in place.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, this.getString(R.string.Sys_Warning)+":", memo, pendingIntent); // 通知窗口
		// Notification id 1 is also used by ShowMessage, so a new alarm or message replaces
		// whichever notification is showing instead of adding another.
		manager.notify(1, notification); // 发送通知(通知快捷栏)
	}
	/*
	 * 通知消息
	 */
	private void ShowMessage(String title,String Body)
	{
		// Built the same way as ShowNo, except that the ticker shows the title and the expanded
		// text shows Body.
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.alarmred;// 图标
		notification.tickerText = title;// 状态栏显示的通知文本提示
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.defaults |= Notification.DEFAULT_VIBRATE; 
		notification.vibrate = new long[] {0, 100, 200, 300}; 
		Intent intent = new Intent(this, FrmAlarmList.class);// 点击后转向的界面
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, this.getString(R.string.Sys_Warning)+":", Body, pendingIntent); // 通知窗口
		manager.notify(1, notification); // 发送通知(通知快捷栏)
	}	
	/**
	 * Reconnect counter read by ThreadSleepTimeLink. The check-net loop sets it to 1 after a
	 * successful login and to 0 on each pass that requests no reconnect.
	 */
	private int LinkNmu = 0;
	/**
	 * Exclusive upper bound for the random multiplier used before registration. With 2,
	 * (int)(Math.random()*2) is 0 or 1, so the wait is 200 or 400 ms.
	 */
	private int maxvalue = 2;
	/**
	 * Declared volatile so that the value written by StopCheckNet from onDestroy is seen by the
	 * worker loop.
	 */
	public volatile boolean ThreadCheckNetB = true;
	Thread StartNetthread = null;
	/*
	 * 自检网络是否有报文接收
	 */
	private void StartCheckNetInfo() {
		if (StartNetthread == null) {
			ThreadCheckNetB = true;
			StartNetthread = new Thread() {
				public void run() {
					while (ThreadCheckNetB) {
						//判断是否登录 
						lhBaseUserInfo.GetUserLoginValue(lhCheckNetServer.this);
						// GetUserLoginValue refreshes LoginValue. Any value other than 1 makes the
						// thread idle about 1 s per pass: 500 ms here plus the 500 ms at the end.
						if(lhBaseUserInfo.LoginValue == 1)
						{
							//登 录网 络断开 这里应该重连
							if (lhBaseUserInfo.IsLogin) {
								//测试
								if(lhBaseDll.PTest == 1)
								{
									if(lhBaseDll.ServerIP.equals("172.16.0. 152"))
									{
										lhBaseUserInfo.IsLogin = false;
										lhBaseDll.IsCheckNet = false;
									}
								}																
								// IsCheckNet set means a reconnect is wanted: the old socket is
								// stopped, a new one is started, and registration then login run
								// in that order. The flag is cleared as soon as registration
								// succeeds and raised again if login fails, so the next pass
								// retries.
								if (lhBaseDll.IsCheckNet) {
									// Wraps the counter long before it could overflow an int.
									if (LinkNmu > 100000)
										LinkNmu = 1;
									isBangDingOk = false;
									if (LinkNmu != 1)
										ThreadSleepTimeLink();										
									// With no network the pass only waits 2 s and leaves
									// IsCheckNet set.
									boolean tNet = lhBaseDll.isConn(lhCheckNetServer.this);
									if (tNet) {
										if (lhBaseDll.sclient == null) {
											lhBaseDll.sclient = new lhSocket();
											lhBaseDll.sclient.StartSocket(lhBaseDll.ServerIP, lhBaseDll.ServerPort);
											ThreadSleepTime(200);
										} else {
											lhBaseDll.sclient.StopSocketClient();//发送 STOP 并停止处理 接收线程
											lhBaseDll.sclient = null;
											ThreadSleepTime(50);
											lhBaseDll.sclient = new lhSocket();
											lhBaseDll.sclient.StartSocket(lhBaseDll.ServerIP, lhBaseDll.ServerPort);
											ThreadSleepTime(200);
										}
										// When islink is false nothing more happens this pass and
										// IsCheckNet stays set, so the next pass rebuilds the
										// socket.
										if (lhBaseDll.sclient.islink) {
											if (LinkNmu > 1) {
												int TempI = (int) (Math.random() * maxvalue);
												ThreadSleepTime((TempI + 1) * 200);
											}
											else
											 ThreadSleepTime(200);												
											boolean t = lhBaseDll.sclient.SendRegNewServer();
											if (t) {  
												lhBaseDll.IsCheckNet = false;
												ThreadSleepTime(100);
												isBangDingOk = lhBaseDll.sclient.SendLoginServer();
												//绑定失败当成登录失败处理
												System.out.println("lhBaseDll.sclient.SendLoginServer  "+isBangDingOk);
												if(isBangDingOk)
												{
													//更新设备列表
													SendGetDeviceList();
													ThreadSleepTime(100);
													// Netqueue entries reach handlerAlarm through the
													// alarm thread as arg1 2 and are broadcast as
													// NetStr. The value is "0" after a successful login
													// and "1" after a failed one.
													lhBaseDll.Netqueue.offer("0");//向队列中添加
													lhBaseDll.isNetLink = true;
													LinkNmu = 1;
												}else
												{
													String[] FanHuiStr = new String [1];
													// SendDelUser gets a one-element array for its
													// reply, which is not read afterwards.
													lhNetClient.SendDelUser(FanHuiStr);
													lhBaseDll.Netqueue.offer("1");
													lhBaseDll.IsCheckNet = true;
												}
											} else {														
												ThreadSleepTime(100);
												lhBaseDll.IsCheckNet = true;
											}
										}											
									} else											
										ThreadSleepTime(2000);								
								}else{
									// Connected state: the network is checked about once a second.
									// When it drops, the command socket is closed, receivers get
									// NetStr "1" and IsCheckNet is raised so that the next pass
									// reconnects.
									ThreadSleepTime(1000);
									//网络连接测试
									boolean tNet = lhBaseDll.isConn(lhCheckNetServer.this);
									if (!tNet) {
										//通知网络断下
										lhBaseDll.sclient.isLogin = false;
										lhBaseDll.sclient.CloseCmdSocket();
										sendCustomBroadcastNet("1");
										lhBaseDll.IsCheckNet = true;
									}									
									// Resetting to 0 makes the next reconnect call
									// ThreadSleepTimeLink first, which sleeps 10 ms and moves the
									// count to 1.
									LinkNmu = 0;
								}							
							} else {//重登录 
								// Not logged in: every 2 s, if the network is up, a relogin is
								// tried. Success raises IsCheckNet so that the following pass
								// opens the socket.
								ThreadSleepTime(2000);
								boolean tNet = lhBaseDll.isConn(lhCheckNetServer.this);
								if (tNet) {
									boolean tlogin = lhBaseDll.reloginAccessServer(lhCheckNetServer.this);
									if(tlogin)
										lhBaseDll.IsCheckNet = true;
								}
							}
						}else
						{
							ThreadSleepTime(500);
						}
						ThreadSleepTime(500);
					}
				}
			};
		}
		StartNetthread.start();
	}	
	/*
	 * 休眠,线程
	 */
	public void ThreadSleepTimeLink()
	{
		// The wait grows with the count, and the count then advances: 0 or below sleeps 10 ms, 1
		// to 60 sleep 500 ms, 61 to 120 sleep 1000 ms, and above 120 sleep 2000 ms. For example, a
		// count of 61 sleeps 1 s and becomes 62.
		if(LinkNmu > 100000)
			LinkNmu = 0;
		if(LinkNmu > 120)
		{
			LinkNmu++;
			ThreadSleepTime(2000);
		}
		else if(LinkNmu > 60)
		{
			LinkNmu++;
			ThreadSleepTime(1000);
		}else if(LinkNmu > 0)
		{
			LinkNmu++;
			ThreadSleepTime(500);
		}else{
			LinkNmu++; 
			ThreadSleepTime(10);
		}
	}	
	public void ThreadSleepTime(int time)
	{
		// The interruption is swallowed, so a sleep cut short just returns early with the thread's
		// interrupt status cleared.
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {}
	}
	public void StopCheckNet()
	{
		ThreadCheckNetB = false;
	}	
	/*
	 * 设备绑定
	 */
	public boolean SendBangDinghh()
	{
		boolean bound = false;
		// Tries SendBangDing up to 10 times with a 40 ms pause after each failure, so ten failures
		// add 400 ms of sleeping.
		for(int t = 0;t<10;t++)
		{
			boolean tt = SendBangDing();
			if(tt)
			{
				bound = true;
				break;
			}else
			{
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) { 
				}
			}
		}
		return bound;
	}
	
	public boolean SendBangDing()
	{
		String DeviceID = "";
		lhBaseUserInfo.UserName = lhBaseUserInfo.GetUserName(this);
		String[] FanHuiStr = new String [1];
		// With an empty device list nothing is sent and the method reports true.
		if(lhBaseUserInfo.MyDeviceList.size() > 0)
		{
			for(int i =0;i<lhBaseUserInfo.MyDeviceList.size();i++)
			{
				// Builds "id#id#" with a trailing '#', which the substring below removes. For
				// example, ids 1202 and 1401 give "1202#1401".
				DeviceID = String.format("%s%s#", DeviceID,lhBaseUserInfo.MyDeviceList.get(i).DeviceID);
			}
			if(DeviceID.length() > 0)
				DeviceID = DeviceID.substring(0, DeviceID.length()-1).toString();
			// On success FanHuiStr[0] holds the reply, which SaveDeviceList parses.
			boolean S = lhBaseDll.sclient.SendBangDing2(lhBaseUserInfo.UserName, DeviceID,FanHuiStr);
			if(S)
			{
				SaveDeviceList(FanHuiStr[0].toString());
				return true;
			}
			return false;
		}
		return true;
	}
	public boolean SendGetDeviceList()
	{
		String[] FanHuiStr = new String [1];
		// The request key is "UserId#UserName". The reply in FanHuiStr[0] is handed to
		// SetDeviceFanhuiValue only when the call succeeds.
		boolean S = IhornNetClient.GetDeviceList(String.format("%s#%s", lhBaseUserInfo.UserId,lhBaseUserInfo.UserName), FanHuiStr);
		boolean t = false;
		if(S)
		{
			lhBaseUserInfo.SetDeviceFanhuiValue(FanHuiStr[0].toString());
			t = true;
		}		
		return t;
	}
	/*
	 * 解析设备状态
	 * [0] 名称
	 * [1] 报警
	 * [2] 网络离线 
	 */
	public void SaveDeviceList(String DeviceValueInfo)
	{
		// 1202#0#0$1401#0#1$5001#0# $
		String[] temp2 = DeviceValueInfo.split("\\$");
		if(temp2.length > 0)
		{
			for(int i=0;i<temp2.length;i++)
			{
				String S = temp2[i].toString();
				String[] temp3 = S.split("#");
				// Records without exactly three '#' fields are skipped. In the example above,
				// "5001#0# " keeps a space as its third field, and split drops the empty text
				// after the last '$'.
				if(temp3.length == 3)
				{
					//设置状态 //temp3[0]:设备ID //temp3[1]:报警 
					lhBaseUserInfo.EditAlarmValue(temp3[0].toString(), temp3[1].toString());
					//设置网络 temp3[0]:设备ID //temp3[2]:网络
					lhBaseUserInfo.EditDeviceNetValue(temp3[0].toString(), temp3[2].toString());
				}	
			}
		}		
	}
	/*
	 * 
	 */
	Thread ShowAlarmThread = null;
	private void StartShowAlarm() {
		if (ShowAlarmThread == null) {
			ShowAlarmThread = new Thread() {
				public void run() {
					// Each pass drains the alarm queue under its lock, then Netqueue, then
					// Messagequeue, with a 50 ms sleep between the stages.
					while (ThreadAlarmValue) {
						try {
							DoGetMessage();
							Thread.sleep(50);
							while((QuerStrTest = lhBaseDll.Netqueue.poll()) != null)
							{
								// handleMessage reads only arg1; the what and arg2 values just
								// mirror it.
								Message m2 = handlerAlarm.obtainMessage(2, 2, 2, QuerStrTest);
								handlerAlarm.sendMessage(m2);
							}
							Thread.sleep(50);
							while((QuerStrTest = lhalarmMessage.Messagequeue.poll()) != null)
							{
								Message m4 = handlerAlarm.obtainMessage(4, 4, 4, QuerStrTest);
								handlerAlarm.sendMessage(m4);
							}
						}
						catch (InterruptedException e) {
						}
					}
				}
			};
		}
		ShowAlarmThread.start();
	}
	/*
	 * 取出报警队列中的消息并交给 handlerAlarm
	 */
	private String QuerStrTest = "";
	/**
	 * Called only from the alarm thread, so QuerStrTest is shared only with that thread's other
	 * drains. The finally releases the queue lock even when posting throws. "exitLogin" becomes an
	 * arg1 3 message; every other string becomes an arg1 1 alarm.
	 */
	private void DoGetMessage() {
		lhalarmMessage.lock.lock();
		try {						
			while((QuerStrTest = lhalarmMessage.queue.poll()) != null)
			{
				System.out.println("DoGetMessage   "+QuerStrTest);
				if(QuerStrTest.equals("exitLogin"))
				{
					Message m3 = handlerAlarm.obtainMessage(3, 3, 3, QuerStrTest);
					handlerAlarm.sendMessage(m3);
				}else
				{
					Message m1 = handlerAlarm.obtainMessage(1, 1, 1, QuerStrTest);
					handlerAlarm.sendMessage(m1);
				}
			}
		} catch (Exception ex) {

		} finally {
			lhalarmMessage.lock.unlock();
		}
	}
	/**
	 * Cleared by StopShowAlarmThread from onDestroy; the alarm loop exits at its next check.
	 */
	public volatile Boolean ThreadAlarmValue = true;
	public void StopShowAlarmThread()
	{
		ThreadAlarmValue = false;
	}
	/*
	 * 判断传进的包名的activity是否存在
	 */
	private boolean GetIsExitActive()  
   {  
       Intent intent = new Intent();
       // Returns true only when an activity named FrmDeviceValue in package com.lanrator resolves
       // through the package manager.
       intent.setClassName("com.lanrator", "FrmDeviceValue");  
       if (getPackageManager().resolveActivity(intent, 0) == null){  
       } else {
    	   return true;
       }
       return false;
   }
	/*
	 * 
	 */
	private void sendCustomBroadcastAlarm(String StrTemp,int type) {  
		System.out.println("sendCustomBroadcastAlarm"+StrTemp);
	   String address  = "com.lanrator.customMsg"; // 声明自定义广播的广播地址  
	   Intent intent = new Intent(address); // 创建Intent对象  
	   Bundle bundle = new Bundle();  
	   // Receivers read the "bundle" extra: RecvMessageType is "1" or "2", and the raw queued
	   // string is under "Alarm".
	   bundle.putString("RecvMessageType",String.format("%d", type));//message 的类型，1.报警2.其他消息	   
	   bundle.putString("Alarm", StrTemp);
	   intent.putExtra("bundle", bundle); // 通过Intent携带数据用于广播发送  
	   // Alarms and messages go only to this app's own receivers.
	   intent.setPackage(getPackageName());
	   sendBroadcast(intent); // 通过Intent发送广播消息  
	}  
	
	private void sendCustomBroadcastNet(String NetType) {  
	   // Carries the network state under NetStr inside the "bundle" extra. Unlike the alarm
	   // broadcast, it is not limited to this package.
	   String address  = "com.lanrator.NetLink"; // 声明自定义广播的广播地址  
	   Intent intent = new Intent(address); // 创建Intent对象  
	   Bundle bundle = new Bundle();  
	   bundle.putString("NetStr", NetType);
	   intent.putExtra("bundle", bundle); // 通过Intent携带数据用于广播发送  
	   sendBroadcast(intent); // 通过Intent发送广播消息  
	}	
	private void sendCustomBroadcastNet2() {  
	   // The exit broadcast goes out with its action only and no extras.
	   String address  = "com.lanrator.Exit"; // 声明自定义广播的广播地址  
	   Intent intent = new Intent(address); // 创建Intent对象  
	   Bundle bundle = new Bundle();  
	   sendBroadcast(intent); // 通过Intent发送广播消息  
	}	
	
	
}
