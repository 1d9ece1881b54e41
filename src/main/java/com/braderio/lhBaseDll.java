/*
 * Keeps the client's settings and connection state in static fields shared by every thread; only
 * IsCheckNet and isNetLink are volatile, and Netqueue is a concurrent queue. It also provides
 * helpers for the network code: input validation, a one-shot HTTP GET, relogin with stored
 * credentials, and single-request socket calls that close their socket in finally once it has
 * started. The rest are byte-order conversions, BCD and CRC encoding, and frame builders. The
 * builders write into a caller-supplied buffer and never allocate, so the caller must size buf to
 * the frame length: data + 11, data + 9 or data + 15.
 */
package com.braderio;

import android.content.Context;
import android.util.Log;

import com.velrorel.DataTranslateException;
import com.velrorel.lhAccessSocket;
import com.velrorel.lhShortSocket;
import com.velrorel.lhSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Settings, shared state and helpers of the client. Frames on the wire: multi-byte fields are
 * little-endian; the CRC is CRC-16/MODBUS over cmd,p0,p1,data.
 * Short frame: 7F, flag, length(2), sn(2), port, cmd,p0,p1,data, [crc(2)], 00, 7F.
 * Big frame:   80, flag, length(4), 8 zero bytes, port, cmd,p0,p1,data.
 */
public class lhBaseDll {

	//1 私有服务器(Access 登录)，0 云服务(HTTP 登录)
	public static int PTest = 0;
	public static String HTTPSERVER = "http://www.vendor.example:8884";
	public static String AccessServer = "www.vendor.example";
	public static String TestServerIP = "www.vendor.example";
	/**
	 * Empty and zero until assigned; SendDataAccess and SendDataNewServer return 0 at once for an
	 * empty host.
	 */
	public static String ServerIP = "";
	public static int ServerPort = 0;
	public static int DBPort = 0;

	public static volatile boolean IsCheckNet = true;
	public static volatile boolean isNetLink = false;
	/**
	 * One socket instance shared by every caller of this class.
	 */
	public static lhSocket sclient = new lhSocket();
	public static Queue<String> Netqueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Holds the queue reference read from lhalarmMessage when this class initialises, so items
	 * added under either name are the ones isExList finds.
	 */
	public static Queue<String> TempDoInfoqueue = lhalarmMessage.TempDoInfoqueue;

	//SetHeadBufMuti 在数据外加的字节数
	public static final int FRAME_HEADER_LENGTH = 9;

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * An optional plus, then 7 to 15 digits and nothing else: "+1234567" matches, "12-3456789"
	 * does not.
	 */
	private static final Pattern MOBILE = Pattern.compile("^\\+?\\d{7,15}$");

	//0 英文，1 中文
	public static int GetLanage() {
		// Any Chinese locale, whatever its region, gives 1.
		return Locale.getDefault().getLanguage().equals("zh") ? 1 : 0;
	}

	public static boolean isConn(Context context) {
		return lhNetClient.isConn(context);
	}

	public static boolean isemail(String email) {
		// The input is trimmed first, so surrounding spaces still pass; null gives false instead
		// of throwing.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean ismob(String mob) {
		return mob != null && MOBILE.matcher(mob.trim()).matches();
	}

