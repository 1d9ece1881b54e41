/*
 * Runs the login screen: it can skip straight to the main screen, or it checks the entered name
 * and password with the server and opens the main screen on success. onCreate first starts the
 * background service with action com.lanrator.lhMainServer if it is not already listed as running.
 * If the stored login flag is 1 it jumps to MainActivity; otherwise it builds the form.
 * loginButton checks the fields and the network, then logs in on a worker thread by one of two
 * paths chosen by lhBaseDll.PTest. The result is handled on the UI thread: success saves the
 * credentials and flags and opens MainActivity, and failure turns a numeric code into a message
 * through SetLoginError.
 */
package com.lanrator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;
import com.braderio.lhLogs;
import com.braderio.lhNetClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")


@TargetApi(9)
public class frmLogin extends Activity {
	EditText EUserName,EUserPass;
	Button btnLogin,btnRegUser;
	TextView tv,tvPass;
	LinearLayout linp;
	View.OnClickListener btnClick;	
	public String Tag="Login";
	private ProgressBar waitPic;
	/**
	 * Written by httpLogin on the worker thread and read later on the UI thread. It holds the full
	 * JSON reply or the fallback ret_code -2 when the login fails, and the reply's "result" member
	 * when it succeeds.
	 */
	private String returnResult;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmlogin);
		// Above API 9 the thread policy is replaced with one that permits everything, so
		// StrictMode raises no penalty for disk or network work on this thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		// GetIsExitServer returns false when the lookup throws, so in that case the service is
		// started again.
		if (!GetIsExitServer())
		{
			StartServer();
		}
  	    lhBaseUserInfo.GetUserLoginValue(this);
  	    // SaveUserInfo stores 1 after a good login and a failed login stores 0, so a 1 here skips
  	    // the form entirely. IsLogin is cleared before leaving.
  	    if (lhBaseUserInfo.LoginValue==1)
  	    {
  	    	lhBaseUserInfo.IsLogin=false;
  	    	GotoMain();
  	    }
  	    else
  	    {
  	    	initFrm();
  	    	// The guide opens above this screen only when GetUserFristLogin returns false; this
  	    	// activity is not finished, so Back returns to the form.
  	    	if (!lhBaseUserInfo.GetUserFristLogin(this))
  	    	{
  	    		startUserGuid();
  	    	}
  	    }
	}
	private void StartServer()
	{
		Intent myIntent = new Intent();
		myIntent.setAction("com.lanrator.lhMainServer");
		// Setting the package keeps the action from resolving to a service in another app.
		myIntent.setPackage(getPackageName());
		startService(myIntent);	
	}
	private boolean GetIsExitServer()
	{
		
	     boolean IsFlag=false;
	     try
	     {
		     ActivityManager manager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		     // At most 50 running services are checked; any exception leaves the result false.
		     List<ActivityManager.RunningServiceInfo> mServiceList = manager.getRunningServices(50);
		     IsFlag=ServiceIsStart(mServiceList,"com.lanrator.lhMainServer");
	     }
	     catch (Exception e) {
	    	 
		 }
	    return IsFlag;
	}
	private boolean ServiceIsStart(List<ActivityManager.RunningServiceInfo> mServiceList,String className)
	{
		boolean IsStart;
		IsStart=false;
		// Compares the full class name of each running service with the given string, stopping at
		// the first match; an empty list gives false.
		for (int i=0;i<mServiceList.size();i++)
		{
			if (className.equals(mServiceList.get(i).service.getClassName()))
			{
				IsStart=true;
				break;
			}
		}
		return IsStart;
	}
	@Override
	protected void onStart() {
		super.onStart();
		

	}
	
	/**
	 * Must run before any click can arrive, because loginButton and SetLoginError use waitPic and
	 * tv, which are looked up here.
	 */
	private void initFrm()
    {
		waitPic=(ProgressBar)findViewById(R.id.waitProgressPicAlarm);
		waitPic.setVisibility(View.GONE);
		lhDataDll.initCopyDb(this);
		initButton();
		initTV();
		initTVUserAndPass();
		lhLogs.CreateLogDir();
    }
	private void initButton()
	{
		btnLogin=(Button)findViewById(R.id.buttonLoginyes);
		btnRegUser=(Button)findViewById(R.id.buttonRegister);
		tvPass=(TextView)findViewById(R.id.textViewForgetpass);
		
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btnLogin) {
					loginButton();
				}
				else if(v==btnRegUser)
				{
					RegUserButton();
				}
				else if(v==tvPass)
				{
					getPassButton();
				}
			}
		};
			// The same PTest flag that hides registration also chooses SendLogin over httpLogin in
			// loginButton.
			if (lhBaseDll.PTest==1)
			{
				 btnRegUser.setVisibility(View.GONE);
			}
			btnLogin.setOnClickListener(btnClick);
			btnRegUser.setOnClickListener(btnClick);
			tvPass.setOnClickListener(btnClick);
				

    }
	private void initTV()
	{
		  tv=(TextView)findViewById(R.id.tvErrorinfo);
		  tv.setText("");
	}
	/**
	 * The edit fields are looked up here only when the saved flag is "1"; otherwise loginButton
	 * and ResetButton look them up before use.
	 */
	private void initTVUserAndPass()
	{
		 String IsPass=lhBaseUserInfo.GetIsPass(this);
		 if (IsPass.equals("1"))
		 {
			 CheckBox ck=(CheckBox)findViewById(R.id.checkBoxSavePass);
			 EUserName=(EditText)findViewById(R.id.editTextDeviceName);
		     EUserPass=(EditText)findViewById(R.id.editTextUserPass);
			 String UserName=lhBaseUserInfo.GetUserName(this);
			 String UserPass=lhBaseUserInfo.GetUserPass(this);
			 EUserName.setText(UserName);
			 EUserPass.setText(UserPass);
			 ck.setChecked(true);
			 
		 }
	}
	private void ResetButton()
	{
		initTV();
		EUserName=(EditText)findViewById(R.id.editTextDeviceName);
		EUserPass=(EditText)findViewById(R.id.editTextUserPass);	
		EUserName.setText("");
		EUserPass.setText("");
	}
	private void loginButton()
	{
		initTV();
		 
		     	waitPic.setVisibility(View.VISIBLE);
		  		// The fields are looked up again because initTVUserAndPass leaves them null when
		  		// no password was saved.
		  		EUserName=(EditText)findViewById(R.id.editTextDeviceName);
		  		EUserPass=(EditText)findViewById(R.id.editTextUserPass);	
		  		String userName=EUserName.getText().toString().trim().toString();
		  		String userPass=EUserPass.getText().toString().trim().toString();
		  		if (userName.equals(""))
		  		{
		  			// The message drops the last character of the label and appends Error_Null;
		  			// for example, a 10-character label keeps its first 9 characters.
		  			String Temp=getString(R.string.app_UserName).substring(0, getString(R.string.app_UserName).length()-1).toString()+getString(R.string.Error_Null);
		  			tv.setText(Temp);
		  			EUserName.requestFocus();
		  		}
		  		else if (userPass.equals(""))
		  		{
		  			EUserPass.requestFocus();
		  			String Temp=getString(R.string.app_UserPass).substring(0, getString(R.string.app_UserPass).length()-1).toString()+getString(R.string.Error_Null);
		  			tv.setText(Temp);
		  				
		  		}
		  		else
		  		{
		  			Log.i("test","time1");
		  			// With no active network, no thread starts: Fail_NetLink is shown and the
		  			// spinner is hidden at once.
		  			boolean isok=isConn(this);
		  			if (isok==true)
		  			{
		  				// The login request waits for the server, so it runs on its own thread; its result
		  				// is shown on the UI thread, and the spinner turns until then.
		  				new Thread() {
		  					@Override
		  					public void run() {
		  						lhBaseDll.GetAccessIP();
		  						// This one-slot array lets SendLogin hand back a reply string
		  						// along with its boolean. It is final so the UI-thread Runnable
		  						// can read it.
		  						final String[] FanHuiStr=new String[1];
		  						final boolean t=lhBaseDll.PTest==1 ? lhNetClient.SendLogin(userName,userPass,FanHuiStr) : httpLogin(userName,userPass);
		  						runOnUiThread(new Runnable() {
		  							@Override
		  							public void run() {
		  								if (lhBaseDll.PTest==1)
		  								{
		  									Log.i("test","time2");
		  									if (t==true)
		  									{
		  										Log.i("test","time3");
		  										SaveUserInfo(userName,userPass);
		  										// The reply must be stored in FanHuiXml before
		  										// SetFanhuiValue is called.
		  										lhBaseUserInfo.FanHuiXml=FanHuiStr[0].toString();
		  										lhBaseUserInfo.SetFanhuiValue();
		  										// GotoMain also calls finish, so this activity is
		  										// finished whichever call returns first.
		  										finish();
		  										GotoMain();
		  									}
		  									else
		  									{
		  										lhBaseUserInfo.SaveUserLoginValue(frmLogin.this, "0");
		  										// The reply string is expected to start with a
		  										// number followed by '#', which SetLoginError
		  										// parses.
		  										SetLoginError(FanHuiStr[0]);
		  									}
		  								}
		  								else
		  								{
		  									if (t==true)
		  									{
		  										Log.i("test","time4");
		  										SaveUserInfo(userName,userPass);

		  										lhBaseUserInfo.SetNewFanhuiValue(returnResult);
		  										finish();
		  										GotoMain();
		  									}else{
		  										lhBaseUserInfo.SaveUserLoginValue(frmLogin.this, "0");
		  										try {
		  											// returnResult holds either the full reply or the
		  											// fallback {"ret_code":"-2"}. Appending '#' gives
		  											// the format SetLoginError reads, so the fallback
		  											// shows Fail_NetLink. If ret_code is missing or the
		  											// reply is not JSON, only Error_Str is shown.
		  											JSONObject	resultObject = new JSONObject(returnResult);
		  											String loginError=String.valueOf(resultObject.getString("ret_code"))+"#";
		  											SetLoginError(loginError);
		  										} catch (JSONException e) {
		  											e.printStackTrace();
		  											tv.setText(getString(R.string.Error_Str).toString());
		  										}
		  									}
		  								}
		  								// The spinner is hidden on every path that reaches the UI
		  								// thread, success or failure.
		  								waitPic.setVisibility(View.GONE);
		  							}
		  						});
		  					}
		  				}.start();
		  			}else{
		  				tv.setText(getString(R.string.Fail_NetLink).toString());
		  				waitPic.setVisibility(View.GONE);
		  			}
		  		}
		 
		
	}
	
	
	
	
	/**
	 * Returns false when there is no active network; otherwise it returns that network's
	 * isAvailable.
	 */
	public boolean isConn(Context context){
	    boolean bisConnFlag=false;
	    ConnectivityManager conManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network=conManager.getActiveNetworkInfo();
	    if(network!=null){
	       bisConnFlag=conManager.getActiveNetworkInfo().isAvailable();
	    }
	    return bisConnFlag;
	}
	
	/**
	 * Posts the version, method name, user name and password as a UTF-8 form to HTTPSERVER plus
	 * the UserInfo path. It returns true only for status 200 with an err_msg that trims to "ok".
	 * Every other outcome, including exceptions, returns false.
	 */
	private boolean httpLogin(String username, final String password) {
	HttpClient httpclient = new DefaultHttpClient();
	String httpUrl = lhBaseDll.HTTPSERVER+"/itest/api/UserInfo.aspx";
	// What the failure branch reads when no reply comes: the code for a failed connection.
	returnResult = "{\"ret_code\":\"-2\"}";
  
	    try {  
		        HttpPost httppost = new HttpPost(httpUrl);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
		        
				params.add(new BasicNameValuePair("v1", "1.0"));
				params.add(new BasicNameValuePair("method", "csst.ihorn.userinfo.login"));
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("userpass", password));
				
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				
				
	            HttpResponse httpResponse = httpclient.execute(httppost); 
	            System.out.println(httpResponse.getStatusLine().getStatusCode());
	            
	            // Any status other than 200 falls through to false with returnResult still at the
	            // -2 fallback, so the UI reports a network failure.
	            if (httpResponse.getStatusLine().getStatusCode() == 200)
	            {
	            	
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    
                    System.out.println(strResult);
                    JSONObject jsonObject = new JSONObject(strResult);
                    // The reply is stored before err_msg is checked so the failure branch can read
                    // ret_code from it. A reply without err_msg throws, is caught below, and keeps
                    // this value.
                    returnResult = strResult;
                    // Only "ok" is a login; any other err_msg is a refusal, told by ret_code.
                    if (!jsonObject.getString("err_msg").trim().equals("ok"))
                    	return false;
                    // On success the stored value becomes the "result" member only, which the UI
                    // passes to SetNewFanhuiValue.
                    returnResult  = jsonObject.getString("result");
                    System.out.println(returnResult);

                    return true;
	            }
	            
	    }
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			}
		catch (Exception e) {
			e.printStackTrace();
			}
	    return false;
	}   
          
	
	
	/**
	 * Parses the integer before the first '#' and picks a message. For example, "3#x" clears and
	 * focuses the password and shows the shortened password label plus Error_Str. Codes not listed
	 * show Error_Str. A non-numeric first part throws NumberFormatException, which nothing here
	 * catches.
	 */
	private void SetLoginError(String Info)
	{
		Log.v("test", "fall");
		Log.i("ban",Info);
		String[] temp=Info.split("#");
		int Type=Integer.valueOf(temp[0].toString());
		switch(Type)
		{
 		  case -2:
   		   tv.setText(getString(R.string.Fail_NetLink).toString());	
   		   break;
		  case -1:
	 	   tv.setText(getString(R.string.Fail_netSend).toString());	
	 	   break;
  		  case 2:
  			  // Code 2 clears both fields and puts the focus back on the name.
  			  String Temp=getString(R.string.app_UserName).substring(0, getString(R.string.app_UserName).length()-1).toString()+getString(R.string.Error_Exist);
  			  tv.setText(Temp);
  			  EUserName.requestFocus();
  			  EUserName.setText("");
  			  EUserPass.setText("");
  			  break;
  		  case 3:
  			  EUserPass.requestFocus();
  			  String TempErr=getString(R.string.app_UserPass).substring(0, getString(R.string.app_UserPass).length()-1).toString()+getString(R.string.Error_Str);
  			  tv.setText(TempErr);
  			  EUserPass.setText("");
  			  break;
  		  case 4:
  			  EUserPass.requestFocus();
  			  tv.setText(getString(R.string.Error_Str).toString());
  			  EUserPass.setText("");
  			  break;
  		  default:
  			  tv.setText(getString(R.string.Error_Str).toString());
  			  break;
		}
	}
	/**
	 * Storing "1" makes the next onCreate skip the form. saveShare receives "1" or "0" from the
	 * checkbox, and GetIsPass later reads it to decide whether initTVUserAndPass fills the fields.
	 */
	private void SaveUserInfo(String UserName,String UserPass)
	{
		
		lhBaseUserInfo.UserName=UserName;
		lhBaseUserInfo.UserPass=UserPass;
		lhBaseUserInfo.SaveUserLoginValue(this, "1");
		 CheckBox ck=(CheckBox)findViewById(R.id.checkBoxSavePass);
    	 if (ck.isChecked())
    	 {
    		 lhBaseUserInfo.saveShare(this,"1",UserName,UserPass);
    	 }
    	 else
    	 {
    		 lhBaseUserInfo.saveShare(this,"0",UserName,UserPass);
    	 }
	}
	
	
	private void getPassButton()
	{
		Intent tt=new Intent(this,FrmGetPass.class);
  		// With CLEAR_TOP, any activities above an existing instance of the target are closed
  		// instead of stacking a new copy on top of them.
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
	}
	private void test()
	{
		Intent tt=new Intent(this,frmtestvideo.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
	}
	private void RegUserButton()
	{
		// The fields are emptied before registration opens; this screen stays open beneath it.
		ResetButton();
		Intent tt=new Intent(this,FrmRegister.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
	}
	private void GotoMain()
	{
		Intent tt=new Intent(this,MainActivity.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
  		
  		// Finishing here keeps Back on the main screen from returning to login.
  		finish();
  		
	}
	private void startUserGuid()
	{
		Intent tt=new Intent(this,UserScreen.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);	
	}
	private void GotoDeviceValue()
	{
		
	}
	private void GotoAddOneDevice()
	{
		// The fields are cleared first; this screen then finishes, so it does not remain beneath
		// the new one.
		ResetButton();
		Intent tt=new Intent(this,FrmAddOneDevice.class);
  		tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(tt);
  		finish();
	}
		
}
