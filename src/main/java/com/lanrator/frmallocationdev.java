/*
 * Lets the signed-in user choose which of their devices another user is assigned. onCreate wires
 * the Save button and the select-all box, asks the server for that user's current devices, then
 * lists the devices in lhBaseUserInfo.MyDeviceList as checkbox rows. All the code shares two ID
 * lists: myTerList mirrors what the server holds and myLinTerList holds what is checked, while
 * each row map's ischeckm flag keeps the box state as views are recycled. Save asks for
 * confirmation, then sends one add or delete request per device whose checked state differs from
 * the server's, and closes the screen only if every request succeeded.
 */
package com.lanrator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.lhBaseUserInfo;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class frmallocationdev extends Activity  implements View.OnClickListener  { 
	
    private Button btnSave;
    private CheckBox chkAllHost; 
 	private ListView lvDevList;
 	/**
 	 * One map per device row, with the keys Info, DeviceID, ID and ischeckm ("1" or "0"); the
 	 * adapter holds this same list object.
 	 */
 	private ArrayList<HashMap<String, Object>> listItem;   
 	private DevAdapter devAdapter; 
    /**
     * Filled from the server reply at start; Save compares the checked set against it and brings
     * it up to date with each request that succeeds.
     */
    private ArrayList<String>  myTerList;   //已分配给此用户的设备
    /**
     * Starts equal to myTerList, and the row checkboxes and select-all add or remove IDs. It holds
     * no duplicates because each checks contains first.
     */
    private ArrayList<String>  myLinTerList;   //当前勾选的设备
 	/**
 	 * The user whose devices are being assigned, taken from the intent's HStr extra.
 	 */
 	private String nextUserID;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

	     setContentView(R.layout.frmallocationdev);// 加载布局
	     // initButton must run before initData, because parsing the reply can tick chkAllHost.
	     // initData must run before initList, which reads myTerList to set each row's flag.
	     initButton();
	     initData();
	     initList(); 
    }
    
    //初始化数据
    private void initData(){
    	myTerList = new ArrayList<String>();
    	myLinTerList  = new ArrayList<String>();
    	
    	nextUserID = getIntent().getStringExtra("HStr"); 
    	
    	//获取已被分配的设备ID
    	String[] FanHuiStr = new String[1]; 
    	// The reply is read from FanHuiStr[0]. When the call returns false, both lists stay empty,
    	// so every row starts unchecked and no device counts as already assigned.
    	Boolean t   = lhNetClient.GetUserTerInfo(nextUserID,FanHuiStr);
    	if(t) { 
    		SetFanhuiTerValue(FanHuiStr[0]);
    	}  
    }
    
    public void SetFanhuiTerValue(String FanHuiXml){
		  Log.v("test", "FanHuiXml:"+FanHuiXml);
		  // An empty reply leaves both lists empty.
		  if(!FanHuiXml.equals("")){  
				   DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
				   //禁止解析外部实体
				   try{
					   dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					   dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				   }
				   catch(ParserConfigurationException e){
					   //解析器不支持这些特性时沿用默认设置
				   }
				   DocumentBuilder db = null;
				   try{
			            db = dbf.newDocumentBuilder();
			       }
					catch(ParserConfigurationException e){
			            e.printStackTrace();
			       }
					 Document doc = null;
					
					 // "</BODY>" is seven characters, so adding 7 keeps the closing tag and drops
					 // anything after it. With no such tag, lastIndexOf gives -1 and only the
					 // first six characters are kept.
					 String TempXml = FanHuiXml.substring(0,FanHuiXml.lastIndexOf("</BODY>")+7).toString();
					 Log.v("test", "长度:"+TempXml.length());

				     InputStream mis;
		             try{
		            	 mis = lhBaseUserInfo.String2InputStream(TempXml);
			             doc = db.parse(mis);
		             }
		             catch(SAXException e) { 
		            	 // A reply that does not parse returns here, leaving the lists empty and
		            	 // the select-all box unchecked.
		            	 return;
		             }
		             catch (IOException e) {
		            	 e.printStackTrace();
		             }
					 
		             // After an IOException doc is still null, and the NullPointerException from
		             // getDocumentElement lands in the catch below, so the lists stay empty.
		             try{
					     Element root = doc.getDocumentElement();
						 NodeList dsUser = root.getElementsByTagName("TerInfo");
				     
						 // Each TerInfo element anywhere under the root adds its DeviceID
						 // attribute to both lists. A missing attribute gives "", and a DeviceID
						 // repeated in the reply is added twice.
						 for(int i=0;i<dsUser.getLength();i++){
							 Element dsTemp =  (Element) dsUser.item(i);
							 dsTemp.getAttribute("id");
							 String DeviceID= dsTemp.getAttribute("DeviceID");
							 dsTemp.getAttribute("DeviceName");
						
							 myTerList.add(DeviceID);
							 myLinTerList.add(DeviceID);
						 }  
						 
						 // Only the counts are compared: for example, 3 assigned IDs against 3
						 // devices ticks the box. Calling setChecked from code does not fire its
						 // click listener, so the select-all branch in onClick does not run here.
						 if(myTerList.size() == lhBaseUserInfo.MyDeviceList.size())
						     chkAllHost.setChecked(true);
		             	}catch (Exception e) {				  
		             		Log.v("e", String.format("%s", e.toString()));
		             	}
       }
 }
    
    //初始化数据列表
    private void initList(){ 
   	 lvDevList=(ListView)findViewById(R.id.lvDevList);
        // 生成动态数组，加入数据   
        listItem = new ArrayList<HashMap<String, Object>>();  
    	try {
    		listItem.clear();
	    	// Builds one row per device in MyDeviceList order, so row i matches device i.
	    	for(int i=0;i< lhBaseUserInfo.MyDeviceList.size();i++){
				  
				 HashMap<String, Object> map = new HashMap<String, Object>();
	             // The label shows the first 16 characters of the DeviceID. A shorter ID makes
	             // substring throw; the catch below logs it, and only the rows built before that
	             // device are kept.
	             String Info = (getString(R.string.DeviceId)+lhBaseUserInfo.MyDeviceList.get(i).DeviceID.substring(0, 16)
	            		 	   +"\n"+getString(R.string.DeviceName)+lhBaseUserInfo.MyDeviceList.get(i).DeviceName);
                 map.put("Info", Info);
                 map.put("DeviceID", lhBaseUserInfo.MyDeviceList.get(i).DeviceID);
                 map.put("ID", lhBaseUserInfo.MyDeviceList.get(i).ID);
                 // A row starts ticked only if the server reply listed its DeviceID.
                 if(myTerList.contains(lhBaseUserInfo.MyDeviceList.get(i).DeviceID))
            	     map.put("ischeckm", "1");
                 else
                	 map.put("ischeckm", "0"); 
                 listItem.add(map); 
			  }
		  
		} catch (Exception e) {				
		    	Log.v("AllocationDev", String.format("Err: %s", e.toString()));
		}
    
           devAdapter = new DevAdapter(this,listItem);//创建适配器
           lvDevList.setItemsCanFocus(true);
           // Row clicks only log; ticking happens through each row checkbox's listener, set in
           // getView.
           lvDevList.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						  public void onItemClick(AdapterView parent, View view,int position, long id) {
                          
							 Log.e("testttt","bbbbbbbbbbbbb");
					      }
					}
			);  
           
        lvDevList.setAdapter(devAdapter); //添加并且显示
        devAdapter.notifyDataSetChanged();
    }
    
    //初始化按钮及事件
    private void initButton()
    { 
         btnSave = (Button) findViewById(R.id.btnSave);
 	     // Both views report clicks to onClick. The select-all box uses a click listener, so only
 	     // a user tap triggers it, not setChecked from code.
 	     btnSave.setOnClickListener(this);
 	     chkAllHost = (CheckBox) findViewById(R.id.check_host);
 	     chkAllHost.setOnClickListener(this);   
    }
    
    /** 保存按钮时触发 */
    private void OnClickSaveButton() {
        boolean saved = true;
    	//判断哪些需要被取消 哪些需要重新分配
        for (int i = 0; i < lhBaseUserInfo.MyDeviceList.size(); i++) {
           String devID = lhBaseUserInfo.MyDeviceList.get(i).DeviceID;
           String devName = lhBaseUserInfo.MyDeviceList.get(i).DeviceName;
    	   String[] FanHuiStr = new String[1]; 
    	   Boolean t;
    	   if(myLinTerList.contains(devID)){
    		   if(!myTerList.contains(devID)){   
     	          // This request and the delete below run on the thread that handles the dialog's
     	          // Yes click.
     	          t  = lhNetClient.SendAddUserDevice2(devID,nextUserID,devName,FanHuiStr);
     	          if(t){
     	        	  lhLogs.addLogTxt(getString(R.string.Device_Manage)+" "+getString(R.string.Sys_Add)+" "+devID+getString(R.string.Sys_NextUser)+" "+nextUserID+" "+getString(R.string.Sys_ok));
     	        	  // myTerList is updated after each success, so a second Save after a partial
     	        	  // failure resends only the requests that failed.
     	        	  myTerList.add(devID);
     	          } else {
     	        	  saved = false;
     	        	  SetErrorStr(FanHuiStr[0]);
     	          }
    		   }
    	   } 
    	   else {
    		   if(myTerList.contains(devID)) {  
        		  t =  lhNetClient.SendDelUserDevice2(devID, nextUserID,FanHuiStr) ;
        		  if(t){
      	        	  lhLogs.addLogTxt(getString(R.string.Device_Manage)+" "+getString(R.string.Sys_Del)+" "+devID+getString(R.string.Sys_NextUser)+" "+nextUserID+" "+getString(R.string.Sys_ok));
      	        	  myTerList.remove(devID);
      	          } else {
      	        	  saved = false;
      	        	  SetErrorStr(FanHuiStr[0]);
      	          }
    		   } 
    	   }
        }
        // A failed request shows its error and keeps the screen, so Save can be tapped again.
        if (saved)
            finish();
    }
    
	 /**
	  * Info must parse as an integer, or valueOf throws NumberFormatException. -1 and 2 have their
	  * own messages, and other codes show the general failure.
	  */
	 private void SetErrorStr(String Info)
	 {  
	   	 Log.v("test", "allocation dev fall");	
		 int  Type = Integer.valueOf(Info);
		 switch(Type) {
		    case -1: Toast.makeText(frmallocationdev.this,getString(R.string.Fail_netSend).toString(), Toast.LENGTH_SHORT).show(); 
		         break;
		    case 2: Toast.makeText(frmallocationdev.this,getString(R.string.Fail_data).toString(), Toast.LENGTH_SHORT).show();  
		         break;
		    default: Toast.makeText(frmallocationdev.this,getString(R.string.Sys_fail).toString(), Toast.LENGTH_SHORT).show();
		         break;
		}
	 }
    
    @Override
    public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnSave: 
			// Save only opens a confirmation dialog; the save itself runs from its Yes button, and
			// Cancel closes the dialog with nothing changed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Sys_Warning));	
			
			   TextView tipInfo = new TextView(this);
			   tipInfo.setPadding(10, 2, 2, 2);
			   tipInfo.setMinHeight(50);
			   tipInfo.setTextColor(Color.rgb(255, 255, 255));
			   tipInfo.setText("  "+getString(R.string.Sys_Yes)+getString(R.string.add_allocationdevtitle));
			   builder.setView(tipInfo);
			builder.setPositiveButton(getString(R.string.Sys_Yes),
       		 	  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { 
                        	OnClickSaveButton();
                        }
                      }
                     );

			builder.setNegativeButton(getString(R.string.Sys_Cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                      });

			builder.create();
    		builder.show();  
			break;
		case R.id.check_host:
			  // Rewrites every row's flag and the checked set, then notifyDataSetChanged makes
			  // getView redraw each checkbox from the flags; rows off screen are counted too.
			  if (chkAllHost.isChecked())  {
				  // getCount is listItem.size(), since the adapter holds the same list.
				  for(int i=0;i< devAdapter.getCount();i++) { 
					  listItem.get(i).remove("ischeckm"); 
					  listItem.get(i).put("ischeckm", "1");
					  if(!myLinTerList.contains(listItem.get(i).get("DeviceID")))
						  myLinTerList.add((String) listItem.get(i).get("DeviceID"));
				  }
			  }
			  else {
				  for(int i=0;i< devAdapter.getCount();i++) { 
					  listItem.get(i).remove("ischeckm"); 
					  listItem.get(i).put("ischeckm", "0");
					  // remove(Object) drops the first match, which is enough because myLinTerList
					  // holds no duplicates.
					  myLinTerList.remove(listItem.get(i).get("DeviceID"));
				  }
			  } 
			  devAdapter.notifyDataSetChanged();
			break;
		}
	}
    
    /**
     * Binds listItem rows to recycled checkbox views. devList is the same list object as listItem,
     * so getCount and getView see the same rows.
     */
    class DevAdapter extends BaseAdapter  {
    	ArrayList<HashMap<String, Object>>  devList;
    	/**
    	 * One holder field is shared by every getView call; it refers to the row being bound only
    	 * during the current call.
    	 */
    	DevListItemViews holderViews;
     
        private Context context;
 
        public int getCount() {
            return devList.size();
        }
 
        public Object getItem(int position) {
            return devList.get(position);
        }
 
        public long getItemId(int position) {
            // The position doubles as the item ID.
            return position;
        }
 
        public DevAdapter(Context context, ArrayList<HashMap<String, Object>> c) {
            devList = c;
            this.context = context;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
         if (convertView == null)   
         {
        	// A new row is inflated once, and its holder is kept in the view's tag so recycled
        	// rows skip findViewById.
        	convertView = LayoutInflater.from(context).inflate(R.layout.listdevice,null); 
        	holderViews = new DevListItemViews(); 
	        holderViews.CheckedBox = (CheckBox) convertView.findViewById(R.id.check_hostAAA);
	        convertView.setTag(holderViews);
         }
         else  
         {
        	 holderViews = (DevListItemViews) convertView.getTag();
         }

         // Reads the activity's listItem, which is the same list as devList.
         String name = (String) listItem.get(position).get("Info");
         holderViews.CheckedBox.setText(name);
         // A recycled row still carries the listener of the device it showed before; it must not
         // hear the box being set for this row.
         holderViews.CheckedBox.setOnCheckedChangeListener(null);
         
         if(((String) listItem.get(position).get("ischeckm")).equals("1"))
        	 holderViews.CheckedBox.setChecked(true);
         else 
        	 holderViews.CheckedBox.setChecked(false);
         
	    // The checkbox carries its DeviceID in its tag, so the listener reads the ID from the box
	    // that fired.
	    holderViews.CheckedBox.setTag((String)listItem.get(position).get("DeviceID"));	
		// The listener captures this call's position; binding the view to another row replaces it
		// with that row's listener.
		holderViews.CheckedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// The row's flag follows the box, so the row shows the same when it is bound again.
				listItem.get(position).put("ischeckm", isChecked ? "1" : "0");
				if (isChecked) {
					String DeviceIDTemp = (String) buttonView.getTag();	
					if(!myLinTerList.contains(DeviceIDTemp))
						myLinTerList.add(DeviceIDTemp);
				}
				else {
					String DeviceIDTemp = (String) buttonView.getTag();	
					if(myLinTerList.contains(DeviceIDTemp))
						myLinTerList.remove(DeviceIDTemp);
				}
			}
		}); 
		holderViews.CheckedBox.setFocusable(false); 
         return convertView;
       }
     } 

    /**
     * Holder for a row's checkbox, stored in the row view's tag.
     */
    private final class DevListItemViews {
        CheckBox CheckedBox;
    }
 }
