/*
 * Integer codes for an SDK's status, NAT type, event and IP protocol values, kept as plain
 * constants with no behaviour. Status codes run from 0 to 3 and NAT types from 4 to 8, so all of
 * them fit in the low byte covered by CSST_SMSS_NAT_TYPE_MASK. Each event group owns one bit above
 * the low 16 bits. Each event in a group adds a distinct power of two to that bit, so masking an
 * event with CSST_SMSS_EVENT_ALL yields its group, and the low 16 bits tell the events in a group
 * apart.
 */
package com.prirodex.hn_demo.utils;

public class EventInfor {

	// csst status codes
	public static final int CSST_SMSS_UNKNOWN = 0;
	public static final int CSST_SMSS_FAILURE = 1;
	public static final int CSST_SMSS_OPEN = 2;
	public static final int CSST_SMSS_BLOCKED = 3;

	// NAT status codes
	public static final int CSST_SMSS_CONE_NAT = 4;
	public static final int CSST_SMSS_RESTRICTED_NAT = 5;
	public static final int CSST_SMSS_PORT_RESTRICTED_NAT = 6;
	public static final int CSST_SMSS_SYMETRIC_NAT = 7;
	public static final int CSST_SMSS_FIREWALL = 8;
	/**
	 * 0xFF keeps only the low byte, so a value of 0x0105 masks to 5, the CSST_SMSS_RESTRICTED_NAT
	 * code.
	 */
	public static final int CSST_SMSS_NAT_TYPE_MASK = 0xFF;

	// 4 BYTES event code
	public static final int CSST_SMSS_EVENT_SIGNALLING = 0x10000;
	public static final int CSST_SMSS_EVENT_PLAY_RT = 0x20000;
	public static final int CSST_SMSS_EVENT_REPLAY = 0x40000;
	public static final int CSST_SMSS_EVENT_NOTIFY = 0x80000;
	/**
	 * The four group bits do not overlap, so this sum equals their bitwise OR, 0xF0000, and any
	 * event code ANDed with it keeps only its group bit.
	 */
	public static final int CSST_SMSS_EVENT_ALL = (CSST_SMSS_EVENT_SIGNALLING + CSST_SMSS_EVENT_PLAY_RT
			+ CSST_SMSS_EVENT_REPLAY + CSST_SMSS_EVENT_NOTIFY);

	/* csst_event_t */
	public static final int EVENT_SIGNALLING_REGISTER_SUCCESS = (CSST_SMSS_EVENT_SIGNALLING + 1);
	public static final int EVENT_SIGNALLING_REGISTER_FAILED = (CSST_SMSS_EVENT_SIGNALLING + 2);
	public static final int EVENT_SIGNALLING_REGISTER_TIMEOUT = (CSST_SMSS_EVENT_SIGNALLING + 4);
	public static final int EVENT_SIGNALLING_INVITE_SUCCESS = (CSST_SMSS_EVENT_SIGNALLING + 8);
	public static final int EVENT_SIGNALLING_INVITE_FAILED = (CSST_SMSS_EVENT_SIGNALLING + 16);
	public static final int EVENT_SIGNALLING_INVITE_TIMEOUT = (CSST_SMSS_EVENT_SIGNALLING + 32);
	public static final int EVENT_SIGNALLING_KEEPALIVE_FAILED = (CSST_SMSS_EVENT_SIGNALLING + 64);

	public static final int EVENT_PALY_RT_INIT_SUCCESS = (CSST_SMSS_EVENT_PLAY_RT + 1);
	public static final int EVENT_PLAY_RT_INIT_FAILED = (CSST_SMSS_EVENT_PLAY_RT + 2);
	public static final int EVENT_PLAY_RT_KEY_FRAME_DECODE_ERROR = (CSST_SMSS_EVENT_PLAY_RT + 4);
	public static final int EVENT_PLAY_RT_RECV_RTP_PKT_TIMEOUT = (CSST_SMSS_EVENT_PLAY_RT + 8);
	/**
	 * Example: 0x20000 + 16 = 0x20010, and ANDed with CSST_SMSS_EVENT_ALL it gives 0x20000, the
	 * play group.
	 */
	public static final int EVENT_PLAY_RT_SNAPSHOT_SUCCESS = (CSST_SMSS_EVENT_PLAY_RT + 16);
	public static final int EVENT_PLAY_RT_SNAPSHOT_FAILURE = (CSST_SMSS_EVENT_PLAY_RT + 32);
	public static final int EVENT_PLAY_RT_RECORD_FAILURE = (CSST_SMSS_EVENT_PLAY_RT + 64);

	public static final int EVENT_REPLAY_INIT_SUCCESS = (CSST_SMSS_EVENT_REPLAY + 1);
	public static final int EVENT_REPLAY_INIT_FAILED = (CSST_SMSS_EVENT_REPLAY + 2);
	public static final int EVENT_REPLAY_KEY_FRAME_DECODE_ERROR = (CSST_SMSS_EVENT_REPLAY + 4);
	public static final int EVENT_REPLAY_FINISHED = (CSST_SMSS_EVENT_REPLAY + 8);
	public static final int EVENT_REPLAY_SNAPSHOT_SUCCESS = (CSST_SMSS_EVENT_REPLAY + 16);
	public static final int EVENT_REPLAY_SNAPSHOT_FAILURE = (CSST_SMSS_EVENT_REPLAY + 32);

	public static final int EVENT_NOTIFY_VIDEO_RESOLUTION_CHANGED = (CSST_SMSS_EVENT_NOTIFY + 1);
	public static final int EVENT_NOTIFY_SURFACE_DETACHED = (CSST_SMSS_EVENT_NOTIFY + 2);

	/* csst_ip_proto_t */
	public static final int IPPROTO_TCP = 6;
	/**
	 * 6 and 17 are the standard IP protocol numbers for TCP and UDP.
	 */
	public static final int IPPROTO_UDP = 17;
}
