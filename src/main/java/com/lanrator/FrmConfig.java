/*
 * Builds a settings menu whose five rows open the password, about and log screens, start an app
 * download or ask to exit, with a return icon that closes the screen. A shared touch listener
 * swaps each row's icon, arrow, text colour and background between a pressed and a normal look,
 * while a shared click listener routes each tap to its action by view identity. On creation, if no
 * server version number is cached in lhBaseUserInfo, a background thread fetches a two-line
 * version text, stores the number and label there, and posts a message whose handler updates the
 * download row's caption on the UI thread. The exit path asks for confirmation, then returns
 * result code 3 with an extra to the caller and finishes.
 */
package com.lanrator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braderio.lhBaseDll;
import com.braderio.lhBaseUserInfo;

public class FrmConfig extends BaseActivity {
	   LinearLayout TrUser ,TrDevice,Trdwon,Trexit,TrMylogo;
	    ImageView  ivreturn;
	    TextView tvTipInfo,tvdown;
	    View.OnClickListener btnClick;
	    /**
	     * The handler is created with the no-argument constructor while the activity is being
	     * built, so it is bound to the UI thread's looper. The version thread posts here because
	     * views may only be changed from that thread. Only arg1 == 1 is acted on, and the message
	     * built in initVersionThread carries arg1 1.
	     */
	    Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	        	switch (msg.arg1) {
	        	case 1:
	        		setVersion();
					break;
	        		
	        	}
	        }
	    };
	    
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // This must come before setContentView, because Android rejects window feature
	        // requests once content has been set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.frmconfig);
	        initButton();
	        initVersionThread();
	    }
	    
	    @Override
	    protected void onStop() {
	    	// Clearing the flag makes a version thread that has not yet entered its loop skip the
	    	// fetch. A fetch already under way still completes and posts its message.
	    	InitNetThreadReadV=false;
	    	super.onStop();
	    }
	    
	    private void initButton()
	    {
	    	TrUser=(LinearLayout) this.findViewById(R.id.lanSetUserPass);
	    	TrDevice=(LinearLayout) this.findViewById(R.id.lanAbout);
	    	Trdwon=(LinearLayout) this.findViewById(R.id.lanDwon);
	    	Trexit=(LinearLayout) this.findViewById(R.id.lanExit);
	    	TrMylogo=(LinearLayout) this.findViewById(R.id.lanMyLog);
	    	ivreturn=(ImageView) this.findViewById(R.id.ivLogo);
	    	// The listener is shared by the five rows and tells them apart by comparing the view
	    	// with the stored fields. Each row has its own icon, arrow and text view IDs, so the
	    	// pressed and released branches must be kept in step when a row is added or changed.
	    	View.OnTouchListener listener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 int action = event.getAction(); 
					 if(action == MotionEvent.ACTION_MOVE){ 
						 System.out.println("yidong");
					    } 
					    // On press, the row shows its highlighted icon, the highlighted arrow and
					    // white text. The background change after the branches applies to
					    // whichever view was touched.
					    if(action == MotionEvent.ACTION_DOWN){
					        System.out.println("down");
					        if(v==TrUser)
					        {
					        	
								ImageView temp=(ImageView) findViewById(R.id.imageView1);
								ImageView temp2=(ImageView) findViewById(R.id.configenext1);
								TextView tt=(TextView)findViewById(R.id.textView1);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.bcc2));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem2));
								tt.setTextColor(Color.WHITE);
								  
					        }
					        else if(v==TrDevice)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView2);
								ImageView temp2=(ImageView) findViewById(R.id.configenext2);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.hardware2));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem2));
								TextView tt=(TextView)findViewById(R.id.textView2);
								tt.setTextColor(Color.WHITE);
					        }
					        else if(v==TrMylogo)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageViewLog);
								ImageView temp2=(ImageView) findViewById(R.id.configenextLog);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.userlogo2));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem2));
								TextView tt=(TextView)findViewById(R.id.textViewLog);
								tt.setTextColor(Color.WHITE);
					        	
					        }
					        else if(v==Trdwon)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView3);
								ImageView temp2=(ImageView) findViewById(R.id.configenext3);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.download2));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem2));
								TextView tt=(TextView)findViewById(R.id.textView3);
								tt.setTextColor(Color.WHITE);
					        }
					        else if(v==Trexit)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView4);
								ImageView temp2=(ImageView) findViewById(R.id.configenext4);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.exitsys2));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem2));
								TextView tt=(TextView)findViewById(R.id.textView4);
								tt.setTextColor(Color.WHITE);
					        }		
					        
					        v.setBackgroundColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor2));
					    } 
					    // Release and cancel both restore the normal drawables, text colour and
					    // background, so a finger dragged off a row does not leave it highlighted.
					    if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
					        if(v==TrUser)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView1);
								ImageView temp2=(ImageView) findViewById(R.id.configenext1);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.bcc));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem));
								TextView tt=(TextView)findViewById(R.id.textView1);
								tt.setTextColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor));
					        	
					        }
					        else if(v==TrDevice)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView2);
								ImageView temp2=(ImageView) findViewById(R.id.configenext2);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.hardware));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem));
								TextView tt=(TextView)findViewById(R.id.textView2);
								tt.setTextColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor));
					        }
					        else if(v==Trdwon)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView3);	
								ImageView temp2=(ImageView) findViewById(R.id.configenext3);
								TextView tt=(TextView)findViewById(R.id.textView3);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.download));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem));
								tt.setTextColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor));
					        }	
					        else if(v==TrMylogo)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageViewLog);
								ImageView temp2=(ImageView) findViewById(R.id.configenextLog);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.userlog));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem));
								TextView tt=(TextView)findViewById(R.id.textViewLog);
								tt.setTextColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor));
					        	
					        }
					        else if(v==Trexit)
					        {
								ImageView temp=(ImageView) findViewById(R.id.imageView4);
								ImageView temp2=(ImageView) findViewById(R.id.configenext4);
								temp.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.exitsys));
								temp2.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.nextitem));
								TextView tt=(TextView)findViewById(R.id.textView4);
								tt.setTextColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor));
					        }																
					        v.setBackgroundColor(getApplication().getResources().getColor(R.color.MainBottomoTextColor11));
					    } 
					    if(action == MotionEvent.ACTION_CANCEL){ 
					        System.out.println("cancel");
					    } 
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling still runs and the click listener still fires on release.
					return false;
				}
	        	
	        };	    	
	    	// One listener serves all six clickable views and picks the action by comparing the
	    	// clicked view with the stored fields.
	    	btnClick= new  View.OnClickListener() {
	            public void onClick(View v) {
		               if (v == TrUser) {
		            	   gotoUserPass(); 
		                }
		                else if (v == TrDevice) {
		                	gotoAboutSoft();
		                }
		                else if (v == Trdwon) {
		                	downSoft();
		                }
		                else if (v == TrMylogo) {
		                	gotoMylog(); 
		                }	                		                
		                else if (v == Trexit) {
		                	LogOutSoft();
		                }
		                else if (v == ivreturn) {
		                    GotoReturn();
		                }		                
	            }
	        };
	        TrUser.setOnClickListener(btnClick);   
	        TrDevice.setOnClickListener(btnClick);  
	        Trdwon.setOnClickListener(btnClick);  
	        Trexit.setOnClickListener(btnClick);          
	        ivreturn.setOnClickListener(btnClick);  
	        TrMylogo.setOnClickListener(btnClick); 
	        // The return icon is not given the touch listener, so it never gets the pressed
	        // highlight.
	        TrUser.setOnTouchListener(listener);   
	        TrDevice.setOnTouchListener(listener);  
	        Trdwon.setOnTouchListener(listener);  
	        Trexit.setOnTouchListener(listener); 
	        TrMylogo.setOnTouchListener(listener); 
	    }
	    
	    
	    /**
	     * This flag guards the version thread's loop. The loop clears it after one pass, so there
	     * is at most one fetch per screen instance, and onStop also clears it.
	     */
	    private boolean InitNetThreadReadV = true;
	    private void initVersionThread()
	    {
	    	// The number lives in the shared lhBaseUserInfo, so a non-zero value from an earlier
	    	// successful fetch lets the caption be updated at once without a network call. A zero,
	    	// which includes the value left after a failed parse, starts a new fetch each time
	    	// this screen opens.
	    	if(lhBaseUserInfo.SoftVersionNum==0)
	    	{
				Thread threadinitReadNet = new Thread() {
					public void run() {
						while (InitNetThreadReadV) {
							GerServerVersion();
							InitNetThreadReadV = false;
							// The arguments are what, arg1, arg2 and obj, and arg1 = 1 is what
							// handleMessage checks. The message is sent even if the fetch left the
							// number at 0; setVersion then finds nothing newer and leaves the
							// caption unchanged.
							Message m = handler.obtainMessage(1, 1, 1, "1");
							handler.sendMessage(m);
						}
					}
				};
				threadinitReadNet.start();
	    	}else
	    	{
	    		setVersion();
	    	}	    	
	    }
	    
	    /**
	     * Called only from the version thread. The reply must have at least two lines, each of the
	     * form name=value: the value on the first line is parsed as the integer version number,
	     * and the value on the second is kept as the display text. For example, "ver=12\nname=2.1"
	     * stores 12 and "2.1". An empty reply changes nothing, and a one-line reply is only
	     * logged.
	     */
	    private void GerServerVersion()
	    {
	    	String webversion=lhBaseDll.GethttpSTR("http://www.vendor-updates.example:8884/down/app/IHornCloud.txt");
	    	if(!webversion.equals("")){
	    		String[] TEMP=webversion.split("\n");
	    		if(TEMP.length>1){
	    			try {
	    				String[] TEMP3=TEMP[0].split("=");
	    				String webversionNum=TEMP3[1].toString();
	    				// trim strips surrounding whitespace, including a trailing "\r" from CRLF
	    				// line endings, so " 12\r" parses as 12.
	    				lhBaseUserInfo.SoftVersionNum=Integer.parseInt(webversionNum.trim());
	    				String[] TEMP2=TEMP[1].split("=");
	    				// This value is not trimmed, so any surrounding whitespace on the second
	    				// line ends up in the text that is shown.
	    				lhBaseUserInfo.SoftVersion=TEMP2[1].toString();
	    			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
	    				// Not "key=value" lines (e.g. an error page): the version stays unread.
	    				lhBaseUserInfo.SoftVersionNum=0;
	    			}
	    		}else
	    		{
		    		Log.v("testget","222222222222");
	    		}
	    	}
	    }
	    /**
	     * Compares the fetched number with the installed versionCode and changes the download
	     * row's caption only when the server's number is larger. For example, server 12 and
	     * installed 10 give the Sys_DownSoft text, a space and the fetched version text. An equal
	     * or lower number leaves the caption from the layout.
	     */
	    private void setVersion() {
			tvdown = (TextView) findViewById(R.id.textView3);
			PackageManager packageManager = this.getPackageManager();
			// This fallback is used when the package lookup fails, so a server number of 2 or more
			// then counts as newer.
			int versionInfo = 1;
			try {
				// The package name is fixed rather than read from getPackageName(), so it must
				// match the installed application's package for the lookup to succeed.
				String packageName = "com.lanrator";
				versionInfo = packageManager.getPackageInfo(packageName, 0).versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}// 获取包信息
			if (lhBaseUserInfo.SoftVersionNum > versionInfo) {
				tvdown.setText(getString(R.string.Sys_DownSoft) + " " + lhBaseUserInfo.SoftVersion);
			}
	    }
	    
	    private void gotoUserPass(){
			Intent tt=new Intent(this,FrmSetPass.class);
			// CLEAR_TOP means that if the target is already in the task, the activities above it
			// are closed and that instance is brought forward instead of a second copy being
			// stacked.
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(tt);
	    }
	    
	    private void gotoAboutSoft()
	    {
			Intent tt=new Intent(this,frmAboutSoft.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(tt);
 		    
	    }
	    
	    private void gotoMylog(){
			Intent tt=new Intent(this,FrmUserLog.class);
			tt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The screen is started for a result with request code 3, so what FrmUserLog returns
			// comes back to this activity's onActivityResult under that code.
			this.startActivityForResult(tt,3);
	    }
	    
	    /**
	     * When connected, the package link is handed to whatever app handles VIEW for an http URI,
	     * and that app does the download. With no connection, only a toast is shown.
	     */
	    private void downSoft(){
	    	boolean tNet=lhBaseDll.isConn(this);
	    	if(tNet)
	    	{
				Uri apkUri = Uri.parse("http://www.vendor-updates.example:8884/down/app/IHornCloud.apk");
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, apkUri);
				startActivity(downloadIntent);
	    	}else
	    	{
	    		  Toast.makeText(FrmConfig.this,getString(R.string.Fail_CheakNet),Toast.LENGTH_SHORT).show();
	    	}
	    }
	    private void GotoReturn()
	    {
	   		 finish();
	    }
	    
	    /**
	     * The confirmation dialog uses a padded, white-text TextView as its body. Yes leads to
	     * gotoUnclose, Cancel only closes the dialog, and nothing is ended until Yes is chosen.
	     */
	    private void LogOutSoft() {//关闭软件
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.Sys_Warning));
	    	tvTipInfo = new TextView(this);
	    	tvTipInfo.setPadding(10, 2, 2, 2);
	    	tvTipInfo.setMinHeight(50);
	    	tvTipInfo.setTextColor(Color.rgb(255, 255, 255));
	    	tvTipInfo.setText(getString(R.string.Sys_areyouok));
	    	builder.setView(tvTipInfo);
	    	
	    	builder.setPositiveButton(getString(R.string.Sys_Yes), new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int whichButton) {
	    	                        gotoUnclose();
	    	                }
	    	        });
	    	builder.setNegativeButton(getString(R.string.Sys_Cancel),
	    	                new DialogInterface.OnClickListener() {
	    	                        public void onClick(DialogInterface dialog, int whichButton) {
	    	                        	dialog.cancel();
	    	                        }
	    	                });
	    	builder.create();
	    	builder.show();
	    	
	    }
	    
	    /**
	     * Ends this screen with result code 3 and ExitStr "ok" for the activity that started it
	     * for a result. Leaving through the return icon instead gives the default cancelled
	     * result, with no extra.
	     */
	    private void gotoUnclose()
	    {
			Intent intent = new Intent();
			intent.setClass(FrmConfig.this, MainActivity.class);//设置跳转对象
			intent.putExtra("ExitStr", "ok");
			setResult(3, intent);
			finish();
	    }
}
