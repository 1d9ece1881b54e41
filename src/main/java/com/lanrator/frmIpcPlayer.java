/*
 * Plays a live video stream from one device through a native SIP/media SDK onto a full-screen
 * SurfaceView. onCreate copies the launching intent's link string into the "serverInfo"
 * preferences, loads them into a JNIUtils player, and builds the views. When the surface is
 * created, the activity registers for all SDK events and opens the SIP connection. The SDK reports
 * events on its own thread through csst_smss_callback_t, which forwards them to mHandler, and a
 * register-success event starts the stream in start_to_play. Destroying the surface closes the
 * session, unregisters the callback and finishes the activity.
 */
package com.lanrator;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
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

import java.util.Timer;
import java.util.TimerTask;

public class frmIpcPlayer extends BaseActivity implements EventCallback

{

	private static int Error_code = 0;
	/**
	 * Internal message codes share the msg.what space with SDK event ids in VideoPlayerHandler's
	 * switch, so none of them may equal an event id the SDK reports, or that event would be routed
	 * to the wrong case.
	 */
	private static final int hideButtom = 0x2010;
	private static final int openPreviewFailed = 0x2011;
	/**
	 * BAD_NET_STATE and CHANG_SPEED_RATE are posted from the speedDetect timer thread so that any
	 * UI work happens on the handler's thread.
	 */
	private static final int BAD_NET_STATE = 0x10000000;
	private static final int CHANG_SPEED_RATE = 0x20000000;

	private static final Logger logger = LoggerFactory.getLogger();
	private NetAddress4 netAddress;
	private AlertDialog alert;
	private BroadcastReceiver ownReceiver;
	private LinearLayout rightBar;
	private LinearLayout topBar;
	private ProgressBar waitPic;

	private RelativeLayout sharebottom;

	private ImageButton control_record;

	private Button control_snapshot;

	private SharedPreferences servInfo;

	/**
	 * Replaced by the holder passed to surfaceCreated; start_to_play takes the output Surface from
	 * it, so playback must not start before the surface exists.
	 */
	private SurfaceHolder surfaceHolder = null;
	private int mVideoWidth, mVideoHeight;
	private UserData user_data;
	private String deviceId = "";
	private String videoType = "";
	private boolean recording = false;
	private boolean isPlaying = false;
	private String deviceTitle = "";
	private boolean needWaiting = true;

	/**
	 * sip server info
	 */
	private String sip_ip;
	private String sip_port;
	private String sip_id;
	private String user_cid;
	private String password;
	private String mport;
	private String stun_server;
	private String client_ip = "";
	private int nat_type;
	/**
	 * lose_rate, count and speed_rate are written by the Timer thread in speedDetect, not the UI
	 * thread.
	 */
	private double lose_rate=0.0;
	private int count = 0;
	private double speed_rate=0.0;
	/**
	 * Number of one-second timer ticks between packet-loss queries; initParaData overrides it from
	 * the string preference "lose_period" when one is stored.
	 */
	private int lose_period=2;
	private int min_disc_size = 0;

	private TextView speedRateTV;
	private Button returnBtn;
	private Button swichBtn;
	private Timer timer;
	private TimerTask task;

	/**
	 * A negative value means no stream is running, so start_to_play acts only then; after a failed
	 * start it stays negative and a later register-success event tries again.
	 */
	private int stream_id = -1;