	//HTTP GET，失败返回 ""
	public static String GethttpSTR(String url) {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 5 seconds; a timeout lands in the catch and returns "".
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any status other than 200 yields "", even if the server sent a body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			// readLine strips line endings and "\n" is appended to each line, so a non-empty body
			// always ends with "\n" and CRLF bodies come back with LF only.
			while ((line = br.readLine()) != null)
				sb.append(line).append("\n");
			br.close();
		} catch (Exception e) {
			Log.v("test", "GethttpSTR " + e);
			return "";
		} finally {
			// Runs on the early return and the catch path too, so the connection is released on
			// every path.
			if (conn != null)
				conn.disconnect();
		}
		return sb.toString();
	}

	//把 Access 服务器名解析成地址，失败保留原值
	public static void GetAccessIP() {
		try {
			// Replaces the host name with its dotted address on success, so later requests skip
			// the DNS lookup; on failure AccessServer keeps its previous value.
			if (AccessServer != null && AccessServer.length() > 0)
				AccessServer = InetAddress.getByName(AccessServer).getHostAddress();
		} catch (Exception e) {
			Log.v("test", "GetAccessIP " + e);
		}
	}

	//已提示过的报警不再通知
	public static boolean isExList(String id, String cid) {
		try {
			// Only id is looked up; a null id gives false, and an exception from the queue is
			// treated as not seen.
			return id != null && TempDoInfoqueue.contains(id);
		} catch (Exception e) {
			return false;
		}
	}

	//用保存的用户名密码重新登录 Access 服务器
	public static boolean reloginAccessServer(Context ct) {
		try {
			String user = lhBaseUserInfo.GetUserName(ct);
			String pass = lhBaseUserInfo.GetUserPass(ct);
			// A null from either getter throws here and ends in the catch, which returns false
			// just as empty values do.
			if (user.equals("") || pass.equals(""))
				return false;
			GetAccessIP();
			String[] FanHuiStr = new String[1];
			// FanHuiStr is a one-element array used as an out parameter for the server's reply.
			if (!lhNetClient.SendLogin(user, pass, FanHuiStr))
				return false;
			// The credentials and reply are stored only after a successful login; SetFanhuiValue
			// takes no argument, so it is called only after FanHuiXml has been assigned.
			lhBaseUserInfo.UserName = user;
			lhBaseUserInfo.UserPass = pass;
			lhBaseUserInfo.FanHuiXml = FanHuiStr[0];
			lhBaseUserInfo.SetFanhuiValue();
			return true;
		} catch (Exception e) {
			Log.v("test", "reloginAccessServer " + e);
			return false;
		}
	}

	//Access 服务器单次请求，1 表示收到回应
	public static int SendDataAccess(String host, int port, byte[] data, int len, byte cmd, byte p0, byte p1, byte[] read, byte[] readLen) {
		if (host == null || host.length() == 0)
			return 0;
		// A new socket is made for each call, so nothing carries over between requests.
		lhAccessSocket s = new lhAccessSocket();
		if (!s.StartSocket(host, port))
			return 0;
		try {
			// Returns 1 only when the send reports true; read and readLen are passed through to be
			// filled by the socket class.
			return s.SendDataToNewAccess(data, len, (byte) 0, (byte) 1, cmd, p0, p1, read, readLen) ? 1 : 0;
		} catch (RuntimeException e) {
			Log.v("test", "SendDataAccess " + e);
			return 0;
		} finally {
			// Closes the socket even when the send throws, so a failed request leaves no open
			// socket behind.
			s.CloseCmdSocket();
		}
	}

	//数据服务器单次请求(大包)，1 表示收到回应
	public static int SendDataNewServer(String host, int port, byte[] data, int len, byte cmd, byte p0, byte p1, byte[] read, byte[] readLen) {
		if (host == null || host.length() == 0)
			return 0;
		// This is the same open, send and close sequence as SendDataAccess, but it goes through
		// lhShortSocket to the data server.
		lhShortSocket s = new lhShortSocket();
		if (!s.StartSocket(host, port))
			return 0;
		try {
			return s.SendDataToNewServer(data, len, (byte) 0, (byte) 1, cmd, p0, p1, read, readLen) ? 1 : 0;
		} catch (RuntimeException e) {
			Log.v("test", "SendDataNewServer " + e);
			return 0;
		} finally {
			s.CloseCmdSocket();
		}
	}

	//小端 4 字节转 int，与 intToByte 对应
	public static int toInt(byte[] b) {
		int v = 0;
		// Reads at most four bytes, least significant first, and a shorter array zero-fills the
		// high bytes: {0x01,0x02} gives 0x0201 = 513.
		for (int i = 0; i < 4 && i < b.length; i++)
			v |= (b[i] & 0xff) << (8 * i);
		return v;
	}

	public static byte[] intToByte(int v) {
		// This is the inverse of toInt: 513 becomes {0x01,0x02,0x00,0x00}.
		return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	//大端，调用者已把线上小端字节倒序
	public static short byteToShort(byte[] b) throws DataTranslateException {
		// Throws unless there are exactly two bytes; {0x01,0x02} gives 258.
		if (b == null || b.length != 2)
			throw new DataTranslateException();
		// Masking with 0xff stops sign extension of each byte; {0xFF,0xFE} gives (short)0xFFFE =
		// -2.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	public static int byteToInt(byte[] b) throws DataTranslateException {
		if (b == null || b.length != 4)
			throw new DataTranslateException();
		// Most significant byte first: {0,0,1,0} gives 256.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	//小端 8 字节
	public static byte[] longToByteSn(long v) {
		byte[] b = new byte[8];
		// Least significant byte first: 1 becomes 01 followed by seven 00 bytes.
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	//压缩 BCD，"8888" -> 88 88，奇数位前补 0
	public static byte[] str2Bcd(String s) {
		// An odd-length string is padded at the front: "123" becomes "0123", then {0x01,0x23}.
		if (s.length() % 2 != 0)
			s = "0" + s;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit returns -1 for a non-hex character, which is clamped to 0, so "1x"
			// gives 0x10; hex letters pass through, so "AB" gives 0xAB.
			int hi = Math.max(Character.digit(s.charAt(2 * i), 16), 0);
			int lo = Math.max(Character.digit(s.charAt(2 * i + 1), 16), 0);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	//CRC-16/MODBUS
	public static int GetCRC16(byte[] data) {
		// Starts at 0xFFFF and shifts right with the reflected polynomial 0xA001. Empty data
		// returns 0xFFFF, and the result always fits in 16 bits.
		int crc = 0xFFFF;
		for (byte d : data) {
			crc ^= d & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	//参数顺序: 源, 源起点, 长度, 目标, 目标起点
	public static void ArrayCopy(byte[] src, int srcPos, int length, byte[] dst, int dstPos) {
		// Length comes third here, unlike System.arraycopy, where it is last.
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * Writes the 7 header bytes; len and sn are little-endian and keep only their low 16 bits, so
	 * a len of 70000 would be written as 4464.
	 */
	private static void SetShortHead(byte[] buf, byte flag, byte port, int sn, int len) {
		buf[0] = 0x7f;
		buf[1] = flag;
		buf[2] = (byte) len;
		buf[3] = (byte) (len >> 8);
		buf[4] = (byte) sn;
		buf[5] = (byte) (sn >> 8);
		buf[6] = port;
	}

	//带 CRC 的小包，长度 = dataBuf + 11
	public static void SetNewHeadBuf(byte[] buf, byte flag, byte port, int sn, int crc, byte[] dataBuf) {
		// Data goes to bytes 7 to 6+n, the CRC low and high bytes to 7+n and 8+n, then 00 and 7F;
		// with 3 data bytes the length field is 14 and the frame fills bytes 0 to 13.
		int n = dataBuf.length;
		SetShortHead(buf, flag, port, sn, n + 11);
		System.arraycopy(dataBuf, 0, buf, 7, n);
		buf[7 + n] = (byte) crc;
		buf[8 + n] = (byte) (crc >> 8);
		buf[9 + n] = 0;
		buf[10 + n] = 0x7f;
	}

	public static void SetHeadBuf(byte[] buf, byte flag, byte port, int sn, int crc, byte[] dataBuf) {
		// Forwards its arguments unchanged.
		SetNewHeadBuf(buf, flag, port, sn, crc, dataBuf);
	}

	//不带 CRC 的小包，长度 = dataBuf + 9
	public static void SetNewHeadBufNoCRC(byte[] buf, byte flag, byte port, int sn, byte[] dataBuf) {
		int n = dataBuf.length;
		// The 7 header bytes plus the trailing 00 and 7F: with 3 data bytes the length is 12 and
		// the frame ends at byte 11.
		SetShortHead(buf, flag, port, sn, n + FRAME_HEADER_LENGTH);
		System.arraycopy(dataBuf, 0, buf, 7, n);
		buf[7 + n] = 0;
		buf[8 + n] = 0x7f;
	}

	public static void SetHeadBufMuti(byte[] buf, byte flag, byte port, int sn, byte[] data) {
		SetNewHeadBufNoCRC(buf, flag, port, sn, data);
	}

	//大包，长度 = dataBuf + 15，无尾
	public static void SetNewMiuHeadBuf(byte[] buf, byte flag, byte port, int sn, int crc, byte[] dataBuf) {
		// 15 header bytes; with 10 data bytes the length is 25, written as 19 00 00 00.
		int len = dataBuf.length + 15;
		buf[0] = (byte) 0x80;
		buf[1] = flag;
		System.arraycopy(intToByte(len), 0, buf, 2, 4);
		// Zeroes bytes 6 to 13 explicitly, so a reused buffer does not carry old bytes into the
		// frame.
		for (int i = 6; i < 14; i++)
			buf[i] = 0;
		buf[14] = port;
		System.arraycopy(dataBuf, 0, buf, 15, dataBuf.length);
	}
}
