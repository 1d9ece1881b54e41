/*
 * Shows one alarm's details from the HStr extra and offers playback of its recording. onCreate
 * splits HStr, picks the DBID, device and video fields, fills the text views, then wires the
 * buttons. The play and replay views reach PlayVideo only when a recording exists, and they differ
 * only in the re extra they pass. Field keeps every lookup inside the split array, so a short or
 * missing HStr shows blanks instead of crashing.
 */
package com.lanrator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.braderio.lhBaseUserInfo;
import com.braderio.lhDataDll;

/**
 * One alarm in detail. HStr is DBID#EC#ED#ES#ET#EBB#DID/HostNo#VideoInfo#ZoneNo[#DID#ZoneName];
 * split("#") drops trailing empty fields, so every index is guarded. An alarm with a recording
 * (VideoInfo not "" or "-1") can be played or fetched again in frmplayvideo.
 */
public class FrmAlarmValue extends BaseActivity {
	View.OnClickListener btnClick;
	String[] AlarmInfo;
	String DBID = "", DeviceID = "", VideoInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmalarmvalue);
		String HStr = getIntent().getStringExtra("HStr");
		// A null extra becomes "", which splits into one empty field, so DBID and the other fields
		// read as "".
		AlarmInfo = (HStr == null ? "" : HStr).split("#");
		DBID = Field(0);
		// Rows from the lists carry the device in both 6 and 9; live rows only in 9 (6 is HostNo).
		DeviceID = Field(9).equals("") ? Field(6) : Field(9);
		VideoInfo = Field(7);
		initAlarmInfo();
		initButton();
	}

	private String Field(int i) {
		// Trims each field and returns "" past the end: "5#130#" splits into two fields, so
		// Field(2) is "".
		return i < AlarmInfo.length ? AlarmInfo[i].trim() : "";
	}

	private static boolean IsNum(String s) {
		// An optional minus, then digits only; "" and "3a" count as text.
		return s.matches("-?\\d+");
	}

	private void initAlarmInfo() {
		((TextView) findViewById(R.id.tvAppName)).setText(getString(R.string.Oper_AlarmDetail));
		((TextView) findViewById(R.id.textViewDid)).setText(DeviceID);
		// Status 3 is a code in list rows but already its text in rows built from live alarms.
		String value = IsNum(Field(3)) ? lhhornBaseDll.GetReturnAlarmValue(this, Field(3)) : Field(3);
		// Field 5 follows the same rule as the status: a numeric code is translated, and text
		// already built is shown as it is.
		String bnew = IsNum(Field(5)) ? lhhornBaseDll.GetReturnAlarmBnew(this, Field(5)) : Field(5);
		((TextView) findViewById(R.id.textViewAlarmInfo)).setText(getString(R.string.Oper_AlarmDCid) + " " + lhDataDll.GetCid(Field(1)).trim());
		((TextView) findViewById(R.id.textViewAlarmInfo2)).setText(getString(R.string.Oper_AlarmDDemo) + " " + Field(2));
		((TextView) findViewById(R.id.textViewAlarmInfo3)).setText(getString(R.string.Oper_AlarmDValue) + " " + value);
		((TextView) findViewById(R.id.textViewAlarmInfo4)).setText(getString(R.string.Oper_AlarmDBnew) + " " + bnew);
		((TextView) findViewById(R.id.textViewAlarmInfo5)).setText(getString(R.string.Oper_AlarmDTime) + " " + Field(4));
		((TextView) findViewById(R.id.textViewAlarmInfo6)).setText(getString(R.string.Oper_ZoneNO) + " " + Field(8));
		((TextView) findViewById(R.id.textViewAlarmInfo7)).setText(getString(R.string.Oper_ZoneName) + " " + Field(10));
	}

	private void initButton() {
		final View ivreturn = findViewById(R.id.ivLogo);
		final View lplay = findViewById(R.id.lmidPaly);
		final View ivplay = findViewById(R.id.imageViewTestPlay);
		final View tvplay = findViewById(R.id.textViewPlay);
		final View lreplay = findViewById(R.id.lmidPaly4);
		final View ivreplay = findViewById(R.id.imageViewRePlay);
		final View tvreplay = findViewById(R.id.textViewRePlay);
		btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == ivreturn) {
					finish();
				} else if (v == lplay || v == ivplay || v == tvplay) {
					PlayVideo("");
				} else if (v == lreplay || v == ivreplay || v == tvreplay) {
					PlayVideo("re");
				}
			}
		};
		ivreturn.setOnClickListener(btnClick);
		// "" and "-1" both mean no recording; then the play row is hidden and its views get no
		// listener, so taps on them do nothing.
		boolean hasVideo = !VideoInfo.equals("") && !VideoInfo.equals("-1");
		findViewById(R.id.lmidPaly2).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
		if (hasVideo) {
			for (View v : new View[] { lplay, ivplay, tvplay, lreplay, ivreplay, tvreplay }) {
				v.setOnClickListener(btnClick);
			}
		}
	}

	// The recording is the alarm's own: the media server gets DBID as the event id, and H264View
	// caches it as RecList/<DBID>.h264. A numeric VideoInfo is the 1-based channel.
	private void PlayVideo(String re) {
		// Characters 6 and 7 of the device ID give the type, so "12345642ABCD" gives "42"; a
		// shorter ID gives "", which fails IsNum and falls back to "44".
		String type = DeviceID.length() >= 8 ? DeviceID.substring(6, 8) : "";
		Intent tt = new Intent(this, frmplayvideo.class);
		tt.putExtra("DeviceID", DeviceID);
		// A null device list is checked before the name lookup, so the extra becomes "" instead of
		// failing.
		tt.putExtra("DeviceName", lhBaseUserInfo.MyDeviceList == null ? "" : lhBaseUserInfo.GetDeviceName(DeviceID));
		tt.putExtra("VideoStr", VideoInfo);
		// Only positive numbers without a leading zero are used as the channel; "0", "03" and
		// non-numeric text all send channel "1".
		tt.putExtra("VideoID", VideoInfo.matches("[1-9]\\d*") ? VideoInfo : "1");
		tt.putExtra("DeviceType", IsNum(type) ? type : "44");
		tt.putExtra("Eventid", DBID);
		// The play buttons pass "" and the replay buttons pass "re".
		tt.putExtra("re", re);
		startActivity(tt);
	}
}
