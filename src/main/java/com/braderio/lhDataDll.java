/*
 * Keeps device records in two places at once: the DeviceList table of the SQLite database reached
 * through helper, and the in-memory MyHostHost list. initCopyDb puts a prepared database from the
 * app assets in place on first run, and GetHostList reads every stored device back out. Each write
 * method (AddDevice, DelHost, EditHost...) changes the table first and then calls its T twin,
 * which applies the same change to the list by matching DID, so both stay in step. Other methods
 * look up contact-code text in TSB_ContactCode and append rows to LogList. Each method that uses
 * helper, except GetHostList, returns a fallback value or does nothing when helper is null.
 */
package com.braderio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class lhDataDll {
	/**
	 * Shared in-memory device list; it is never assigned in this class, so it must be set before
	 * IsExiet, AddDeviceT or the other list methods run, since they index it directly.
	 */
	public static   List<DeviceHostList> MyHostHost;//我的设备列表
	/**
	 * Database connection used by the table methods; while it is null most of them return "" or
	 * false instead of touching the database.
	 */
	public static DBSqlConnection helper;
	
	/**
	 * Copies the prepared HornDb.db from the app assets into the app's database directory only
	 * when no file exists there yet, so data written on later runs is kept. Any failure is logged
	 * and swallowed, and the caller gets no signal.
	 */
	public static void initCopyDb(Context ct){
		try{
			//拷贝数据库的代码
			//数据库的路径
			final String DATABASE_PATH = ct.getDatabasePath("HornDb.db").getParent();
			//第二步，指定拷贝数据库到的目录
			final String DATABASE_FILENAME = DATABASE_PATH + "/" + "HornDb.db";
			//第三步，判断数据库目录是否存在
			File dir = new File(DATABASE_PATH);
			// mkdir creates only the last directory level, so the parent of the database directory
			// must already exist.
			if(!dir.exists()){
				//如果这个目录不存在，则创建
				dir.mkdir();
			}
			//第四步，判断数据库文件是否存在
			File dbFile = new File(DATABASE_FILENAME);
			if(!dbFile.exists()){
				//则要拷贝
				//得到Assets目录下的我们实现准备好的数据库
				InputStream is = ct.getAssets().open("HornDb.db");
				//此时，我们拿到数据库的输入流
				//创建文件的输出流
				//先写到临时文件，拷完再改名，拷贝中断时不会留下半个数据库
				File tmpFile = new File(DATABASE_FILENAME + ".tmp");
				FileOutputStream fos = new FileOutputStream(tmpFile);
				//将拷贝得到的输入流写入到以上创建的输出流中
				byte[] bs = new byte[8192];	//一次拷贝8K大小
				int temp = -1;
				//循环开始拷贝
				while((temp = is.read(bs)) >0 ){
					//循环读取输入流，如果temp变量值大于0则表示流中存在数据
					fos.write(bs, 0, temp);
				}
				fos.close();
				is.close();
				// The rename happens only after both streams are closed, so dbFile appears
				// complete; if the rename fails, the next call finds no dbFile and copies again,
				// overwriting the leftover .tmp file.
				tmpFile.renameTo(dbFile);
			}
		}
		catch(Exception e){
			Log.e("test", "拷贝数据库出错了");
		}
	}

	
	/**
	 * 根据代码获取编码名称
	 * @param CodeID 编码代码
	 * @return 名称
	 */
	public static String GetCid(String CodeID){
		// Looks up TSB_ContactCode rows whose CodeID contains the given code and returns
		// CodeMemoEn when GetLanage gives 0, otherwise CodeMemo. Returns "" when helper is null
		// and "No Cid" when nothing matches.
		String Rstr="";
		int lan = lhBaseDll.GetLanage();
		if(helper == null){
			Rstr = "";
		}
		else{
			SQLiteDatabase db = helper.getWritableDatabase();
			// The % on both sides makes the match a substring match, so "130" finds both "1130"
			// and "1301". The single column string still yields id, CodeMemo and CodeMemoEn at
			// indexes 0, 1 and 2.
			Cursor c = db.query("TSB_ContactCode", new String[]{"id,CodeMemo,CodeMemoEn"}, "CodeID like ?",new String[]{"%"+CodeID+"%"},null,null,null);
			c.moveToFirst();
			CharSequence[] list = new CharSequence[c.getCount()];	
			if(list.length > 0 ){
				// Each pass overwrites Rstr, so with several matches the last row the cursor
				// returns wins; the array only supplies the row count.
				for(int i=0;i<list.length;i++){
					if(lan == 0){
						Rstr = c.getString(2); //英文
					}
					else{
						Rstr = c.getString(1);
					}
					c.moveToNext();
				}
				c.close();
			}
			else{
				Rstr = "No Cid";
			}
		}
		return Rstr;
	}
	
	/**
	 * 根据CID代码取联系时间的类型
	 * @param CodeID 编码代码
	 * @return 类型
	 */
	public static String GetEventType(String CodeID){
		// Uses the same substring lookup as GetCid but returns the CodeType column (index 1) of
		// the last matching row. It returns "No" when nothing matches and "" when helper is null.
		String Rstr="";
		if(helper == null){
			Rstr = "";
		}
		else{
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = db.query("TSB_ContactCode", new String[]{"id,CodeType"}, "CodeID like ?",new String[]{"%"+CodeID+"%"},null,null,null);
			c.moveToFirst();
			CharSequence[] list = new CharSequence[c.getCount()];	
			if(list.length > 0 ){
				for(int i=0;i<list.length;i++){
					Rstr = c.getString(1);
					
					c.moveToNext();
				}
				c.close();
			}
			else{
				Rstr = "No";
			}
		}
		return Rstr;
	}
	
	/**
	 * 保存添加的设备到数据库
	 * @param DID 设备标识
	 * @param HostName 设备名称
	 * @param NID 网络标识
	 * @param NetValue 网络信号值
	 * @param AlarmValue 报警电量值
	 * @param DeviceType 设备类型
	 * @param DeviceBack 设备背景图
	 * @param isadd 是否同时添加到设备列表
	 * @return 成功 true 失败 false
	 */
	public static  Boolean AddDevice(String DID,String HostName,String NID,String NetValue,String AlarmValue,String DeviceType,String DeviceBack,boolean isadd){
		// Inserts one DeviceList row whose id and DID both hold DID, stamped with the current
		// time. When isadd is true, it then mirrors the device into MyHostHost through AddDeviceT.
		// The result turns false only when helper is null or an exception is thrown; the insert's
		// own return value and AddDeviceT's duplicate refusal do not change it.
		boolean t = true;
		
		
		if(helper == null){
			Log.v("test1", HostName);
			t = false;
		}
		else{
			try{
				Log.v("test2", HostName);
				// hh is the 12-hour field with no AM/PM marker, so 14:05 is written as 02:05;
				// AddLog uses the 24-hour HH.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd   hh:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间
				String strTime = formatter.format(curDate);
				
				ContentValues values = new ContentValues();
				
				values.put("id", DID);
				values.put("DID", DID);
				values.put("DeviceName", HostName);
				values.put("NID", NID);
				values.put("NetValue", NetValue);
				values.put("AlarmValue", AlarmValue);
				values.put("DeviceType", DeviceType);
				values.put("DeviceBack", DeviceBack);
				values.put("CAddTime", strTime);
				
				SQLiteDatabase db = helper.getWritableDatabase();

				db.insert("DeviceList",null,values);
				db.close();
				if(isadd == true){
					AddDeviceT(DID,HostName,NID,NetValue,AlarmValue,DeviceType, DeviceBack);
				}
			}
			catch(Exception e){
				t = false;
			}
		}
		return t;
	}
	
	/**
	 * 添加设备到LIST
	 * @param DID 设备标识
	 * @param HostName 设备名
	 * @param NID 网络ID
	 * @param NetValue 网络信号
	 * @param AlarmValue 电量
	 * @param DeviceType 设备类型
	 * @param DeviceBack 设备背景
	 * @return 成功 true 已存在 false
	 */
	public static Boolean AddDeviceT(String DID,String HostName,String NID,String NetValue,String AlarmValue,String DeviceType,String DeviceBack){
		// Appends a DeviceHostList built from the arguments, with DID as both id and DID and the
		// current time as add time, unless IsExiet already finds that DID. In that case it returns
		// false, so this path never puts two entries with one DID in the list.
		boolean t = true;
		if (IsExiet(DID)==false){
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd   hh:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			String strTime = formatter.format(curDate);
			DeviceHostList rn = new DeviceHostList(DID, DID, HostName, NID, NetValue, AlarmValue, DeviceType, DeviceBack, strTime);
			MyHostHost.add(rn);
		}
		else{
			t = false;
		}
		return t;		
	}
	
	
	/**
	 * 检查设备是否已经存在
	 * @param DID 设备唯一ID号
	 * @return 已存在 true 没有存在 false
	 */
	public static Boolean IsExiet(String DID){
		// Linear scan comparing each entry's DID with equals; it stops at the first match.
		boolean t=false;
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).DID.equals(DID)){
				t = true;
				break;
			}
		}
		
		return t;
	}
	
	/**
	 * 根据NID获取ID
	 * @param NID
	 * @return
	 */
	public static String GetDid(String NID){
		// Returns the DID of the first list entry whose NID equals the argument exactly, or ""
		// when none does; unlike GetExiceNid, this checks memory, not the table.
		String t="";
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).NID.equals(NID)){
				t = MyHostHost.get(i).DID;
				break;
			}
		}
		
		return t;
	}
	
	/**
	 * 根据ID删除数据库保存设备记录
	 * @param DID 设备标识号
	 * @return 成功 true 失败 false
	 */
	public static Boolean DelHost(String DID){
		// Deletes the DeviceList row keyed by id, which AddDevice sets to DID, then removes the
		// entry from MyHostHost. It still returns true when no row or list entry matched.
		boolean t = true;
		if(helper==null){
			t=false;
		}
		else{
			try{
				String where = "id = ?";
				SQLiteDatabase db = helper.getWritableDatabase();
				db.delete("DeviceList", where, new String[]{DID});
				db.close();
				DelHostT(DID);
			}
			catch(Exception e){
				t = false;
			}
		}
		
		return t;
	}
	
	/**
	 * 删除我的设备列表
	 * @param DID 设备ID
	 * @return 
	 */
	public static Boolean DelHostT(String DID){
		// Removes only the first entry with this DID and breaks at once, so the index shift caused
		// by remove never skips an element.
		boolean t = false;
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).DID.equals(DID)){
				MyHostHost.remove(i);
				t = true;
				break;
			}
		}
		
		return t;
	}
	
	/**
	 * 更改设备名称
	 * @param DID 设备标识
	 * @param HostName 主机名
	 * @return 成功 true 失败 false
	 */
	public static Boolean EditHostName(String DID,String HostName){
		// Updates DeviceName in the table row with this id, then the list entry through
		// EditHostNameT. A true result means no exception was thrown, not that a row changed.
		boolean t = true;
		if(helper==null){
			t=false;
		}
		else{
			try{
				String where = " id = ?";
				ContentValues values = new ContentValues();
				values.put("DeviceName", HostName);
				
				SQLiteDatabase db = helper.getWritableDatabase();
				db.update("DeviceList", values, where, new String[]{DID});
				db.close();
				EditHostNameT(DID,HostName);
			}
			catch(Exception e){
				t = false;
			}
		}
		
		return t;
	}
	
	/**
	 * 编辑我的设备列表名称
	 * @param DID 设备ID
	 * @param HostName 名称
	 * @return 成功true 失败 false
	 */
	public static Boolean EditHostNameT(String DID,String HostName){
		boolean t = false;
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).DID.equals(DID)){
				// The entry is changed in place, and set writes back the same object, so any other
				// holder of this DeviceHostList sees the new value too.
				DeviceHostList temp = MyHostHost.get(i);
				temp.DeviceName = HostName;
				MyHostHost.set(i,temp);
				t = true;
				break;
			}
		}
		
		return t;
	}

	/**
	 * 编辑我的设备信号值
	 * @param DID 设备ID
	 * @param NetValue 信号值
	 * @return 成功true 失败 false
	 */
	public static Boolean EditHostNetValue(String DID,String NetValue){
		// Same table-then-list pattern as EditHostName, applied to the NetValue column.
		boolean t = true;
		if(helper==null){
			t=false;
		}
		else{
			try{
				String where = " id = ?";
				ContentValues values = new ContentValues();
				values.put("NetValue", NetValue);
				
				SQLiteDatabase db = helper.getWritableDatabase();
				db.update("DeviceList", values, where, new String[]{DID});
				db.close();
				EditHostNetValueT(DID,NetValue);
			}
			catch(Exception e){
				t = false;
			}
		}
		
		return t;
	}
	/**
	 * 编辑我的设备列表信号值
	 * @param DID 设备ID
	 * @param NetValue 信号值
	 * @return 成功true 失败 false
	 */
	public static Boolean EditHostNetValueT(String DID,String NetValue){
		boolean t = false;
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).DID.equals(DID)){
				DeviceHostList temp = MyHostHost.get(i);
				temp.NetValue = NetValue;
				Log.v("test", "设置设备的网信息:"+DID+" ----  "+NetValue);
				MyHostHost.set(i,temp);
				t = true;
				break;
			}
		}
		
		return t;
	}
	/**
	 * 编辑我的设备电量
	 * @param DID 设备ID
	 * @param AlarmValue 电量
	 * @return 成功true 失败 false
	 */
	public static Boolean EditHostAlarmValue(String DID,String AlarmValue){
		// Same table-then-list pattern, applied to AlarmValue and mirrored by EditHostAlarmValueT.
		boolean t = true;
		if(helper==null){
			t=false;
		}
		else{
			try{
				String where = " id = ?";
				ContentValues values = new ContentValues();
				values.put("AlarmValue", AlarmValue);
				
				SQLiteDatabase db = helper.getWritableDatabase();
				db.update("DeviceList", values, where, new String[]{DID});
				db.close();
				EditHostAlarmValueT(DID,AlarmValue);
			}
			catch(Exception e){
				t = false;
			}
		}
		
		return t;
	}
	
	/**
	 * 编辑我的设备列表电量
	 * @param DID 设备ID
	 * @param AlarmValue 电量
	 * @return 成功true 失败 false
	 */
	public static Boolean EditHostAlarmValueT(String DID,String AlarmValue){
		boolean t = false;
		for(int i=0;i<MyHostHost.size();i++){
			if (MyHostHost.get(i).DID.equals(DID)){
				DeviceHostList temp = MyHostHost.get(i);
				temp.AlarmValue = AlarmValue;
				MyHostHost.set(i,temp);
				t = true;
				break;
			}
		}
		
		return t;
	}	
	
	
	
	/**
	 * 根据代码查找数据库设备记录
	 * @param NID 网络ID
	 * @return 存在 true 不存在false
	 */
	public static Boolean GetExiceNid(String NID){
		// Checks the table, not the list: the result is true when any DeviceList row's NID
		// contains the argument as a substring, so "12" also matches "3120". Only the row count is
		// used.
		Boolean t = false;
		if(helper==null){
			t = false;
		}
		else{
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = db.query("DeviceList", new String[]{"id"}, "NID like ?",new String[]{"%"+NID+"%"},null,null,null);
			c.moveToFirst();
			CharSequence[] list = new CharSequence[c.getCount()];	
			c.close();
			db.close();
			if(list.length > 0 ){
				t = true;
			}
			else{
			
				t = false;
			}
		}
		
		
		return t;
		
	}
	/**
	 * 添加日志记录
	 * @param Name 类名称
	 * @param Body 事件体
	 */
	public static void AddLog(String Name,String Body){
		// Appends one LogList row with the name, body and a 24-hour timestamp; with no helper, the
		// entry is dropped without notice.
		if(helper != null){
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd   HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			String strTime = formatter.format(curDate);
			
			ContentValues values = new ContentValues();
			values.put("CName", Name);
			values.put("Cbody", Body);
			values.put("CDateTime", strTime);
			
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("LogList",null,values);
			db.close();
		}
	}
	
	/**
	 * 获取设备资料列表
	 * @return
	 */
	public static List<DeviceHostList> GetHostList(){
		// Reads every DeviceList row into a new list of DeviceHostList, highest id first; an empty
		// table gives an empty list. helper is used without a null check, so it must be set before
		// this is called.
		List<DeviceHostList> listHost = new ArrayList<DeviceHostList>();
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String[] FROM = { "id","DID","DeviceName", "NID","NetValue","AlarmValue","DeviceType","DeviceBack", "CAddTime"};
		String SOrder="id desc";

		
		Cursor c = db.query("DeviceList", FROM,null,null,null,null,SOrder);
		
		c.moveToFirst();
		CharSequence[] list = new CharSequence[c.getCount()];
		if(list.length > 0){
		
			for(int i=0;i<list.length;i++){
				// list collects the id strings but is not returned; its length only drives the
				// loop.
				list[i]  = c.getString(0);  //Value
				// Column indexes 0 to 8 follow FROM, so they line up with the DeviceHostList
				// constructor arguments in the same order AddDeviceT passes them.
				DeviceHostList rn = new DeviceHostList(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getString(7),c.getString(8));
				listHost.add(rn);
				c.moveToNext();
			}
			c.close();
			return listHost;
			
		}
		else{

			return listHost;
		}
		
		
	}
}
