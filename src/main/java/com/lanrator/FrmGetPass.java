/*
 * Lets the user request password recovery by email: the entry is checked for emptiness and format,
 * then lhNetClient.GetUserPassByEmail runs on a worker thread. On success a toast is shown and the
 * screen closes. On failure, SetError turns the reply text left by the call into an error toast
 * based on its numeric code, and the return icon just closes the screen.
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

import com.braderio.lhBaseDll;
import com.braderio.lhNetClient;

public class FrmGetPass extends Activity {
	  
		    ImageView  ivreturn;
		    Button btnyes;
		    View.OnClickListener btnClick;
		    
		    @Override
			protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        setContentView(R.layout.frmgetpass);
		        initButton();
		    }
		    
		    private void initButton()
		    {
		    	btnyes=(Button) this.findViewById(R.id.buttonSave);
		    	ivreturn=(ImageView) this.findViewById(R.id.ivLogo);
		    	btnClick= new  View.OnClickListener() {
		            public void onClick(View v) {
			               if (v == btnyes) {
			            	   GetPass(); 
			                }
			                else if (v == ivreturn) {
			                    GotoReturn();
			                }
		            }
		        };
		        btnyes.setOnClickListener(btnClick);         
		        ivreturn.setOnClickListener(btnClick);           
		    }
		    
		    private void GetPass()
		    {
				EditText EUserEmail=(EditText)findViewById(R.id.editTextUserEmail);
				// Trimming means an entry of only spaces is treated as empty and rejected.
				String userEmail=EUserEmail.getText().toString().trim().toString();
				if (userEmail.equals("")){//不能为空
				       String Temp =getString(R.string.Error_Null);
				       Toast.makeText(this,Temp, Toast.LENGTH_SHORT).show();
				       EUserEmail.requestFocus();
				}else {
					if(!lhBaseDll.isemail(userEmail))
					{
				           // The message is built from the User_Email label with its last
				           // character dropped, followed by the Error_Str text.
				           String Temp=getString(R.string.User_Email).substring(0, getString(R.string.User_Email).length()-1).toString()+getString(R.string.Error_Str);
				           Toast.makeText(this,Temp, Toast.LENGTH_SHORT).show();
				           EUserEmail.requestFocus();
					}else
					{
						// The request waits for the server, so it runs on its own thread and its
						// result is shown on the UI thread.
						new Thread() {
							@Override
							public void run() {
								// A one-element array serves as an out parameter: the call is
								// given this slot for its reply text, and slot 0 is read only when
								// the call fails.
								final String FanHuiStr[]=new String[1];
								final Boolean t=lhNetClient.GetUserPassByEmail(userEmail, FanHuiStr);
								// Toasts, finish and SetError all touch the UI, so they are run
								// back on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(t)
										{
											Toast.makeText(FrmGetPass.this,getString(R.string.FindPass_EmailOk).toString(), Toast.LENGTH_SHORT).show();							 
											finish();
										}else
										{
											SetError(FanHuiStr[0]);
										}
									}
								});
							}
						}.start();
					}
				}
		    }
		 
			/**
			 * Only the text before the first '#' is used, and it must parse as an integer. For
			 * example, "-2#…" gives -2 and the network-link toast, while 2 shows the email label
			 * followed by the Error_Exist text. Any code other than -2, -1, 1 or 2 shows nothing.
			 */
			private void SetError(String Info)
			{
				Log.v("test","fall");
				//return “1#用户邮箱不存在/无此用户” “-2#服务器连接失败” “-1#发送失败”
				String temp[]=Info.split("#");
				int Type=Integer.valueOf(temp[0].toString());//用来判断错误类型
				switch (Type) {
				case -2:					
					Toast.makeText(this,getString(R.string.Fail_NetLink).toString(), Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(this,getString(R.string.Fail_netSend).toString(), Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(this,getString(R.string.FindPass_EmailFail).toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(this,getString(R.string.User_Email).toString()+
							getString(R.string.Error_Exist).toString(), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}	
			}
		    
		    private void GotoReturn()
		    {
		   		 finish();
		    }
		    
}
