/*
 * Runs a full-screen live video preview through the JNIUtils SDK and handles the SDK's signalling
 * and stream events. onCreate writes default connection settings into the "serverInfo"
 * preferences, loads them into the player and builds the views. When the surface is created, the
 * activity registers itself as the SDK callback and opens the signalling channel. SDK events come
 * in through csst_smss_callback_t and are re-posted as Messages to VideoPlayerHandler: register
 * success starts the stream, and the other events drive the wait overlay, the error dialogs and
 * the toasts. Once playback initialises, a Timer polls speed and packet loss. stopPlayer closes
 * the stream on surface loss, on screen-off or on an error.
 */
package com.prirodex.hn_demo.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirodex.hn_demo.utils.EventInfor;
import com.prirodex.hn_demo.utils.PubUtil;
import com.prirodex.hn_demo.utils.WeakHandler;
import com.prirodex.hnsdk.EventCallback;
import com.prirodex.hnsdk.JNIUtils;
import com.prirodex.hnsdk.NetAddress4;
import com.prirodex.hnsdk.UserData;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.lanrator.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements EventCallback {
	public static final String TAG = "PlayerActivity.java";
	/**
	 * These local message codes share Message.what with the SDK event ids that
	 * csst_smss_callback_t forwards. They must therefore not equal any EventInfor event the
	 * handler routes. openPreviewFailed reaches changeWaitUIByFlag through the handler's default
	 * case.
	 */
	private static final int hideButtom = 8208;
	private static final int openPreviewFailed = 8209;
	private static final int CHANG_SPEED_RATE = 0x20000000;
	private static final int BAD_NET_STATE = 0x10000000;

	private LinearLayout rightBar, topBar;
	private ProgressBar waitPic;
	private LinearLayout waitBgView;
	private Button returnBtn, swichBtn;
	private TextView titleName;
	private String sip_ip, sip_port, user_cid, password;
	private Timer timer;
	private TimerTask task;
	private double lose_rate, speed_rate;
	private String mport, stun_server;
	private int nat_type;
	private NetAddress4 netAddress;
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * Static, and overwritten by handleMessage from every message whose bundle carries a UserData.
	 * The invite-failure and register-failure dialogs then show whatever code the latest such
	 * message set.
	 */
	private static int Error_code = 0;
	private SurfaceHolder surfaceHolder = null;

	private JNIUtils player;

	private String deviceId = "", videoType = "";
	/**
	 * All UI work triggered by SDK callbacks and by the speed Timer goes through this handler
	 * rather than running on the calling thread.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);

	private ImageButton control_record;
	private Button control_snapshot;

	private boolean recording = false;

	private boolean isPlaying = false;

	private SurfaceView surfaceView;

	private String deviceTitle = "";
	private SharedPreferences servInfo;

	private RelativeLayout sharebottom;
	/**
	 * Starts true. lightButtons and onConfigurationChanged clear it, after which onResume
	 * re-enables the buttons instead of showing the wait overlay.
	 */
	private boolean needWaiting = true;
	private AlertDialog alert;

	private String client_ip = "";
	/**
	 * A value of -1 means no stream has been requested, and start_to_play returns early for any
	 * value of 0 or above. After stopPlayer it is 0, so a later register-success event does not
	 * start a second stream.
	 */
	private int stream_id = -1;
	/**
	 * count advances once per Timer tick. lose_period is the number of ticks between loss queries
	 * (default 2, overridable by the "lose_period" string preference). min_disc_size is the
	 * free-space floor for recording, read in initParaData with a default of 100.
	 */
	private int count = 0, lose_period = 2, min_disc_size;
	private TextView speedRateTV;
	private String sip_id;

	private UserData user_data;
	private BroadcastReceiver ownReceiver;
	private PhoneStateListener phoneListener;
	private static final Logger logger = LoggerFactory.getLogger();
	private String videoPath;

	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// servInfo must be assigned here because initParaConfig writes through it before
		// initParaData reads it again.
		servInfo = getSharedPreferences("serverInfo", MODE_PRIVATE);

		setContentView(R.layout.play_lay);

		registerEvent();

		// The defaults must be written before initParaData runs, because initParaData parses
		// "sip_port" with Integer.parseInt, and a missing key would give null and throw.
		initParaConfig();
		initParaData();
		// initViews comes last because its surface callback uses the player built in initParaData,
		// and the title uses deviceTitle set there.
		initViews();

		System.out.println("进入视频预览界面........");

	}

	/**
	 * Each default is written only when its key is absent, so values saved earlier survive. All
	 * missing keys are committed in one edit.
	 */
	private void initParaConfig() {


		SharedPreferences.Editor editor = servInfo.edit();
		if (servInfo.getString("deviceId", null) == null) {
			editor.putString("deviceId", "jjdvr");
		}

		if (servInfo.getString("videoType", null) == null) {
			editor.putString("videoType", "SIP_VIDEO");
		}
		if (servInfo.getString("sip_ip", null) == null) {
			editor.putString("sip_ip", "203.0.113.10");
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
			editor.putString("password", "YOUR_PASSWORD");
		}
		if (servInfo.getString("mPort", null) == null) {
			editor.putString("mPort", "3478");

		}
		if (servInfo.getString("stun_server", null) == null) {
			editor.putString("stun_server", "stunserver.org");
		}

		editor.commit();
		
		// nat_type is overwritten with 3 on every start, unlike the keys above. start_to_play sets
		// its own nat_type field rather than reading this preference.
		SharedPreferences.Editor editorAA = servInfo.edit();
		editorAA.putInt("nat_type", 3);
		editorAA.commit();
	}

	/**
	 * Both registrations made here are undone in onDestroy.
	 */
	private void registerEvent() {

		registerBroadCastReceiver();

		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new MyPhoneStateListener();
		// MyPhoneStateListener receives call-state changes but takes no action for any state.
		tpm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}


	@Override
	public void onDestroy() {
		// The open dialog is dismissed before the window goes away. The Timer is cancelled so that
		// the speed poll stops calling into the player.
		if (null != alert) {
			alert.dismiss();
		}
		if (null != timer) {
			timer.cancel();
		}
		// Pairs with registerReceiver and listen in registerEvent, which onCreate always calls.
		unregisterReceiver(ownReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);

		super.onDestroy();

	}

	@SuppressWarnings("deprecation")
	public void initViews() {

		returnBtn = (Button) findViewById(R.id.return_btn);
		returnBtn.setText("返回");
		returnBtn.setWidth(80);
		swichBtn = (Button) findViewById(R.id.set_btn);
		swichBtn.setVisibility(View.GONE);

		waitBgView = (LinearLayout) findViewById(R.id.waitProgressView);
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPic);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		// The surface lifetime drives the session: creation registers the callback and opens
		// signalling, and destruction stops everything and finishes the activity, so losing the
		// surface ends playback for good.
		surfaceHolder.addCallback(new Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				stopPlayer();
				finish();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceHolder = holder;

				// A fresh UserData with zero size is handed to the SDK at registration. The events
				// themselves arrive with their own UserData in csst_smss_callback_t.
				user_data = new UserData();
				user_data.setWidth(0);
				user_data.setHeight(0);

				logger.debug("开始调用csst_smss_reg_callback()," + "参数分别是：" + "event_id="
						+ 983040 + ", event=" + PlayerActivity.this
						+ ", (user_data) user_date.height="
						+ user_data.getHeight() + ",user_date.width="
						+ user_data.getWidth() + ",user_date.duration="
						+ user_data.getDuration() + ",user_date.error_code="
						+ user_data.getErrorCode());

				// The callback is registered before open() so that the register result, which
				// later drives start_to_play, has a receiver.
				player.reg_callbackint(EventInfor.CSST_SMSS_EVENT_ALL, PlayerActivity.this, user_data);
				logger.debug("结束调用csst_smss_reg_callback().....");


				open();

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
                                       int w, int h) {


			}
		});

		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleControl(v, null);
			}

		});

		// mVideoWidth and mVideoHeight are still 0 at this point. They get real values only when a
		// resolution-change event reaches changeSurfaceSize.
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		// Sizes the surface to the screen height at 4:3 and arms the auto-hide timer for the
		// control bars.
		initPlayerUIsize();

		control_record = (ImageButton) findViewById(R.id.control_record);
		control_record.setOnClickListener(new OnClick());

		control_snapshot = (Button) findViewById(R.id.control_snapshot);

		control_record.getLayoutParams().height = dip2px(this, 40);
		control_record.getLayoutParams().width = dip2px(this, 40);

		control_snapshot.getLayoutParams().height = dip2px(this, 40);
		control_snapshot.getLayoutParams().width = dip2px(this, 40);
		// isPlaying is false during onCreate, so this branch runs on every creation. It disables
		// both buttons with the bj background and shows the spinner until lightButtons runs.
		if (!isPlaying) {
			waitBgView.setBackgroundColor(Color.TRANSPARENT);
			waitBgView.setVisibility(View.VISIBLE);
			waitPic.setVisibility(View.VISIBLE);
			control_snapshot.setClickable(false);
			control_snapshot.setBackgroundResource(R.drawable.bj);
			control_record.setClickable(false);
			control_record.setBackgroundResource(R.drawable.bj);
		}
		// Snapshot and return share the OnClick dispatcher with the record button, which gets its
		// own OnClick instance above.
		initCtlButton(R.id.control_snapshot);
		initCtlButton(R.id.return_btn);

		rightBar = (LinearLayout) findViewById(R.id.right_bar);
		topBar = (LinearLayout) findViewById(R.id.top_bar);

		sharebottom = (RelativeLayout) findViewById(R.id.sharebottom);
		sharebottom.setBackgroundResource(R.drawable.bj);
		titleName = (TextView) findViewById(R.id.title_bar_name);
		titleName.setText(deviceTitle);

		speedRateTV = (TextView) findViewById(R.id.speed_rate);
	}

	private void registerBroadCastReceiver() {
		IntentFilter filt = new IntentFilter();
		filt.addAction("android.provider.Telephony.SMS_RECEIVED");
		filt.addAction("android.intent.action.SCREEN_OFF");
		// Only the screen-off action changes state: it stops the player and finishes, so turning
		// the screen off ends the preview.
		ownReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				System.out.println("ACTION************" + action);
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					System.out.println("ACTION_SCREEN_OFF。。。。。。。。。。");
					stopPlayer();
					finish();

				} else if (action != null) {
					action.equals("android.provider.Telephony.SMS_RECEIVED");
				}

			}

		};
		registerReceiver(ownReceiver, filt);
	}

	/**
	 * Reads the transport (default IPPROTO_TCP) and the SIP settings straight from preferences. A
	 * missing "sip_port" makes parseInt throw. The password is masked in the log.
	 */
	private void open() {
		logger.debug("开始调用csst_smss_open(),参数：transport="
				+ servInfo.getInt("transport", EventInfor.IPPROTO_TCP) + ",sip_ip="
				+ servInfo.getString("sip_ip", null) + ",sip_port="
				+ servInfo.getString("sip_port", null) + ",user_cid="
				+ servInfo.getString("user_cid", null) + ",password=******");
		int open_flag = player.open(servInfo.getInt("transport", EventInfor.IPPROTO_TCP),
				servInfo.getString("sip_id", null),
				servInfo.getString("sip_ip", null),
				Integer.parseInt(servInfo.getString("sip_port", null)),
				servInfo.getString("user_cid", null),
				servInfo.getString("password", null));
		logger.debug("结束调用csst_smss_open(),返回值"
				+ " open_flag=" + open_flag);
		// A negative result shows a single-button dialog whose OK finishes the activity. Nothing
		// else is torn down here.
		if (0 > open_flag) {
			ConfirmReturn("打开信令通道失败！");
		}
	}

	private void initPlayerUIsize() {

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int htPixels = dm.heightPixels;

		// The width is derived from the screen height at 4:3. For example, heightPixels 720 gives
		// 720*4/3 = 960 wide by 720 high, whatever the screen width.
		int lpWidth = (htPixels * 4 / 3);
		int lpHeight = htPixels;
		lp.width = lpWidth;
		lp.height = lpHeight;
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();

		autoHiddenControlbar();
	}

	/**
	 * Casts the view to Button, so it may only be used with ids whose views are Buttons, such as
	 * return_btn and control_snapshot here.
	 */
	Button initCtlButton(int id) {
		Button ib = (Button) findViewById(id);
		ib.setOnClickListener(new OnClick());
		return ib;
	}

	/**
	 * deviceId and videoType are fixed values and are not read from preferences. The SIP settings,
	 * STUN server and thresholds come from "serverInfo", filled by initParaConfig.
	 */
	public void initParaData() {
		servInfo = getSharedPreferences("serverInfo", MODE_PRIVATE);
		deviceId = "jjdvr";
		videoType = "SIP_VIDEO";

		servInfo = getSharedPreferences("serverInfo", MODE_PRIVATE);
		sip_ip = servInfo.getString("sip_ip", null);
		sip_port = servInfo.getString("sip_port", null);
		user_cid = servInfo.getString("user_cid", null);
		stun_server = servInfo.getString("stun_server", null);
		min_disc_size = servInfo.getInt("min_disc_size", 100);

		player = new JNIUtils();
		player.setDeviceId(deviceId);
		player.setSipIp(sip_ip);
		player.setSipPort(Integer.parseInt(sip_port));
		player.setUserCid(user_cid);
		player.setVideoType(videoType);

		// client_ip is used later as the local address in both start_to_play branches.
		client_ip = PubUtil.GetHostIp();
		deviceTitle = deviceId;
		// lose_period is stored as a string, so a non-numeric value throws NumberFormatException
		// here.
		if (servInfo.getString("lose_period", null) != null) {
			lose_period = Integer.parseInt(servInfo.getString("lose_period",
					null));
		}

	}


	/**
	 * The event id becomes Message.what, and the user id and UserData go into the bundle.
	 * handleMessage then updates Error_code from that UserData and dispatches on the id.
	 */
	@Override
	public void csst_smss_callback_t(int event_id, int user_id, UserData user_data) {
		logger.debug("调用回调函数csst_smss_callback_t，参数："
				+ " event_id =" + event_id);
		Message msg = new Message();
		msg.what = event_id;
		Bundle b = new Bundle();
		b.putInt("user_id", user_id);
		b.putSerializable("user_data", user_data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Called from the register-success event. The guard makes repeat events do nothing once a
	 * stream id of 0 or above is set.
	 */
	@SuppressWarnings("deprecation")
	private void start_to_play() {
		if(stream_id >= 0) {
			return;
		}
		
		// ifTransmit defaults to true. That branch uses the fixed device id "jjdvr" with the local
		// client_ip, and passes the "mPort" value as both port arguments.
		boolean ifTransmit = servInfo.getBoolean("ifTransmit", true);
		// nat_type is forced to 3 on every call, so the switch below always sees 3 masked with
		// CSST_SMSS_NAT_TYPE_MASK.
		nat_type = 3;
		if (ifTransmit) {
			
			logger.debug("开始调用 csst_smss_start_play_rt(),参数："
					+ "device_id=" + servInfo.getString("device_id", null)
					+ ",surface=" + surfaceHolder.getSurface() + ",type="
					+ servInfo.getInt("nb", 0) + ",sip_id="
					+ servInfo.getString("sip_id", null)+",mport="
					+ servInfo.getString("mPort", null)+ ",clent_ip="
					+ client_ip + ",mport="
					+ servInfo.getString("mPort", null)
			);
			
		
			stream_id = player.start_play_rt(
					"jjdvr",
					"relay",
					surfaceHolder.getSurface(),
					servInfo.getInt("type", 0),
					servInfo.getString("sip_id", null),
					Integer.parseInt(servInfo.getString("mPort", null)),
					client_ip,
					Integer.parseInt(servInfo.getString("mPort", null))
					);

			logger.debug("结束调用 csst_smss_start_play_rt(),返回值"
					+ "stream_id=" + stream_id);
		} else {

			// The non-relay path starts from the local address and the "mPort" port, and may
			// replace both with the STUN-mapped pair.
			String ip = client_ip;
			int port = Integer.parseInt(servInfo.getString("mPort", null));
			// The cone case and the two restricted cases run the same code. Any other type keeps
			// the local address unchanged.
			switch (nat_type & EventInfor.CSST_SMSS_NAT_TYPE_MASK) {
			case EventInfor.CSST_SMSS_CONE_NAT:
				netAddress = new NetAddress4();
				System.out.println("start 调用csst_smss_get_mapping_addr T:"
						+ System.currentTimeMillis());
				

				logger.debug("开始调用csst_smss_get_mapping_addr(),参数："
						+ "stun_server=" + stun_server + ",netAddress="
						+ netAddress + ",port=" + port + ",ip=" + ip);
				int tempInt = player.openMappingSocket(stun_server, netAddress, port, ip);
				logger.debug("结束调用csst_smss_get_mapping_addr(),返回值"
						+ "tempInt=" + tempInt);
				// On a negative result the local pair stays. For example, with mPort "3478", a
				// failed mapping leaves ip = client_ip and port = 3478.
				if (tempInt >= 0) {
					ip = netAddress.getMappedIp();
					port = netAddress.getMappedPort();
				}
				System.out.println("end 调用csst_smss_get_mapping_addr T:"
						+ System.currentTimeMillis());

				break;
			case EventInfor.CSST_SMSS_RESTRICTED_NAT:
			case EventInfor.CSST_SMSS_PORT_RESTRICTED_NAT:
				netAddress = new NetAddress4();
				System.out.println("start 调用csst_smss_get_mapping_addr T:"
						+ System.currentTimeMillis());

				logger.debug("开始调用csst_smss_get_mapping_addr(),参数："
						+ "stun_server=" + stun_server + ",netAddress="
						+ netAddress + ",port=" + port + ",ip=" + ip);
				tempInt = player.openMappingSocket(stun_server, netAddress, port, ip);
				logger.debug("结束调用csst_smss_get_mapping_addr(),返回值"
						+ "tempInt=" + tempInt);
				if (tempInt >= 0) {
					ip = netAddress.getMappedIp();
					port = netAddress.getMappedPort();
				}
				System.out.println("end 调用csst_smss_get_mapping_addr T:"
						+ System.currentTimeMillis());

				break;
			default:
				break;
			}
			System.out.println("ip :" + ip + " port :" + port);


			logger.debug("开始调用 csst_smss_start_play_rt(),参数："
					+ "device_id=" + servInfo.getString("device_id", null)
					+ ",surface=" + surfaceHolder.getSurface() + ",type="
					+ servInfo.getInt("type", 0) + ",sip_id="
					+ servInfo.getString("sip_id", null) +",mport="
					+ servInfo.getString("mPort", null)+ ",clent_ip="
					+ client_ip + ",mport="
					+ servInfo.getString("mPort", null));
			// This path passes the device id from the "device_id" preference and "user_cid" where
			// the relay call passes "sip_id", together with the possibly mapped ip and port.
			stream_id = player.start_play_rt(
					servInfo.getString("device_id", null), "relay",
					surfaceHolder.getSurface(), servInfo.getInt("type", 0),
					servInfo.getString("user_cid", null),
					Integer.parseInt(servInfo.getString("mPort", null)), ip,
					port);
			logger.debug("结束调用 csst_smss_start_play_rt(),返回值stream_id="
					+ stream_id);
		}
		// Failure is posted to the handler rather than shown directly, so the error dialog is
		// built in changeWaitUIByFlag. The negative id is still stored below.
		if (0 > stream_id) {
			Message msg = new Message();
			msg.what = openPreviewFailed;
			mHandler.sendMessage(msg);
		}
		// The player keeps the id for the record, snapshot and stop calls. It is also saved to
		// preferences as "stream_id".
		player.setStreamId(stream_id);
		SharedPreferences.Editor editor = servInfo.edit();
		editor.putInt("stream_id", stream_id);

		editor.commit();

	}

	/**
	 * Runs on the handler after each Timer tick. It shows speed_rate and lose_rate as last written
	 * by the Timer thread.
	 */
	public void changeSpeedRate() {
		speedRateTV.setVisibility(View.VISIBLE);
		speedRateTV.setTextColor(Color.WHITE);
		speedRateTV.setText("速率：" + PubUtil.getNumFromDouble(speed_rate)
				+ " KB/S 丢包率：" + PubUtil.getPercentFromDouble(lose_rate) + "%");
	}

	/**
	 * Handles every event the handler does not match itself. Each failure event stops the player,
	 * replaces any open dialog with one naming the failure, and finishes on OK.
	 */
	public void changeWaitUIByFlag(int retFlag) {
		if (retFlag == EventInfor.EVENT_PALY_RT_INIT_SUCCESS) {
			logger.debug("播放初始化成功，retFlag=" + retFlag);
			waitBgView.setVisibility(View.GONE);
			waitPic.setVisibility(View.GONE);
			lightButtons();

		} else if (retFlag == EventInfor.EVENT_NOTIFY_SURFACE_DETACHED)
		{
			logger.debug("解绑Surface句柄后事件,retFlag=" + retFlag);
			// The SDK reports that the surface is detached, and the activity simply closes.
			finish();

		} else if (retFlag == EventInfor.EVENT_REPLAY_KEY_FRAME_DECODE_ERROR)
		{
			logger.debug("解码失败，retFlag=" + retFlag);
			waitBgView.setBackgroundColor(Color.TRANSPARENT);
			waitBgView.setVisibility(View.VISIBLE);
			waitPic.setVisibility(View.VISIBLE);

		} else if (retFlag == EventInfor.EVENT_SIGNALLING_INVITE_TIMEOUT
				|| retFlag == EventInfor.EVENT_SIGNALLING_KEEPALIVE_FAILED
				|| retFlag == EventInfor.EVENT_PLAY_RT_RECV_RTP_PKT_TIMEOUT
				|| retFlag == EventInfor.EVENT_SIGNALLING_INVITE_FAILED
				|| retFlag == EventInfor.EVENT_SIGNALLING_REGISTER_FAILED
				|| retFlag == EventInfor.EVENT_SIGNALLING_REGISTER_TIMEOUT
				|| retFlag == openPreviewFailed) {
			System.out.println("EVENT_SIGNALLING_INVITE_TIMEOUT。。。。。。。。。。");
			// The player is stopped before the dialog appears, so signalling and the stream are
			// already closed while the user reads the message.
			stopPlayer();
			waitPic.setVisibility(View.GONE);
			if (null != alert) {
				alert.dismiss();
			}
			Builder ad = new Builder(this);
			ad.setCancelable(false);
			ad.setTitle("提示");

			if (retFlag == EventInfor.EVENT_SIGNALLING_KEEPALIVE_FAILED) {
				logger.debug("sip心跳保持失败，retFlag=" + retFlag);
				ad.setMessage("sip心跳保持失败！");
			} else if (retFlag == EventInfor.EVENT_PLAY_RT_RECV_RTP_PKT_TIMEOUT) {
				logger.debug("RTP接流超时，retFlag=" + retFlag);
				ad.setMessage("RTP接流超时！");
			} else if (retFlag == EventInfor.EVENT_SIGNALLING_INVITE_FAILED) {
				logger.debug("sip点播失败，retFlag" + retFlag + ",Error_code="
						+ Error_code);
				ad.setMessage("sip点播失败！错误码:" + Error_code);
			} else if (retFlag == EventInfor.EVENT_SIGNALLING_INVITE_TIMEOUT) {
				logger.debug("sip点播超时，retFlag=" + retFlag);
				ad.setMessage("sip点播超时！");
			} else if (retFlag == EventInfor.EVENT_SIGNALLING_REGISTER_TIMEOUT) {
				logger.debug("sip注册超时，retFlag=" + retFlag);
				ad.setMessage("sip注册超时！");
			} else if (retFlag == EventInfor.EVENT_SIGNALLING_REGISTER_FAILED) {
				logger.debug("sip注册失败，retFlag=" + retFlag + ",error_cod="
						+ Error_code);
				ad.setMessage("sip注册失败！错误码:" + Error_code);

			} else if (retFlag == openPreviewFailed) {
				logger.debug("开始实时预览失败，retFlag=" + retFlag);
				ad.setMessage("开始实时预览失败！");
			}

			ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					finish();
				}
			});
			alert = ad.create();
			alert.show();
		} else if (retFlag == EventInfor.EVENT_PLAY_RT_SNAPSHOT_SUCCESS)
		{
			logger.debug("截图成功,retFlag=" + retFlag);
			Toast.makeText(PlayerActivity.this, "截图成功！", Toast.LENGTH_SHORT)
					.show();

		} else if (retFlag == EventInfor.EVENT_PLAY_RT_SNAPSHOT_FAILURE)
		{
			logger.debug("截图失败，retFlag=" + retFlag);
			Toast.makeText(PlayerActivity.this, "截图失败！", Toast.LENGTH_SHORT)
					.show();

		} else if (retFlag == EventInfor.EVENT_PLAY_RT_RECORD_FAILURE)
		{
			logger.debug("录像失败，retFlag=" + retFlag);
			Toast.makeText(PlayerActivity.this, "录像失败！", Toast.LENGTH_SHORT)
					.show();
			// After a record failure the flag and icon are reset, so the next tap on record starts
			// a new recording rather than stopping one.
			recording = false;
			control_record.setBackgroundResource(R.drawable.record);
		}

	}

	/**
	 * Stores the size carried by the resolution-change event and applies it to the holder. A null
	 * UserData only produces a toast.
	 */
	public void changeSurfaceSize(UserData user_data) {
		if (null != user_data) {
			mVideoWidth = user_data.getWidth();
			mVideoHeight = user_data.getHeight();
			if (surfaceHolder != null)
				surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			surfaceView.invalidate();
		} else {
			Toast.makeText(PlayerActivity.this, "userdata is null",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Called when playback initialises. Clearing needWaiting makes later onResume calls enable the
	 * buttons directly. speedDetect assigns the new Timer to the field that onDestroy cancels.
	 */
	public void lightButtons() {
		isPlaying = true;
		needWaiting = false;
		control_snapshot.setClickable(true);
		control_snapshot.setBackgroundResource(R.drawable.snapshot);
		control_record.setClickable(true);
		control_record.setBackgroundResource(R.drawable.record);
		waitBgView.setVisibility(View.GONE);
		waitPic.setVisibility(View.GONE);
		speedRateTV.setVisibility(View.VISIBLE);
		speedDetect();
	}

	/**
	 * Removing any pending message first means only the latest call's 10000 ms delay is in effect.
	 * When it fires, the handler calls toggleControl(), which flips the bars' visibility.
	 */
	private void autoHiddenControlbar() {
		mHandler.removeMessages(hideButtom);
		mHandler.sendEmptyMessageDelayed(hideButtom, 10000);

	}

	/**
	 * Used as the surface click action. The event argument is not read, and the method always
	 * returns true.
	 */
	public boolean toggleControl(View v, MotionEvent event) {

		if (rightBar.getVisibility() == View.VISIBLE) {
			rightBar.setVisibility(View.GONE);
			topBar.setVisibility(View.GONE);

		} else {
			rightBar.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.VISIBLE);
		}
		return true;

	}

	public void toggleControl() {
		if (rightBar.getVisibility() == View.VISIBLE) {
			rightBar.setVisibility(View.GONE);
			topBar.setVisibility(View.GONE);

		} else {
			rightBar.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of finishing at once. Any other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfirmExit();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Any previous dialog is dismissed first, so at most one alert is tracked in the alert field.
	 */
	public void ConfirmExit() {
		if (null != alert) {
			alert.dismiss();
		}
		Builder ab = new AlertDialog.Builder(this);
		ab.setCancelable(false);
		ab.setTitle("提示");
		ab.setMessage("确定返回吗?");

		// Below API 14 the finishing action is attached to the negative button and the no-op to
		// the positive one. From 14 on it is the other way round. In both cases only 确定 finishes.
		if (Build.VERSION.SDK_INT < 14) {
			ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
				}
			});
			ab.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					finish();
				}
			});
		} else {
			ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					finish();
				}
			});
			ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
				}
			});
		}
		alert = ab.create();
		alert.show();
	}

	/**
	 * A single non-cancelable button dialog. Dismissing it always finishes the activity.
	 */
	public void ConfirmReturn(String Infor) {
		if (null != alert) {
			alert.dismiss();
		}
		Builder ab = new AlertDialog.Builder(this);
		ab.setCancelable(false);
		ab.setTitle("提示");
		ab.setMessage(Infor);
		ab.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				finish();
			}
		});

		alert = ab.create();
		alert.show();
	}

	@Override
	public void onResume() {
		// Rebuilds button state on each resume. The wait overlay is shown only until playback has
		// succeeded once or the configuration has changed. A recording still running is ended,
		// as the record button shows none.
		isPlaying = false;
		if (recording)
			player.stop_record(player.getStreamid());
		recording = false;
		count = 0;
		speed_rate = 0;

		// Both buttons are disabled first, and the else branch re-enables them only when waiting
		// is no longer needed.
		lockView();
		if (needWaiting) {
			waitBgView.setVisibility(View.VISIBLE);
			waitPic.setVisibility(View.VISIBLE);
		} else {
			isPlaying = true;
			waitBgView.setVisibility(View.GONE);
			waitPic.setVisibility(View.GONE);
			findViewById(R.id.control_snapshot).setClickable(true);
			findViewById(R.id.control_snapshot).setBackgroundResource(
					R.drawable.snapshot);
			findViewById(R.id.control_record).setClickable(true);
			findViewById(R.id.control_record).setBackgroundResource(
					R.drawable.record);
		}

		super.onResume();
	}

	private void lockView() {
		control_snapshot.setClickable(false);
		control_snapshot.setBackgroundResource(R.drawable.bj);
		control_record.setClickable(false);
		control_record.setBackgroundResource(R.drawable.bj);

	}

	/**
	 * Recording is stopped first, while the player's stream id is still set. The stream is stopped
	 * only for an id above 0, and the id is then reset to 0 in both the field and the player. This
	 * method can run several times, from surfaceDestroyed, screen-off and error events. close and
	 * unreg_callback run on every call.
	 */
	private void stopPlayer() {
		if (recording) {
			player.stop_record(player.getStreamid());
			recording = false;
			System.out.println("保存录像成功！");
		}

		if (player != null && player.getStreamid() > 0) {
			System.out.println("id:" + player.getStreamid());
			logger.debug("开始调用csst_smss_stop_play_rt(),参数："
					+ "stream_id=" + player.getStreamid());
			player.stop_play_rt(player.getStreamid());
			logger.debug("结束调用csst_smss_stop_play_rt().......");
			stream_id = 0;
			player.setStreamId(0);
		}
		
		logger.debug("开始调用csst_smss_close()");
		player.csst_smss_close();
		logger.debug("结束调用csst_smss_close().......");

		logger.debug("开始调用csst_smss_unreg_callback(),参数：event="
				+ 983040);
		player.unreg_callback(EventInfor.CSST_SMSS_EVENT_ALL);
		logger.debug("结束调用csst_smss_unreg_callback().....");
	}

	/**
	 * When the activity handles a configuration change itself, the next onResume skips the wait
	 * overlay.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		needWaiting = false;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * One click dispatcher keyed on the view id, shared by the record, snapshot and return
	 * buttons.
	 */
	class OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.return_btn:
				ConfirmExit();
				break;
			case R.id.control_record:
				// Recording is refused when PubUtil.getAvailaleSize() is below min_disc_size. The
				// toast states that threshold in M.
				if (PubUtil.getAvailaleSize() < min_disc_size) {
					Toast.makeText(
							PlayerActivity.this,
							"录像失败,剩余储存空间小于临界值(" + min_disc_size + "M)！",
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (isPlaying) {
					// The recording animation is set before branching. The stop branch then
					// replaces it with the static record icon.
					control_record
							.setBackgroundResource(R.anim.anim_recording);
					AnimationDrawable anim = (AnimationDrawable) control_record
							.getBackground();

					if (recording) {
						Toast.makeText(PlayerActivity.this, "录像结束！",
								Toast.LENGTH_SHORT).show();
						recording = false;
						logger.debug("开始调用csst_smss_stop_record()，参数：stream_id="
								+ player.getStreamid());
						player.stop_record(player.getStreamid());
						logger.debug("结束调用csst_smss_stop_record()........");
						anim.stop();
						control_record
								.setBackgroundResource(R.drawable.record);
					} else {
						Toast.makeText(PlayerActivity.this, "录像开始！",
								Toast.LENGTH_SHORT).show();

						File record_dir = Environment
								.getExternalStorageDirectory();
						// Files go under <external storage>/nvcam/video/<deviceId>. For example,
						// with deviceId "jjdvr" the name from PubUtil.getFileName("/jjdvr",
						// ".mp4") is appended to .../nvcam/video/jjdvr.
						String record_path = record_dir.getPath()
								+ "/nvcam/video/" + deviceId;

						boolean flag = PubUtil.checkExistDiretory(record_path);
						if (!flag) {
							File videoDir = new File(record_path);
							videoDir.mkdirs();
						}

						String save_record_Path = record_path
								+ PubUtil.getFileName("/" + deviceId, ".mp4");
						videoPath = save_record_Path;
						logger.debug("开始调用csst_smss_start_record()，参数：stream_id="
								+ player.getStreamid() + ",savePath="
								+ save_record_Path);
						// Recording uses the player's stored stream id. A later
						// EVENT_PLAY_RT_RECORD_FAILURE resets recording in changeWaitUIByFlag.
						player.start_record(player.getStreamid(),
								save_record_Path);
						logger.debug("结束调用csst_smss_start_record()......");
						recording = true;
						anim.stop();
						anim.start();
					}
				}
				break;
			case R.id.control_snapshot:
				// Snapshots use a fixed threshold of 10 rather than min_disc_size. The success and
				// failure toasts come from the snapshot events handled in changeWaitUIByFlag.
				if (PubUtil.getAvailaleSize() < 10) {
					Toast.makeText(PlayerActivity.this, "截图失败,剩余储存空间小于临界值(10M)！",
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (isPlaying) {
					File dir = Environment.getExternalStorageDirectory();
					String path = dir.getPath() + "/nvcam/images/" + deviceId;
					boolean flag = PubUtil.checkExistDiretory(path);
					if (!flag) {
						File imageDir = new File(path);
						imageDir.mkdirs();
					}
					String savePath = path + PubUtil.getFileName("/" + deviceId, ".jpg");
					logger.debug("开始调用csst_smss_snapshot(),参数：stream_id="+ player.getStreamid() + "savePath=" + savePath);
					player.snapshot(player.getStreamid(), savePath);
					logger.debug("结束调用csst_smss_snapshot().......");

				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Re-arms the auto-hide delay on each touch. It returns false so the touch still reaches the
	 * view's other handlers.
	 */
	class OnTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			autoHiddenControlbar();
			return false;
		}

	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel. For example, 40 dp at density 2.0
	 * gives 80.5, which becomes 80. At density 1.5 it gives 60.5, which becomes 60.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse of dip2px with the same rounding. For example, 81 px at density 1.5 gives 54.5,
	 * which becomes 54.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Static, so it holds the activity only through WeakHandler's owner. When getOwner returns
	 * null, the message is dropped after the Error_code update.
	 */
	private static class VideoPlayerHandler extends WeakHandler<PlayerActivity> {

		public VideoPlayerHandler(PlayerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			System.out.println("msg "+msg.what);
			// Local messages (hide, speed and bad-net) carry no UserData. Error_code keeps its
			// previous value for them.
			UserData user_data = (UserData) bundle.getSerializable("user_data");
			if (null != user_data) {
				Error_code = user_data.getErrorCode();
			}
			PlayerActivity activity = getOwner();
			if (null != activity) {
				switch (msg.what) {
				case hideButtom:
					activity.toggleControl();
					break;
				// Shows a centred toast and then starts the stream. start_to_play's guard ignores
				// repeated register-success events.
				case EventInfor.EVENT_SIGNALLING_REGISTER_SUCCESS:
				{
       
				logger.debug("sip注册成功，retFlag="
								+ 65537);
						Toast tst1 = Toast.makeText(activity, "sip注册成功",
								Toast.LENGTH_SHORT);
						tst1.setGravity(Gravity.CENTER, 0, 0);
						tst1.show();
						activity.start_to_play();
						break;
					}



				case EventInfor.EVENT_NOTIFY_VIDEO_RESOLUTION_CHANGED:
					
					logger.debug("实时预览视频分辨率改变通知，retFlag="+524289);
					// Uses the UserData carried by this event, not the one passed at registration.
					activity.changeSurfaceSize(user_data);
					break;
					
				case BAD_NET_STATE:
					Toast tst = Toast.makeText(activity, "网络状况差,建议重新点播!",
							Toast.LENGTH_SHORT);
					tst.setGravity(Gravity.CENTER, 0, 0);
					tst.show();
					break;
				case CHANG_SPEED_RATE:
					activity.changeSpeedRate();
					break;
				default:
					// Every other id, including openPreviewFailed and all SDK events not listed
					// above, goes to changeWaitUIByFlag.
					activity.changeWaitUIByFlag(msg.what);

				}
			}
		}

	}

	/**
	 * Registered in registerEvent. Every call-state case is left empty, so calls do not affect
	 * playback.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:

				break;
			case TelephonyManager.CALL_STATE_RINGING:

				break;
			}
		}
	}

	/**
	 * The task first runs after 100 ms and then every 1000 ms on the Timer's own thread. Results
	 * reach the UI only through messages posted to mHandler.
	 */
	private void speedDetect() {
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				count++;
				// Loss is queried on every lose_period-th tick. With lose_period 2, tick 1 skips
				// the query, tick 2 queries and resets count to 0, and so on.
				if (count == lose_period) {
					count = 0;
					System.out.println("start 调用csst_smss_query_pkt_loss_rate T:"
											+ System.currentTimeMillis());
					lose_rate = player.loseRate(stream_id);
					
					System.out.println("end 调用csst_smss_query_pkt_loss_rate T:"
							+ System.currentTimeMillis());
					
					// Each query above 0.05 posts one BAD_NET_STATE toast. A lasting bad link
					// therefore repeats the toast once per query period.
					if (lose_rate > 0.05) {
						Message msg = new Message();
						msg.what = BAD_NET_STATE;
						mHandler.sendMessage(msg);

					}
				}
				

				// Speed is queried on every tick and posted as CHANG_SPEED_RATE, so the label
				// updates about once a second.
				System.out.println("start 调用csst_smss_query_speed T:"+ System.currentTimeMillis());
				speed_rate = player.querySpeed(stream_id);
				
				System.out.println("end 调用csst_smss_query_speed T:"+ System.currentTimeMillis());

				
				Message msg = new Message();
				msg.what = CHANG_SPEED_RATE;
				mHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 100, 1000);

	}

	/**
	 * Builds one timestamped entry holding the loss value, adds Wi-Fi details when PubUtil reports
	 * a Wi-Fi connection, and passes it to PubUtil.WriteTxtFile for <external
	 * storage>/nvcam/wifi.log.
	 */
	public void recordLoseRate(double loseRate) {
		StringBuffer content = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		content.append("[" + df.format(new Date()) + "]" + "\n丢包率：" + loseRate
				+ "\n");
		if (PubUtil.isWifiConected(this)) {
			content.append(obtainWifiInfo() + "\n");
		}
		File dir = Environment.getExternalStorageDirectory();
		String path = dir.getPath() + "/nvcam/wifi.log";
		PubUtil.WriteTxtFile(content.toString(), path);
	}

	/**
	 * Returns the WifiInfo's toString(). The BSSID check does not change the result.
	 */
	private String obtainWifiInfo() {
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
		if (mWifiInfo.getBSSID() != null) {
			@SuppressWarnings("unused")
			int level = WifiManager.calculateSignalLevel(mWifiInfo.getRssi(), 5);

			@SuppressWarnings("unused")
			int speed = mWifiInfo.getLinkSpeed();
			@SuppressWarnings("unused")
			String ssid = mWifiInfo.getSSID();

		}
		return mWifiInfo.toString();
	}


}
