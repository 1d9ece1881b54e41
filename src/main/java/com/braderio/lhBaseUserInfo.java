/*
 * Holds the logged-in user's session as process-wide static fields and fills them from server
 * replies: SetFanhuiValue parses the XML login reply held in FanHuiXml, SetNewFanhuiValue parses a
 * JSON login reply, and SetDeviceFanhuiValue rebuilds the device list from an XML device reply.
 * Each login parser copies the server address and ports into lhBaseDll, and lhBaseDll.PTest
 * decides whether the host comes from the reply or from lhBaseDll.TestServerIP. The add, delete,
 * edit and lookup helpers then work on MyDeviceList and MyUserList, which are null until a parser
 * has created them, so a parser must run first. The rest reads and writes credentials and login
 * flags in the private preferences file named by SET_FILE, and checks the local DeviceList table.
 */
package com.braderio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class lhBaseUserInfo {
	
	public static int SoftVersionNum = 0;
	public static String SoftVersion="";
	
	/**
	 * Name of the private preferences file used by every save and get method below; values already
	 * stored stay under whatever name they were written with.
	 */
	public static final String SET_FILE = "SetUser_Info";
	
	public static String UserName = "";
	public static String UserPass = ""; 
	public static Boolean IsLogin  = false;
	/**
	 * Mirrors the stored SUserLoginValue: GetUserLoginValue parses it from storage, and
	 * SaveUserLoginValue only ever sets 1 or 0.
	 */
	public static int LoginValue = 0;
	/**
	 * Raw login reply read by SetFanhuiValue, which takes no argument, so the caller must assign
	 * this first.
	 */
	public static String FanHuiXml = "";
	
	public static int UserId=0; 
	/**
	 * A value of 4 makes the parsers skip filling the device and sub-user lists.
	 */
	public static int UserType=2;
	public static String HaveServer="Yes";
	public static int HaveDeviceNum=0;
	public static int HaveUserNum=0;
	public static int HostListId=0;
	/**
	 * Defaults until a login parser overwrites these three and copies them into lhBaseDll.
	 */
	public static String ServerIp="192.168.23.78";
	public static int ServerPort=1236;
	public static int DataPort=1236;

	public static String ServerId="13082812100001148";
	
	/**
	 * Both lists are null until a parser creates them, and every helper below dereferences them
	 * without a check.
	 */
	public static List<UserDeviceList> MyDeviceList;
	public static List<UserNextUserList> MyUserList;
	
	public static void SetFanhuiValue(){
		// An empty reply only logs its length and leaves every session field as it was.
		if(FanHuiXml.equals("")){
			Log.v("test", "FanHuiXml长度:"+FanHuiXml.length());
		}
		else{
			Log.i("ban",FanHuiXml);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
    		DocumentBuilder db = null;
    		try {
    			db = dbf.newDocumentBuilder();
    		} catch (ParserConfigurationException e) {
    			e.printStackTrace();
    		}
    		Document doc = null;
    		try {   		
    	        // The text is cut just after the last closing BODY tag, whose 7 characters end at
    	        // endIndex+7, dropping any trailing bytes; a tag starting at index 120 keeps
    	        // characters 0 to 126.
    	        int endIndex = FanHuiXml.lastIndexOf("</BODY>");
    	        int Length =endIndex+7;
				String TempXml = FanHuiXml.substring(0, Length).toString();
				Log.v("test", "长度:"+TempXml.length());
				InputStream mis = String2InputStream(TempXml);
				doc = db.parse(mis);  			
    		} catch (SAXException e) {
    			// Malformed XML returns at once, leaving every field untouched.
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();	
    		}			    		
    		try {
    			Element root = doc.getDocumentElement();  
    			
    			// Only the first MSG element is read, and its attributes are parsed in order, so a
    			// missing or non-numeric one throws into the catch below with the earlier fields
    			// already updated.
    			NodeList ds = root.getElementsByTagName("MSG");
    			Element dss = (Element) ds.item(0);
    				 
    			UserId=Integer.parseInt( dss.getAttribute("Userid").toString());
    			
    			UserType=Integer.parseInt( dss.getAttribute("UserType").toString());
    			HaveDeviceNum=Integer.parseInt( dss.getAttribute("HaveDevice").toString());
    			HaveUserNum=Integer.parseInt( dss.getAttribute("HaveUser").toString());
    			HaveServer=dss.getAttribute("HaveServer").toString();
    			// With PTest 0 the host comes from lhBaseDll.TestServerIP and the reply's ServerIp
    			// is ignored; ServerId and both ports come from the reply in either branch.
    			if(lhBaseDll.PTest ==0)
				 {
    				 ServerId=dss.getAttribute("ServerId").toString();
    				 ServerPort=Integer.parseInt( dss.getAttribute("AppPort").toString()); 
        			 DataPort=Integer.parseInt( dss.getAttribute("DataPort").toString());	 
        			 ServerIp= lhBaseDll.TestServerIP;
				 }
				 else
				 {
	    			ServerIp=dss.getAttribute("ServerIp").toString();
	    			ServerId=dss.getAttribute("ServerId").toString();
	    			ServerPort=Integer.parseInt( dss.getAttribute("AppPort").toString()); 
	    			DataPort=Integer.parseInt( dss.getAttribute("DataPort").toString()); 
				 }
    			
    			Log.v("test", "ServerIp="+ServerIp+ " ServerPort="+ServerPort);	
    			// Pushes the parsed target into lhBaseDll so its connection fields match the
    			// session fields.
    			lhBaseDll.ServerIP = ServerIp;
    			lhBaseDll.ServerPort = ServerPort;
    			lhBaseDll.DBPort = DataPort;
    			// The list is replaced before the UserType check, so a type 4 user ends with an
    			// empty device list rather than the previous one.
    			MyDeviceList = new ArrayList<UserDeviceList>();				
    				
				if(UserType != 4)
				{
	    			// The count only gates the loop; once it is positive every UserDevice element
	    			// is read, whatever number HaveDevice gives.
	    			if(HaveDeviceNum>0)
	    			{
	    				 NodeList dsUserDevice = root.getElementsByTagName("UserDevice");
	    		
	    		  		 for (int i = 0; i < dsUserDevice.getLength(); i++) 
	    		  		 {
	    		  			 Element dsTemp = (Element) dsUserDevice.item(i);
    		  			 	 String id=dsTemp.getAttribute("id"); 
    		  			 	 String DeviceID=dsTemp.getAttribute("DeviceID"); 
		  			 		 String DeviceName=dsTemp.getAttribute("DeviceName"); 		   					
	    					 UserDeviceList tempUserDeviceList = new  UserDeviceList(id, DeviceID, DeviceName);   					
	    					 MyDeviceList.add(tempUserDeviceList);
	    		  		 }
	    			}
	    			
	    			// MyUserList is rebuilt only inside this branch, so for a type 4 user it keeps
	    			// whatever it held before, possibly null.
	    			MyUserList = new ArrayList<UserNextUserList>();	
	    			if(HaveUserNum>0)
	    			{
	    				 NodeList dsUser  = root.getElementsByTagName("NextUser");
	    		
	    		  		 for (int i = 0; i < dsUser.getLength(); i++) 
	    		  		 {
	    		  			Element dsTemp = (Element) dsUser.item(i);
    		  			 	String id=dsTemp.getAttribute("id"); 
    		  			 	// This local UserName shadows the static field, which is not changed
    		  			 	// here.
    		  			 	String UserName=dsTemp.getAttribute("UserName"); 
    		  			 	String RealName=dsTemp.getAttribute("RealName"); 		   					
	    					UserNextUserList tempUserList = new  UserNextUserList(id, UserName, RealName);   					
	    					MyUserList.add(tempUserList);
	    		  		 }
	    			}
				}
		  	 }
    		 catch (Exception e) {
     	         Log.v("e", String.format("%s", e.toString()));
     	    }
		}
	}
	
	/**
	 * Parses the JSON login reply; unlike the XML path it never adds devices, only empties
	 * MyDeviceList, and a missing key throws a JSONException caught below after the earlier fields
	 * are set.
	 */
	public static void SetNewFanhuiValue(String resultJson){
		if(resultJson==null || resultJson.equals("")){
			Log.i("ban",  "json null");
		}
		else{
			try {
				JSONObject result = new JSONObject(resultJson);
				UserId=Integer.parseInt(result.getString("userid").toString());							
    			UserType=Integer.parseInt(result.getString("usertype").toString());
    			// HaveDevice, HaveUser and HaveServer are read only when PTest is non-zero; with
    			// PTest 0 they are forced to 0, 0 and "yes" further down, except for type 4 users,
    			// who keep the previous values.
    			if(lhBaseDll.PTest!=0)
    			{
	    			HaveDeviceNum=Integer.parseInt( result.getString("HaveDevice").toString());
	    			HaveUserNum=Integer.parseInt( result.getString("HaveUser").toString());
	    			HaveServer=result.getString("HaveServer").toString();
    			}
    			// The port keys here are sAppPort and sDataPort, not the AppPort and DataPort
    			// names of the XML reply.
    			if(lhBaseDll.PTest ==0)
    			{
    				ServerId=result.getString("ServerId").toString();
	    			ServerPort=Integer.parseInt( result.getString("sAppPort").toString()); 
	    			DataPort=Integer.parseInt( result.getString("sDataPort").toString());
	    			ServerIp= lhBaseDll.TestServerIP;
    			}
    			else
    			{
	    			ServerIp=result.getString("ServerIp").toString();
	    			ServerId=result.getString("ServerId").toString();
	    			ServerPort=Integer.parseInt( result.getString("sAppPort").toString()); 
	    			DataPort=Integer.parseInt( result.getString("sDataPort").toString()); 
    			}
    			Log.v("test", "ServerIp="+ServerIp+ " ServerPort="+ServerPort);	
    			lhBaseDll.ServerIP = ServerIp;
    			lhBaseDll.ServerPort = ServerPort;
    			lhBaseDll.DBPort = DataPort;
    			MyDeviceList = new ArrayList<UserDeviceList>();				
			
 			    if(UserType != 4)
				{
    				if(lhBaseDll.PTest ==0)
    				{
	    				HaveDeviceNum=0;
	    				HaveUserNum=0;
	    				HaveServer="yes";
    				}
    				else
    				{
    					// Sub-users are only emptied from this reply; AddNextUserList can fill the
    					// list afterwards.
    					MyUserList = new ArrayList<UserNextUserList>();	//子用户 
    				}
				} 
			} catch (Exception e) {
				Log.v("e", String.format("%s", e.toString()));
			}
		}
	}
	
	/**
	 * Rebuilds MyDeviceList from a device reply whose entries also carry HostID, LineState and
	 * ArmStatus.
	 */
	public static void SetDeviceFanhuiValue(String DeviceStr){
		if(!DeviceStr.equals(""))
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
    		DocumentBuilder db = null;
    		try {
    			db = dbf.newDocumentBuilder();
    		} catch (ParserConfigurationException e) {
    			e.printStackTrace();
    		}
    		Document doc = null;
    		try {   		
    	        int endIndex = DeviceStr.lastIndexOf("</BODY>");
	    	        int Length = endIndex+7;
	    	        // When the tag is found Length never exceeds the string, so this matters only
	    	        // when lastIndexOf gives -1: Length is then 6, and a shorter string is skipped
	    	        // with doc left null.
	    	        if(DeviceStr.length()>= Length)
	    	        {
						String TempXml = DeviceStr.substring(0, endIndex+7).toString();	 
						InputStream mis = String2InputStream(TempXml);
						doc = db.parse(mis);
	    	        }
    		} catch (SAXException e) {
    			// Malformed XML returns without touching HaveDeviceNum or MyDeviceList.
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();	
    		}
	  		    		
    		// doc is null when parsing was skipped or hit an IOException, and the current list
    		// then stays as it was.
    		if(doc != null)
    		{
	    		try{
	    			Element root = doc.getDocumentElement();  
		    		 
		    		NodeList ds = root.getElementsByTagName("MSG");
		    		Element dss = (Element) ds.item(0);
		    		
		    		HaveDeviceNum = Integer.parseInt( dss.getAttribute("HaveDevice").toString());
		    		// HostListId is optional: its own try means a missing or non-numeric value
		    		// keeps the previous HostListId and still lets the device list be rebuilt.
		    		try {
		    			if(dss.getAttribute("HostListId")!="")
		    			{
		    				HostListId = Integer.parseInt( dss.getAttribute("HostListId").toString());
		    			}
					} catch (Exception e) {
					}
					// Replaced only after HaveDevice parsed, so a bad count keeps the old list,
					// while a count of 0 leaves it empty.
					MyDeviceList = new ArrayList<UserDeviceList>();			
		    		if(HaveDeviceNum>0 )
		    		{
			    		NodeList  dsUserDevice = root.getElementsByTagName("UserDevice");
			    		
			    		for (int i = 0; i < dsUserDevice.getLength(); i++) 
			    		{
			    			Element dsTemp = (Element) dsUserDevice.item(i);
				 			 	String id=dsTemp.getAttribute("id"); 
								String DeviceID=dsTemp.getAttribute("DeviceID"); 
								String DeviceName=dsTemp.getAttribute("DeviceName"); 	
								String HostID=dsTemp.getAttribute("HostID"); 
								String LineState=dsTemp.getAttribute("LineState"); 
								String ArmStatus=dsTemp.getAttribute("ArmStatus");								
								UserDeviceList tempUserDeviceList = new
										UserDeviceList(id, DeviceID, DeviceName,HostID, LineState, ArmStatus);   					
								MyDeviceList.add(tempUserDeviceList);
				 		}
		    		}
				} catch (Exception e) {
					Log.v("e", String.format("%s", e.toString()));
				}    		
    		}
		}
	}
	
	/**
	 * Removes the first entry whose ID matches, after asking the server through lhNetClient to
	 * delete it by DeviceID; the local entry is removed whatever the reply, and the array's
	 * contents are not read. An unknown id does nothing.
	 */
	public static void DelUserDeviceList(String id) {
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).ID.equals(id))
			{
				String []FanHuiStr = new String[1];
				lhNetClient.SendjjDelUserDevice(MyDeviceList.get(i).DeviceID, FanHuiStr);
				
				Log.v("test","test:" + MyDeviceList.get(i).DeviceID);
				MyDeviceList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * A duplicate ID is ignored, so the first entry added for an ID is kept unchanged.
	 */
	public static void AddUserDeviceList(String id, String DeviceID, String DeviceName) {
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).ID.equals(id))
			{
				return;
			}
		}

		UserDeviceList tempUserDeviceList = new
				UserDeviceList(id, DeviceID, DeviceName);   					
		MyDeviceList.add(tempUserDeviceList);
	}
	
	/**
	 * There is no duplicate check here, unlike AddUserDeviceList, so an id can appear twice and
	 * DelNextUserList removes only the first.
	 */
	public static void AddNextUserList(String id, String nUserName, String nRealName) {
		UserNextUserList tempUserList = new 
				UserNextUserList(id, nUserName, nRealName);   					
		MyUserList.add(tempUserList);
	}

	/**
	 * Matches the exact DeviceID and returns an empty string when none matches; GetDeviceName also
	 * accepts a 16-character prefix.
	 */
	public static String GetUserDeviceList(String DeviceID) {
		String DName="";
		
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).DeviceID.equals(DeviceID))
			{
				DName = MyDeviceList.get(i).DeviceName;
				break;
			}
		}
		return DName;
	}
	
	public static void DelNextUserList(String id) {
		for(int i=0;i<MyUserList.size();i++)
		{
			if(MyUserList.get(i).ID.equals(id))
			{
				MyUserList.remove(i);
				break;
			}
		}
	}

	/**
	 * Changes the first device with this DeviceID in place and reports whether one was found; set
	 * writes the same object back.
	 */
	public static Boolean EditAlarmValue(String DeviceID,String AlarmValue){
		boolean t=false;
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).DeviceID.equals(DeviceID))
			{
				UserDeviceList temp = MyDeviceList.get(i);
				temp.DeviceAlarmValue = AlarmValue;
				MyDeviceList.set(i,temp);
				t=true;
				break;
			}
		}
		return t;
	}
	
	/**
	 * Same update as EditAlarmValue but matched on DeviceHostID, the HostID attribute read by
	 * SetDeviceFanhuiValue.
	 */
	public static Boolean EditAlarmValueByHostID(String HostID,String AlarmValue){
		boolean t=false;
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).DeviceHostID.equals(HostID))
			{
				UserDeviceList temp = MyDeviceList.get(i);
				temp.DeviceAlarmValue = AlarmValue;
				MyDeviceList.set(i,temp);
				t=true;
				break;
			}
		}
		return t;
	}
	
	public static Boolean EditDeviceNetValue(String DeviceID,String DeviceNetValue){
		boolean t=false;
		for(int i=0;i<MyDeviceList.size();i++)
		{
			// Only IDs of at least 16 characters are considered, matching in full or by their
			// first 16: a stored 18-character ID matches a query of its first 16, while a
			// 12-character ID never matches, even exactly.
			if(MyDeviceList.get(i).DeviceID.length()>=16)
			{
				String TempID=MyDeviceList.get(i).DeviceID.substring(0, 16).toString();
				if(MyDeviceList.get(i).DeviceID.equals(DeviceID) || TempID.equals(DeviceID))
				{			
					UserDeviceList temp = MyDeviceList.get(i);
					temp.DeviceNetValue = DeviceNetValue;
					MyDeviceList.set(i,temp);
					t=true;
					break;
				}
			}
		}
		return t;
	}
	
	public static Boolean EditDeviceName(String DID,String DeviceName){
		boolean t=false;
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).ID.equals(DID))
			{
				UserDeviceList temp = MyDeviceList.get(i);
				temp.DeviceName = DeviceName;
				MyDeviceList.set(i,temp);
				t=true;
				break;
			}
		}
		return t;
	}
	
	public static Boolean EditUserName(String DID,String nextRealName){
		boolean t=false;
		for(int i=0;i<MyUserList.size();i++)
		{
			if(MyUserList.get(i).ID.equals(DID))
			{
				UserNextUserList temp = MyUserList.get(i);
				temp.RealName = nextRealName;
				MyUserList.set(i,temp);
				t=true;
				break;
			}
		}
		return t;
	}
	
	public static String GetDeviceName(String DeviceID) {
		String DeviceName="";
		for(int i=0;i<MyDeviceList.size();i++)
		{
			// Here the threshold is more than 10 characters and the prefix is capped at 16: a
			// 12-character ID compares only as itself, a 20-character one also by its first 16
			// characters.
			if(MyDeviceList.get(i).DeviceID.length()>10)
			{
				String TempID=MyDeviceList.get(i).DeviceID.substring(0, Math.min(16, MyDeviceList.get(i).DeviceID.length())).toString();
			
				if(MyDeviceList.get(i).DeviceID.equals(DeviceID) || TempID.equals(DeviceID))
				{
					DeviceName = MyDeviceList.get(i).DeviceName;
					break;
				}
			}
		}
		return DeviceName;
	}
	
	/**
	 * Keyed by the list ID, not DeviceID, like EditDeviceName and ReadDeviceConPass.
	 */
	public static Boolean EditDeviceConPass(String DID,String DeviceConPass){
		boolean t=false;
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).ID.equals(DID))
			{
				UserDeviceList temp = MyDeviceList.get(i);
				temp.DeviceConPass = DeviceConPass;
				MyDeviceList.set(i,temp);
				t=true;
				break;
			}
		}
		return t;
	}
	
	/**
	 * Returns an empty string when no entry has this ID.
	 */
	public static String ReadDeviceConPass(String DID){
		String t="";
		for(int i=0;i<MyDeviceList.size();i++)
		{
			if(MyDeviceList.get(i).ID.equals(DID))
			{
				UserDeviceList temp = MyDeviceList.get(i);
				t = temp.DeviceConPass ;
				break;
			}
		}
		return t;
	}
	
	public static InputStream String2InputStream(String str) {  
        // getBytes encodes with the platform default charset, and the parser reads these bytes
        // rather than the characters.
        ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());  
        return stream;  
    }
	
	/**
	 * Writes all three values in one blocking commit; unlike SaveUserPass it does not update the
	 * static UserName or UserPass.
	 */
	public static void saveShare(Context at,String ispass,String UserName,String UserPass) {
		SharedPreferences settings = at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		settings.edit().putString("Sispass", ispass).
		putString("SUserName", UserName).
		putString("SUserPass", UserPass).
		commit();
	}
		
	/**
	 * This and the two getters below return an empty string when the key was never saved.
	 */
	public static String GetIsPass(Context at) {
		SharedPreferences setting= at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		String IsPass = setting.getString("Sispass", "");
		return IsPass;
	}
		
	public static String GetUserName(Context at) {
		SharedPreferences setting= at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		String UserNameA = setting.getString("SUserName", "");
		return UserNameA;
	}
	
	public static String GetUserPass(Context at) {
		SharedPreferences setting= at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		String UserPass = setting.getString("SUserPass", "");
		return UserPass;		
	}
	
	/**
	 * Keeps the static UserPass and the stored SUserPass in step.
	 */
	public static void SaveUserPass(Context at, String UserPassTemp) {
		UserPass = UserPassTemp;
		SharedPreferences settings = at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		settings.edit().putString("SUserPass", UserPassTemp).commit();
	}
	
	//用户是否需要登录状态值读取以及保存
	public static String GetUserLoginValue(Context at) {
		String SUserLoginValue = "";
		SharedPreferences setting= at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		SUserLoginValue = setting.getString("SUserLoginValue", "");
		// Also refreshes LoginValue: an empty stored value gives 0, a numeric one is parsed, and a
		// non-numeric one throws NumberFormatException to the caller.
		if(SUserLoginValue.length()>0)
		{
			LoginValue = Integer.parseInt(SUserLoginValue);
		}
		else
		{
			LoginValue = 0;
		}
		return SUserLoginValue;

	}
	
	public static void SaveUserLoginValue(Context at, String SUserLoginValue) {
		// Any string other than "1" gives LoginValue 0, but the string itself is stored as given.
		if(SUserLoginValue.equals("1"))
		{
			LoginValue = 1;
		}
		else
		{
			LoginValue = 0;
		}
		 SharedPreferences settings = at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		 settings.edit().putString("SUserLoginValue", SUserLoginValue).commit();
	}
	
	/**
	 * Returns false only on the first call for this preferences file and sets the flag at once, so
	 * every later call returns true.
	 */
	public static boolean GetUserFristLogin(Context at) {
		boolean t = true;
		SharedPreferences setting= at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		// The key spelling must match the one in SavetUserFristLogin exactly.
		String UserFriatStart = setting.getString("SUserrFristLoginValue", "");
		if(UserFriatStart.equals("1"))
			t=true;
		else
		{
			t=false;
			SavetUserFristLogin(at, "1");
		}
		return t;
	}
	
	public static void SavetUserFristLogin(Context at, String SUserFristLoginValue) {
		SharedPreferences settings = at.getSharedPreferences(SET_FILE, Context.MODE_PRIVATE);
		settings.edit().putString("SUserrFristLoginValue", SUserFristLoginValue).commit();
	}
	
	/**
	 * Reports whether any DeviceList row's NID contains the given text, and false when
	 * lhDataDll.helper is null.
	 */
	public static Boolean GetExiceNid(String NID) {
		Boolean b = false;
		if(lhDataDll.helper   == null)
			return b;
	    SQLiteDatabase db = lhDataDll.helper.getWritableDatabase();
	    CharSequence[] list = null;
		 // The pattern has % on both sides, so it matches substrings, and any % or _ inside NID
		 // also act as wildcards.
		 Cursor c = db.query("DeviceList", new String[]{"id"}, "NID like ?", new String[]{ "%"+NID+"%" }, null, null, null);
		c.moveToFirst();
		// Only the row count matters: the array is sized by it and never filled.
		list = new CharSequence[c.getCount()];		    		        
        c.close();
        db.close();
        
        if (list.length > 0)
        	b=true;
        else
        	b=false;
        return b;
	}
	
}
