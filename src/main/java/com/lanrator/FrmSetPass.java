/*
 * Lets the signed-in user change their password. A click on the save button reads the old, new and
 * confirmation fields. It checks them locally: none empty, the new one 6 to 20 characters, and the
 * confirmation equal to it. It then sends them with lhBaseUserInfo.UserId through
 * lhNetClient.GetResetUserPass on a background thread. On success the UI thread shows a toast,
 * writes a log entry through lhDataDll.AddLog and closes the screen; on failure SetError turns the
 * returned text into a toast. The logo image closes the screen without saving.
 */
package com.lanrator;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;
import com.braderio.lhNetClient;

//修改密码界面
public class FrmSetPass extends Activity
{
	//声明字段
	Button btnyes;
	ImageView ivreturn;
	/**
	 * One listener serves both views and tells them apart by reference against btnyes and
	 * ivreturn, so both fields must be assigned before it is registered.
	 */
	View.OnClickListener btnClick;//事件	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);  
		//无标题栏定义
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This comes after the no-title request because Android rejects window features requested
		// once content has been set.
		setContentView(R.layout.frmsetpass);  
		
		//初始化控件
		initButton();
	}
	
	
	//初始化控件和方法
	private void initButton()
	{
		btnyes = (Button)findViewById(R.id.buttonSavePass);//设置密码按钮确定事件
		ivreturn = (ImageView)findViewById(R.id.ivLogo);//返回	
		
		//事件定义
		btnClick = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(v == btnyes)//设置密码
				{
					SetUserPass();	
				}	
				else if (v==ivreturn)//点击事件
				{
					GotoReturn();
				}
			}
		};
		
		//注册事件
		btnyes.setOnClickListener(btnClick);
		ivreturn.setOnClickListener(btnClick);	
	}
	
	//设置密码
	private void SetUserPass()
	{
		//取得控件
		EditText EUserPassOld = (EditText) findViewById(R.id.editTextUserPassOld);//密码输入框
		EditText EUserPassNew = (EditText) findViewById(R.id.editTextUserPassNew);//密码输入框
		EditText EUserPassP = (EditText) findViewById(R.id.editTextUserPassQ);//密码输入框
		// Trimming means a field holding only spaces counts as empty, and outer spaces never reach
		// the server.
		String userpassold = EUserPassOld.getText().toString().trim().toString();
		String userpassnew = EUserPassNew.getText().toString().trim().toString();
		String userpassq = EUserPassP.getText().toString().trim().toString();
		
		//判断字段是否为空
		if(userpassold.equals("")||userpassnew.equals("")||userpassq.equals(""))
		{			
			String Temp = getString(R.string.Error_Null);	
			//判断为空是输入有错提示框
			Toast.makeText(FrmSetPass.this, Temp, Toast.LENGTH_SHORT).show();				
			// Focus goes to the old-password field whichever of the three was empty.
			EUserPassOld.requestFocus();
        	return;		
		}
		else
		{
			//判断输入的密码长度是否符合标准（6-20位）
			if(userpassnew.length()<6)
			{
				// The message is the app_UserPass label without its last character, followed by
				// Error_Length; the too-long case below builds the same text.
				String Temp = getString(R.string
						.app_UserPass).substring(0, getString(R.string
							.app_UserPass).length()-1).toString()+getString(R.string
							.Error_Length);	
				Toast.makeText(FrmSetPass.this, Temp, Toast.LENGTH_SHORT).show();				
				EUserPassNew.requestFocus();	
				return;
			}
			else if(userpassnew.length()>20)
			{
				String Temp = getString(R.string
						.app_UserPass).substring(0, getString(R.string
							.app_UserPass).length()-1).toString()+getString(R.string
							.Error_Length);	
				Toast.makeText(FrmSetPass.this, Temp, Toast.LENGTH_SHORT).show();				
				EUserPassNew.requestFocus();	
				return;
			}
				
			//判断两次输入的密码是否相同
			if(userpassnew.equals(userpassq)==false)
			{
				Toast.makeText(FrmSetPass.this,getString(R.string
						.Error_PassIsNot).toString(), Toast.LENGTH_SHORT).show();
				EUserPassP.requestFocus();					
        		return;
			}
		}
		
		//发送密码
		// The request waits for the server, so it runs on its own thread and its result is
		// shown on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// The one-element array is filled by GetResetUserPass as an out value and read
				// later inside the UI runnable; a final array is needed so both inner classes can
				// capture it.
				final String[] FanHuiStr = new String[1];
				final Boolean t;//接收服务器返回的信息
				// The numeric user id is sent as a decimal string, for example 42 becomes "42".
				t = lhNetClient.GetResetUserPass(String.format("%d",lhBaseUserInfo.UserId), userpassold,userpassnew, FanHuiStr);	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a true result counts as success.
						if(t == true)//表示返回的码无误
						{		
							//密码操作:修改完成 成功  写入数据库本地信息并退出当前界面
							Toast.makeText(FrmSetPass.this,getString(R.string.Pass_EditPass).toString()+getString(R.string
										.Sys_ok).toString(), Toast.LENGTH_SHORT).show();	
							lhDataDll.AddLog("密码操作",getString(R.string
									.Pass_EditPass)+" "+getString(R.string
									.Sys_ok));
							// The screen closes only on success, so after a failure the typed
							// values stay for another try.
							finish();		
						}
						else//表示返回的码出错
						{
							SetError(FanHuiStr[0]);				
						}
					}
				});
			}
		}.start();
	}
	
	//返回错误
	private void SetError(String Info)
	{	
		Log.v("test", "fall");
		int Type;
		// The server text is expected as "code#detail", and only the part before the first '#' is
		// parsed as an integer. For example "2#..." gives 2 and shows the app_UserPass label
		// followed by Error_Str. Codes other than -2, -1, 1 and 2 match no case and show nothing.
		String[] temp = Info.split("#");		
		Type = Integer.valueOf(temp[0].toString());//取得错误码
		
		switch(Type)
		{			
			case -2://网络连接失败
				Toast.makeText(FrmSetPass.this, getString(R.string
						.Fail_NetLink).toString(), Toast.LENGTH_SHORT).show();			
				break;
			case -1:
				Toast.makeText(FrmSetPass.this,  getString(R.string
					.Fail_netSend).toString(), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(FrmSetPass.this, getString(R.string
						.Fail_data).toString(), Toast.LENGTH_SHORT).show();			
				break;
			case 2://密码无效
	    		Toast.makeText(FrmSetPass.this, getString(R.string
	    				.app_UserPass).toString()+getString(R.string
	    				.Error_Str).toString(), Toast.LENGTH_SHORT).show();	    	
				break;				
		}		
	}
	
	
	
	
	//返回回调
	private void GotoReturn()
    {
        finish();
    }

}
