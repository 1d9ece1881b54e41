/*
 * Java entry point to the native HNSDK library. The constructor loads the library, and each
 * wrapper forwards its arguments unchanged to a native csst_smss_ function and returns its result.
 * The static sLoaded flag makes loading happen at most once per process; it must precede any
 * native call, and constructing an instance ensures that. Some natives, for replay control and
 * closing, are public and called directly. snapshot is the one call that reads stored state: it
 * uses stream_id in place of its own argument.
 */
package com.prirodex.hnsdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Surface;

public class JNIUtils {
	private String sipId;
	private String sipIp;
	private int sipPort;
	private String userCid;
	private String deviceId;
	private SharedPreferences settings;

	public static final String TAG = "JNIUtil.java";
	private int videoId = 0;
	private int stream_id = 0;
	private String videoType;
	private String fileUrl;

	private Activity pActivity;// 其父Activity

	private static int initMemSize = 1024 * 1024 * 2;
	public static final String[] LIBS = new String[] { "HNSDK" };
	/**
	 * Static, so shared by all instances; once it is true, loadLibs returns at once without
	 * calling System.loadLibrary.
	 */
	private static boolean sLoaded = false;

	public JNIUtils(){
		initVideoView();
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	private void initVideoView() {
		// sLoaded is set here whatever loadLibs returned, so only the first instance ever attempts
		// to load the library.
		loadLibs();
		sLoaded = true;
	}

	private static boolean loadLibs() {
		if (sLoaded)
			return true;

		// Every entry in LIBS is tried even after a failure. A failure is logged rather than
		// thrown, leaves sLoaded false and makes the method return false.
		boolean err = false;
		for (int i = 0; i < LIBS.length; i++) {
			try {
				System.loadLibrary(LIBS[i]);
			} catch (UnsatisfiedLinkError e) {
				Log.d(TAG, "Couldn't load lib: " + LIBS[i] + " - " + e.getMessage());
				err = true;
			}
		}
		if (!err)
			sLoaded = true;

		return sLoaded;
	}

	public void setSettings(SharedPreferences settings) {
		this.settings = settings;
	}

	public void setSipIp(String sipIp) {
		this.sipIp = sipIp;
	}

	public void setSipPort(int sipPort) {
		this.sipPort = sipPort;
	}

	public void setSipId(String sipId) {
		this.sipId = sipId;
	}

	public void setUserCid(String userCid) {
		this.userCid = userCid;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getStreamid() {
		return stream_id;
	}

	public void setStreamId(int stream_id) {
		this.stream_id = stream_id ;
	}

	/*
	 * csst_status_t status
	 * 開啓HN SDK，執行登入認證與註冊等動作。
	 */
	public int open(int transport, String server_id, String server_ip, int server_port, String client_id,
			String token){
		// Returns the native open result unchanged; the server and client arguments are passed
		// through as given.
		return csst_smss_open(transport, server_id, server_ip, server_port, client_id, token);
	}

	/*
	 * csst_event_t event_id
	 * 註冊事件通知。
	 */
	public int reg_callbackint(int event_id, EventCallback event, UserData user_data){
		// Forwards the callback object and user_data to native registration under event_id and
		// returns the native result.
		return csst_smss_reg_callback(event_id,event,user_data);
	}
	
	// 取消註冊事件通知。
	public int unreg_callback(int event_id){
		return csst_smss_unreg_callback(event_id);
	}

	// 開始播放即時畫面。
	public int start_play_rt(String device_id, String subject, Surface surf, int type, String user_name, int mport, String ip, int port) {
		return csst_smss_start_play_rt(device_id, subject, surf, type, user_name,
				mport, ip, port);
	}

	// 離開播放即時畫面，關閉HN SDK，Video Handler。
	public void stop_play_rt(int rt_id) {
		csst_smss_stop_play_rt(rt_id);
	}

	// 拍照，使用目前的stream_id。
	public int snapshot(int rt_id, String pic_url) {
		// rt_id is not passed on; stream_id is sent instead. It is 0 until setStreamId is called,
		// so setStreamId must run first for the snapshot to target the intended stream.
		return csst_smss_snapshot(stream_id , pic_url);
	}

	// 開始錄影。
	public int start_record(int rt_id, String avi_url) {
		return csst_smss_start_record(rt_id, avi_url);
	}

	// 停止錄影。
	public void stop_record(int rt_id) {
		csst_smss_stop_record(rt_id);
	}

	// 開始回放。
	public int start_replay(String avi_url, Surface surf) {
		return csst_smss_start_replay(avi_url, surf);
	}

	// query目前已回放時間。
	public long query_position_replay(int replay_id) {
		return csst_smss_get_position_replay(replay_id);
	}

	// 開啓HN SDK，執行登入認證與註冊。
	private native int csst_smss_open(int transport, String server_id, String server_ip, int server_port, String client_id,
			String token);
	
	// 註冊媒體事件通知
	private native int csst_smss_reg_callback(int event_id,EventCallback event, UserData user_data);
	
	// 取消註冊媒體事件通知
	private native int csst_smss_unreg_callback(int event_id);
	
	// 開始播放即時畫面。
	private native int csst_smss_start_play_rt(String device_id, String subject, Surface surf, int type, String user_name,
			int mport, String ip, int port);

	// 拍照。
	private native int csst_smss_snapshot(int rt_id, String pic_url);

	// 停止播放即時畫面。
	private native void csst_smss_stop_play_rt(int rt_id);

	// 開始錄影。
	private native int csst_smss_start_record(int rt_id, String avi_url);

	// 開始回放。
	private native int csst_smss_start_replay(String avi_url, Surface surf);

	// 停止錄影。
	private native void csst_smss_stop_record(int rt_id);

	// 停止回放。
	public native void csst_smss_stop_replay(int replay_id);

	// 暫停回放。
	public native void csst_smss_pause_replay(int replay_id);

	// 暫停後，可用此method繼續回放。
	public native void csst_smss_resume_replay(int replay_id);

	// fforward or rewind。
	public native void csst_smss_seek_replay(int replay_id, long timestamp);

	// 回放中暫停，並取得當前畫面，重新craete bitmap並顯示，再用csst_smss_resume_replay後續。
	public native void csst_smss_snapshot_replay(int replay_id, String filename);

	// 取得目前回放位置
	private native long csst_smss_get_position_replay(int replay_id);

	
	// csst_nat_type_t csst_smss_get_nat_type(const char* stun_server_addr, unsigned int port, const char* nic_addr)
	// 取得由傳入的interface或IP，找到STUN-SERVER，再檢查NAT類型。
	private native int csst_smss_get_nat_type(String stun_server_addr,int port,String nic_addr);

	
	//  int csst_smss_get_mapping_addr(const char* dest_addr, const csst_addr4_t * addr, csst_ip_proto_t proto, const char* src_addr);
	/*
	 * 取得tcp_addr，或udp_addr對外的實體網路位址；
	 * 傳回值status，若成功，則將實體外網位址、udp port塞在csst_addr4_t構造。
	 */
	private native int csst_smss_get_mapping_addr(String dest_addr,NetAddress4 addr,int proto,String src_addr);

	
	// double csst_smss_query_speed(int id) 取得通道上下傳流量
	private native double csst_smss_query_speed(int id);

	
	// 取得丟包率
	private native double csst_smss_query_pkt_loss_rate(int id);

	public int openMappingSocket(String dest_addr, NetAddress4 netAddressFromJni, int proto, String src_addr) {
		// The caller supplies the NetAddress4 to be filled and reads the mapped IP and port from
		// it after a successful call. proto takes the csst_ip_proto_t values, IPPROTO_TCP (6) or
		// IPPROTO_UDP (17).
		return csst_smss_get_mapping_addr(dest_addr, netAddressFromJni, proto, src_addr);
	}

	public int getNatType(String stun_server_addr,int port,String nic_addr) {
		return csst_smss_get_nat_type(stun_server_addr, port, nic_addr);
	}

	/**
	 * Returns the native traffic figure for channel id as a double, unchanged.
	 */
	public double querySpeed(int id) {
		return csst_smss_query_speed(id);
	}

	public double loseRate(int id) {
		return csst_smss_query_pkt_loss_rate(id);
	}

	/**
	 * Public native with no Java wrapper; callers invoke it directly.
	 */
	public native void csst_smss_close();
}
