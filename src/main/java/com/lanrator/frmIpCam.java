/*
 * Hosts a SIP video view backed by the hnsdk JNIUtils player. onCreate only removes the title bar.
 * initParaConfig stores default connection values in the "serverInfo" preferences where absent.
 * initParaData reads them and configures a JNIUtils player. initViews binds views and sizes the
 * surface to 4:3 of the screen height. natDetect queries the NAT type every 30 seconds on a timer
 * thread, stores it and posts it to natHandler. SDK events arrive through csst_smss_callback_t,
 * are packed into a Message and handled on the main thread by VideoPlayerHandler, which records
 * the event's error code. initParaConfig and natDetect need servInfo, which initParaData assigns,
 * and natDetect also needs the player.
 */
package com.lanrator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirodex.hn_demo.utils.EventInfor;
import com.prirodex.hn_demo.utils.PubUtil;
import com.prirodex.hn_demo.utils.WeakHandler;
import com.prirodex.hnsdk.EventCallback;
import com.prirodex.hnsdk.JNIUtils;
import com.prirodex.hnsdk.NetAddress4;
import com.prirodex.hnsdk.UserData;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class frmIpCam extends BaseActivity implements EventCallback {
	public static final String TAG = "frmIpCam.java";

	private Button returnBtn;
	private Button swichBtn;
	private Button control_snapshot;
	private ImageButton control_record;
	private RelativeLayout sharebottom;
	private LinearLayout waitBgView;
	private ProgressBar waitPic;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder = null;
	private TextView titleName;
	private TextView speedRateTV;
	private AlertDialog alert;
	private BroadcastReceiver ownReceiver;

	private static final int BAD_NET_STATE = 0x10000000;
	private static final int CHANG_SPEED_RATE = 0x20000000;
	private static final int hideButtom = 0X00002010;
	private static final int openPreviewFailed = 0X00002011;

	private int mVideoHeight;
	private int mVideoWidth;

	/**
	 * This field is static, so it is shared by every instance and overwritten by each event that
	 * carries UserData.
	 */
	private static int Error_code = 0;
	private static final Logger logger = LoggerFactory.getLogger();

	private String password;
	private String mport;
	private String deviceId = "";
	private String videoType = "";
	private String stun_server;
	private int nat_type;
	private boolean recording = false;
	private boolean isPlaying = false;
	private String deviceTitle = "";
	private boolean needWaiting = true;
	private String client_ip = "";
	private String sip_ip;
	private String sip_port;
	private String sip_id;
	private String videoPath;
	private String user_cid;
	private int stream_id = -1;
	private int min_disc_size = 0;
	private double lose_rate = 0d;
	private int count = 0;
	private double speed_rate = 0d;
	/**
	 * Replaced by initParaData when a "lose_period" preference is stored.
	 */
	private int lose_period = 2;
	private UserData user_data;
	
	private Timer timer;
	private TimerTask task;
	private static LinearLayout topBar;
	private static LinearLayout rightBar;

	/**
	 * Both handlers are created with the activity on the main thread, so their handleMessage runs
	 * there.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);
	private final Handler natHandler = new NatHandler(this);
	private NetAddress4 netAddress;
	private JNIUtils player;

	private SharedPreferences servInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onDestroy() {
		// timer is null unless natDetect ran; cancelling stops the 30-second NAT queries.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	private void natDetect() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// The stored server is read and printed, then replaced by the fixed
				// "stunserver.org" before the query.
				stun_server =  servInfo.getString("stun_server", null);
				System.out
						.println("start 锟斤拷锟斤拷csst_smss_get_nat_type T:" + System.currentTimeMillis());
				System.out.println("stun_server :" + stun_server);
				stun_server = "stunserver.org";
				// The result is saved under "nat_type" and then sent as msg.what to natHandler.
				nat_type = player.getNatType(stun_server, 0, "");
				SharedPreferences.Editor editor = servInfo.edit();
				editor.putInt("nat_type", nat_type);
				editor.commit();
				Message msg = new Message();
				msg.what = nat_type;
				natHandler.sendMessage(msg);
			}
		};
		// The first run comes after 10 ms and then every 30,000 ms on the Timer's own thread, so
		// the blocking getNatType call never holds the main thread.
		timer.schedule(task, 10l, 30 * 1000);
	}
	
	private static class NatHandler extends WeakHandler<frmIpCam> {
		public NatHandler(frmIpCam owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			frmIpCam owner = getOwner();
			int nat_type = msg.what & EventInfor.CSST_SMSS_NAT_TYPE_MASK;
		}
	}

	@Override
	public void csst_smss_callback_t(int event_id, int user_id, UserData user_data) {
		Message msg = new Message();
		msg.what = event_id;
		Bundle b = new Bundle();
		b.putInt("user_id", user_id);
		b.putSerializable("user_data", user_data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private static class VideoPlayerHandler extends WeakHandler<frmIpCam> {
		public VideoPlayerHandler(frmIpCam owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			System.out.println("msg " + msg.what);
			UserData user_data = (UserData) bundle.getSerializable("user_data");
			if (user_data != null) {
				// Error_code is updated for every event with data, before the owner check, so this
				// also happens after the activity is gone.
				Error_code = user_data.getErrorCode();
			}
			frmIpCam activity = getOwner();
			// Events are acted on only while getOwner returns an activity.
			if (activity != null) {
				switch (msg.what) {
				// Only registration success has a case; every other event id falls through with no
				// action.
				case EventInfor.EVENT_SIGNALLING_REGISTER_SUCCESS: {
					System.out.println("111111111111111111111111111111111");
				}
					break;
				}
			}
		}
	}

	private void initParaConfig() {
		SharedPreferences.Editor editor = servInfo.edit();
        // Each key is written only when absent, so stored values survive, and all the writes go
        // out in the single commit below.
        if (servInfo.getString("sip_ip", null) == null) {
            editor.putString("sip_ip", "203.0.113.29");
        }
        if (servInfo.getString("sip_port", null) == null) {
            editor.putString("sip_port", "5060");
        }
        if (servInfo.getString("sip_id", null) == null) {
            editor.putString("sip_id", "34020000002000000001");
        }
        if (servInfo.getString("user_cid", null) == null) {
            editor.putString("user_cid", "newsdk");
        }
        if (servInfo.getString("password", null) == null) {
            editor.putString("password", "1");
        }
        if (servInfo.getString("mPort", null) == null) {
            editor.putString("mPort", "3478");
		}
        if (servInfo.getString("stun_server", null) == null) {
            editor.putString("stun_server", "stunserver.org");
        }
        editor.commit();
	}

	public void initParaData() {
		servInfo = getSharedPreferences("serverInfo", Activity.MODE_PRIVATE);
		deviceId = "jjdvr";
		videoType = "SIP_VIDEO";
		servInfo = getSharedPreferences("serverInfo", Activity.MODE_PRIVATE);
		// These read null if nothing was stored; a null sip_port then makes parseInt throw
		// NumberFormatException.
		sip_ip = servInfo.getString("sip_ip", null);
		sip_port = servInfo.getString("sip_port", null);
		user_cid = servInfo.getString("user_cid", null);
        stun_server =  servInfo.getString("stun_server", null);
		// Falls back to 100 when "min_disc_size" was never stored.
		min_disc_size = servInfo.getInt("min_disc_size", 100);
        player = new JNIUtils();
		player.setDeviceId(deviceId);
		player.setSipIp(sip_ip);
		// sip_port must be a decimal string such as "5060".
		player.setSipPort(Integer.parseInt(sip_port));
		player.setUserCid(user_cid);
		player.setVideoType(videoType);
        client_ip = PubUtil.GetHostIp();
		deviceTitle = deviceId;
		if(servInfo.getString("lose_period", null) != null){
        	// The preference is stored as a string; non-numeric text throws NumberFormatException.
        	lose_period = Integer.parseInt(servInfo.getString("lose_period", null));
        }
	}

	public void initViews() {
		 returnBtn = (Button) findViewById(R.id.return_btn);
		 returnBtn.setText(getString(R.string.language18));
		 returnBtn.setWidth(80);
		 swichBtn = (Button) findViewById(R.id.set_btn);
		 swichBtn.setVisibility(View.GONE);
		 waitBgView = (LinearLayout)findViewById(R.id.waitProgressView);
		 waitPic = (ProgressBar)findViewById(R.id.waitProgressPic);
		 
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		System.out.println("testtttt........1111111111");

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, 
					int w, int h) {
				System.out.println("testtttt........222222");
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				System.out.println("testtttt........333333333");
				// Takes the created holder and starts a fresh UserData with width and height 0.
				surfaceHolder = holder;
				user_data = new UserData();
				user_data.setWidth(0);
				user_data.setHeight(0);
				
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Losing the surface ends the activity.
				frmIpCam.this.finish();
			}
			});
		surfaceView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
				
        initPlayerUIsize();
	}

    private void initPlayerUIsize(){
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        DisplayMetrics dm=new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels= dm.widthPixels;    
        int dh = dm.heightPixels;
        // Width is 4:3 of the screen height with integer division, e.g. a height of 1080 gives
        // 1440 and a height of 1000 gives 1333; the screen width plays no part.
        int lpWidth = dh * 4 / 3;


        lp.width = lpWidth;
        lp.height = dh;
        surfaceView.setLayoutParams(lp);
        // invalidate asks for a redraw after the new layout params are set.
        surfaceView.invalidate();
    }
}