	/**
	 * getOwner can return null once the activity is gone, and handleMessage then drops the
	 * message.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);

	private String videoPath;

	private static class VideoPlayerHandler extends
			WeakHandler<frmIpcPlayer> {

		public VideoPlayerHandler(frmIpcPlayer owner) {

			super(owner);

		}

		@Override
		public void handleMessage(Message msg) {
			// Messages posted without data still get an empty Bundle from getData, so user_data is
			// null for internal codes; only the resolution-change case reads it.
			Bundle bundle = msg.getData();
			System.out.println("msg " + msg.what);
			UserData user_data = (UserData) bundle.getSerializable("user_data");
			frmIpcPlayer activity = getOwner();
			if (activity != null) {
				switch (msg.what) {
				case hideButtom:
					activity.toggleControl();
					break;
				case EventInfor.EVENT_SIGNALLING_REGISTER_SUCCESS:
					logger.debug("sip\u6ce8\u951f\u65a4\u62f7\u6652\u951f\u7d69etFlag=65537");
					Toast toast = Toast.makeText(activity, "sip\u6ce8\u951f\u65a4\u62f7\u6652\u951f", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					activity.start_to_play();
					break;
				case EventInfor.EVENT_NOTIFY_VIDEO_RESOLUTION_CHANGED:
					logger.debug("\u5b9e\u65f6\u9884\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u9891\u951f\u8857\u618b\u62f7\u951f\u7ede\u6539\u618b\u62f7\u901a\u77e5\u951f\u65a4\u62f7retFlag=524289");
					activity.changeSurfaceSize(user_data);
					break;
				// Loss reports above the threshold are received here but change nothing on screen.
				case BAD_NET_STATE:
					break;
				case CHANG_SPEED_RATE:
					activity.changeSpeedRate();
					break;

				// Every other SDK event id, and openPreviewFailed, goes to changeWaitUIByFlag,
				// which ignores flags it does not know.
				default:
					activity.changeWaitUIByFlag(msg.what);
					break;
				}
			}

		}

	}

	// Called by the native SDK; forwards the event to the UI thread handler
	@Override
	public void csst_smss_callback_t(int event_id, int user_id,
			UserData user_data) {
		System.out.println(String.format("\u951f\u65a4\u62f7\u951f\u77eb\u56de\u7889\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_callback_t\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7 event_id ={0}", event_id));
		// The SDK's UserData travels as a Serializable in the Bundle so the resolution case can
		// read the new width and height on the UI thread.
		Message msg = new Message();
		msg.what = event_id;
		Bundle b = new Bundle();
		b.putInt("user_id", user_id);
		b.putSerializable("user_data", user_data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private LinearLayout waitBgView;
	private TextView titleName;

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android rejects it once content
		// has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.frmipcplayer);

		// Opened before initParaConfig, which writes the link values and defaults through it.
		servInfo = getSharedPreferences("serverInfo", MODE_PRIVATE);

		initParaConfig();
		// Without a SIP server, from this link or stored from an earlier one, there is nothing to
		// play: the user is told and the screen closes.
		if (servInfo.getString("sip_port", null) == null) {
			Toast.makeText(this, getString(R.string.Sys_fail), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		initParaData();
		initFrm();

	}

	/**
	 * setFixedSize sets the surface buffer to the reported video size, while the view keeps the
	 * on-screen size chosen in initPlayerUIsize.
	 */
	public void changeSurfaceSize(UserData user_data) {
		if (user_data != null) {
			mVideoWidth = user_data.getWidth();
			mVideoHeight = user_data.getHeight();
			if (surfaceHolder != null) {
				surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			}
			surfaceView.invalidate();
		} else {
			Toast.makeText(this, "userdata is null", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same toggle as the no-argument form, with a touch-listener signature; returning true marks
	 * the touch as consumed.
	 */
	public boolean toggleControl(View v, MotionEvent event) {
		if (rightBar.getVisibility() == LinearLayout.VISIBLE) {
			rightBar.setVisibility(LinearLayout.GONE);
			topBar.setVisibility(LinearLayout.GONE);
		} else {
			rightBar.setVisibility(LinearLayout.VISIBLE);
			topBar.setVisibility(LinearLayout.VISIBLE);
		}
		return true;
	}

	/**
	 * Keyed on rightBar's visibility, with topBar always set to match, so the two bars show and
	 * hide together.
	 */
	public void toggleControl() {
		if (rightBar.getVisibility() == LinearLayout.VISIBLE) {
			rightBar.setVisibility(LinearLayout.GONE);
			topBar.setVisibility(LinearLayout.GONE);
		} else {
			rightBar.setVisibility(LinearLayout.VISIBLE);
			topBar.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * 131073 hides the wait overlay, and 262148 shows it again with a transparent background over
	 * the video. openPreviewFailed hides the spinner and tells the user. 524290 and all other
	 * flags leave the UI as it is.
	 */
	public void changeWaitUIByFlag(int retFlag) {
		if (retFlag == EventInfor.EVENT_PALY_RT_INIT_SUCCESS) {
			waitBgView.setVisibility(LinearLayout.GONE);
			waitPic.setVisibility(ProgressBar.GONE);
		} else if (retFlag == openPreviewFailed) {
			waitPic.setVisibility(ProgressBar.GONE);
			Toast.makeText(this, getString(R.string.Sys_fail), Toast.LENGTH_SHORT).show();
		} else if (retFlag == EventInfor.EVENT_NOTIFY_SURFACE_DETACHED) {

		} else if (retFlag == EventInfor.EVENT_REPLAY_KEY_FRAME_DECODE_ERROR) {
			waitBgView.setBackgroundColor(Color.TRANSPARENT);
			waitBgView.setVisibility(LinearLayout.VISIBLE);
			waitPic.setVisibility(ProgressBar.VISIBLE);
		}

	}

	public void changeSpeedRate() {
		speedRateTV.setVisibility(View.VISIBLE);
		speedRateTV.setTextColor(Color.WHITE);
	}

	private void start_to_play() {
		if (stream_id < 0) {
			// initParaConfig writes ifTransmit as true before every launch, so with this
			// activity's own setup the relay branch runs.
			boolean ifTransmit = servInfo.getBoolean("ifTransmit", true);
			String compress_type = "relay";

			nat_type = servInfo.getInt("nat_type", 0);
			if (ifTransmit) {
				// Relay path: starts the stream with the local client_ip and mPort as address, and
				// the stored sip_id as the id argument.
				stream_id = player.start_play_rt(
						servInfo.getString("device_id", null), compress_type,
						surfaceHolder.getSurface(),
						servInfo.getInt("type", 0), servInfo.getString(
								"sip_id", null), Integer.parseInt(servInfo
								.getString("mPort", null)), client_ip,
						Integer.parseInt(servInfo.getString("mPort", null)));
			} else {
				String ip = client_ip;
				int port = Integer.parseInt(servInfo
						.getString("mPort", null));
				// Direct path: for cone and (port-)restricted NAT types a STUN mapping replaces
				// the local address. If openMappingSocket returns a negative value, or the NAT
				// type is any other, the local client_ip and mPort are used unchanged.
				switch (nat_type & EventInfor.CSST_SMSS_NAT_TYPE_MASK) {
				case EventInfor.CSST_SMSS_CONE_NAT: {
					netAddress = new NetAddress4();

					int tempInt = player.openMappingSocket(stun_server,
							netAddress, port, ip);
					if (tempInt >= 0) {
						ip = netAddress.getMappedIp();
						port = netAddress.getMappedPort();
					}
					System.out.println("end \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_get_mapping_addr T:"
							+ System.currentTimeMillis());
					break;
				}
				case EventInfor.CSST_SMSS_RESTRICTED_NAT:
				case EventInfor.CSST_SMSS_PORT_RESTRICTED_NAT: {
					netAddress = new NetAddress4();
					System.out
							.println("start \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_get_mapping_addr T:"
									+ System.currentTimeMillis());
					int tempInt = player.openMappingSocket(stun_server,
							netAddress, port, ip);
					if (tempInt >= 0) {
						ip = netAddress.getMappedIp();
						port = netAddress.getMappedPort();
					}
					break;
				}
				}

				System.out.println("ip :" + ip + " port :" + port);

				stream_id = player.start_play_rt(
						servInfo.getString("device_id", null), compress_type,
						surfaceHolder.getSurface(),
						servInfo.getInt("type", 0), servInfo.getString(
								"user_cid", null), Integer.parseInt(servInfo
								.getString("mPort", null)), ip, port);
			}
			// A failed start is reported through the handler as openPreviewFailed, which hides the
			// spinner and shows a toast. The negative id is still passed to the player and saved
			// below.
			if (stream_id < 0) {
				Message msg = new Message();
				msg.what = openPreviewFailed;
				mHandler.sendMessage(msg);
			}
			player.setStreamId(stream_id);
			SharedPreferences.Editor editor = servInfo.edit();
			editor.putInt("stream_id", stream_id);
			editor.commit();

		}
	}

	/**
	 * Marks playback as running, enables the snapshot and record buttons, hides the wait overlay
	 * and starts the periodic speed and loss queries.
	 */
	public void lightButtons() {

		isPlaying = true;
		needWaiting = false;


		control_snapshot.setClickable(true);
		control_snapshot.setBackgroundResource(R.drawable.snapshot);

		control_record.setClickable(true);

		control_record.setBackgroundResource(R.drawable.record);
		waitBgView.setVisibility(LinearLayout.GONE);
		waitPic.setVisibility(ProgressBar.GONE);
		speedRateTV.setVisibility(View.VISIBLE);

		speedDetect();

	}

	/**
	 * The Timer runs on its own thread, first after 100 ms and then every 1000 ms. Each tick
	 * queries the speed and posts CHANG_SPEED_RATE. With lose_period 2, count reaches 2 on the
	 * second tick (1.1 s), and again at 3.1 s, 5.1 s and so on. On those ticks the loss rate is
	 * queried, and a value above 0.05 posts BAD_NET_STATE.
	 */
	private void speedDetect() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {

				count++;
				if (count == lose_period) {
					count = 0;
					System.out
							.println("start \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_query_pkt_loss_rate T:"
									+ System.currentTimeMillis());
					lose_rate = player.loseRate(stream_id);
					System.out
							.println("end \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_query_pkt_loss_rate T:"
									+ System.currentTimeMillis());
					if (lose_rate > 0.05) {
						Message msg = new Message();
						msg.what = BAD_NET_STATE;
						mHandler.sendMessage(msg);
					}
				}
				System.out.println("start \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_query_speed T:"
						+ System.currentTimeMillis());
				speed_rate = player.querySpeed(stream_id);
				System.out.println("end \u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_query_speed T:"
						+ System.currentTimeMillis());
				Message msg = new Message();
				msg.what = CHANG_SPEED_RATE;
				mHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 100, 1000);
	}

	/**
	 * Builds the views, then makes the right bar's background translucent (alpha 80 of 255).
	 */
	private void initFrm()

	{

		initViews();
		View mLayout = findViewById(R.id.right_bar);
		mLayout.getBackground().setAlpha(80);
		mLayout.invalidate();
		// IsShowMenu starts true, so this first call hides the right bar and sets the flag to
		// false: the screen opens with the bar hidden.
		CmdLayOut();

	}

	public boolean IsShowMenu = true;

	public void HideLayOut() {

		View mLayout = findViewById(R.id.right_bar);
		mLayout.setVisibility(View.GONE);
		mLayout.invalidate();

	}

	public void ShowLayOut() {
		View mLayout = findViewById(R.id.right_bar);
		mLayout.setVisibility(View.VISIBLE);
		mLayout.invalidate();
	}

	/**
	 * Tracks the bar's state in IsShowMenu instead of reading the view, and touches only the right
	 * bar. toggleControl also moves topBar and goes by actual visibility, so mixing the two can
	 * leave them out of step.
	 */
	public void CmdLayOut() {
		if (IsShowMenu) {
			HideLayOut();
			IsShowMenu = false;
		} else {
			ShowLayOut();
			IsShowMenu = true;
		}
	}

	private SurfaceView surfaceView;
	private JNIUtils player;

	/**
	 * Looks up the views and ties the session to the surface's life: surfaceCreated opens it, and
	 * surfaceDestroyed closes it and ends the activity.
	 */
	public void initViews() {

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		waitBgView = (LinearLayout) findViewById(R.id.waitProgressView);
		waitPic = (ProgressBar) findViewById(R.id.waitProgressPic);
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

				System.out.println("testtttt........222222");

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceHolder = holder;
				// Registration starts with a zero-sized UserData; the real size comes later with
				// the resolution-change event.
				user_data = new UserData();
				user_data.setWidth(0);
				user_data.setHeight(0);
				player.reg_callbackint(EventInfor.CSST_SMSS_EVENT_ALL,
						frmIpcPlayer.this, user_data);
				logger.debug("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_reg_callback().....");
				// open runs after reg_callbackint, so events raised while connecting, including
				// the register success that triggers start_to_play, have a registered receiver.
				open();

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Leaving the screen destroys the surface, so the stream and SIP session end here
				// rather than in an activity lifecycle method.
				stopPlayer();
				finish();

			}
		});
		// A tap on the video shows or hides the right control bar.
		surfaceView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CmdLayOut();
					}
				});

		rightBar = (LinearLayout) findViewById(R.id.right_bar);
		topBar = (LinearLayout) findViewById(R.id.top_bar);
		sharebottom = (RelativeLayout) findViewById(R.id.sharebottom);

		speedRateTV = (TextView) findViewById(R.id.speed_rate);
		initPlayerUIsize();
	}

	// Size the video surface to 4:3 at full screen height
	private void initPlayerUIsize() {
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int dh = dm.heightPixels;

		// 4:3
		int lpWidth = dh * 4 / 3;
		lp.width = lpWidth;
		lp.height = dh;

		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}

	private void open() {
		logger.debug("\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_open(),\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7transport="
						+ servInfo.getInt("transport", EventInfor.IPPROTO_TCP) + ",sip_ip="
						+ servInfo.getString("sip_ip", null) + ",sip_port="
						+ servInfo.getString("sip_port", null) + ",user_cid="
						+ servInfo.getString("user_cid", null));
		// Transport falls back to TCP when none is stored. sip_port is known to be present because
		// onCreate returned early without it.
		int open_flag = player.open(servInfo.getInt("transport", EventInfor.IPPROTO_TCP),
				servInfo.getString("sip_id", null),
				servInfo.getString("sip_ip", null), Integer.parseInt(servInfo.getString("sip_port", null)),
				servInfo.getString("user_cid", null),
				servInfo.getString("password", null));
		logger.debug("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_open(),\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c open_flag=" + open_flag);
		// A negative result is only printed; the wait overlay stays, since no register-success
		// event follows.
		if (open_flag < 0) {
			System.out.println("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u901a\u951f\u65a4\u62f7\u5931\u951f\u6770\uff4f\u62f7");

		}

	}

	private void stopPlayer() {
		logger.debug("\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_close()");
		// The session is closed before the callback is unregistered.
		player.csst_smss_close();
		logger.debug("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_close().......");
		logger.debug("\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_unreg_callback(),\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7event=983040");
		player.unreg_callback(EventInfor.CSST_SMSS_EVENT_ALL);
		logger.debug("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7csst_smss_unreg_callback().....");
	}

	private void initParaConfig() {
		Intent intent = getIntent();
		// LinkStr is split on '#' as sip_id#sip_ip#sip_port#user_cid. For example, "a#b#5060#c"
		// gives sip_id "a", sip_ip "b", sip_port "5060" and user_cid "c". Fields after the fourth
		// are ignored.
		String LinkStr = intent.getStringExtra("LinkStr");
		deviceId = intent.getStringExtra("DeviceID");

		String[]  TempLinkStr = LinkStr.split("#");
		// With fewer than four '#' fields the SIP values are not written, so those stored from an
		// earlier link stay. With none stored, onCreate closes the screen.
		SharedPreferences.Editor editor = servInfo.edit();
		if (TempLinkStr.length >= 4) {

			sip_id = TempLinkStr[0].toString();
			sip_ip = TempLinkStr[1].toString();
			sip_port = TempLinkStr[2].toString();
			user_cid = TempLinkStr[3].toString();
			editor.putString("sip_ip", sip_ip);
			editor.putString("sip_port", sip_port);
			editor.putString("sip_id", sip_id);
			editor.putString("user_cid", user_cid);
		}
		// device_id, type and ifTransmit are overwritten on every launch.
		editor.putString("device_id", deviceId);
		editor.putInt("type", 0);
		editor.putBoolean("ifTransmit", true);

		// password, mPort and stun_server get defaults only when absent, so values already stored
		// are kept. mPort being present lets start_to_play parse it.
		if (servInfo.getString("password", null) == null) {
			editor.putString("password", "1");
		}
		if (servInfo.getString("mPort", null) == null) {
			editor.putString("mPort", "3478");
		}
		if (servInfo.getString("stun_server", null) == null) {
			editor.putString("stun_server", "stun.qq.com");
		}
		editor.commit();
	}

	public void initParaData() {
		// Re-reads the values initParaConfig committed and hands the SIP settings to a new
		// JNIUtils instance.
		servInfo = getSharedPreferences("serverInfo", MODE_PRIVATE);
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
		// Throws NumberFormatException if the stored sip_port is not numeric; onCreate has already
		// ruled out a missing one.
		player.setSipPort(Integer.parseInt(sip_port));
		player.setUserCid(user_cid);
		player.setVideoType(videoType);

		// The local IP is used as the media address in the relay path and as the fallback address
		// in the NAT path of start_to_play.
		client_ip = PubUtil.GetHostIp();
		deviceTitle = deviceId;
		// lose_period is stored as a string and parsed here; without it the default of 2 ticks
		// stays.
		if (servInfo.getString("lose_period", null) != null) {
			lose_period = Integer.parseInt(servInfo
					.getString("lose_period", null));
		}

	}

}
