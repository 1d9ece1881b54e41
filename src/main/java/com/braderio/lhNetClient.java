/*
 * Builds request payloads for a remote account and device service, sends them through lhBaseDll,
 * and unpacks each reply into element 0 of a String array supplied by the caller. Account,
 * registration and device-binding calls go through lhBaseDll.SendDataAccess to
 * lhBaseDll.AccessServer with the fixed argument 9999 and never consult the session object, while
 * the remaining calls run only when lhBaseDll.sclient.isLogin is true and use its SendData,
 * SendData2 or SendDataNocrc methods. Every reply is judged by its status byte at index 2, and
 * payload-bearing calls copy bytes from index 7 onward, with the length clamped by boundedLen.
 * SendLogin is the only method that sets lhBaseUserInfo.IsLogin, and several requests embed
 * lhBaseUserInfo.UserId. A separate group of helpers checks Android connectivity and probes TCP
 * reachability from each local address.
 */
package com.braderio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * All members are static and hold no state of their own; the state they depend on lives in
 * lhBaseDll (AccessServer, sclient) and lhBaseUserInfo (IsLogin, UserId).
 */
public class lhNetClient {

	/**
	 * Sends "UserName#UserPass" as UTF-8 with cmd 4, funcType 1, subType 1 and, on status 0,
	 * decodes the payload into FanHuiStr[0] and marks the user as logged in. FanHuiStr must have
	 * at least one element; it receives "-1" when the transport call does not return 1, the status
	 * byte as decimal text when it is non-zero, or "4" when the declared payload length is out of
	 * range.
	 */
	public static Boolean SendLogin(String UserName,String UserPass,String[] FanHuiStr) {
		Boolean R = false;
		// 2560 bytes leaves room for a payload of up to 2553 bytes after the 7-byte reply header.
		byte []readArray = new byte[2560];
		String datastr = UserName + "#" + UserPass;
		byte []data = null;
		int dataLen = 0;
		try {
			// The charset name "UTF8" is an alias Java accepts for UTF-8, which every Java
			// platform must support, so the catch below is not expected to run; if it did, data
			// would stay null and dataLen 0 and the request would still be sent.
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// cmd, funcType and subType together select the server operation; every text request in
		// this class uses cmd 4, and only the binary device commands use cmd 1.
		byte cmd = 4;
		byte funcType = 1;
		byte subType = 1;
		
		byte []readArrayLen = new byte[4];
		// A return value of 1 is the only outcome treated as a delivered reply; any other value
		// maps to "-1" in the else branch.
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			// reply: status at [2], payload length at [3..6], payload from [7]
			byte fp1 = readArray[2];
			// Status 0 means success; any other status byte ends the call with false and that byte
			// in FanHuiStr[0].
			if (fp1 == 0) {
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        // toInt turns the four bytes at indices 3 to 6 into the declared payload length,
		        // using whatever byte order lhBaseDll.toInt implements.
		        int RRdataLen = lhBaseDll.toInt(RdataLen);
		        
		        // Logs the declared length before it is range-checked, so the log may show a value
		        // that is then rejected.
		        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u622a\u7889\u62f7\u5f55\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
				
		        // Accepts 0 through 2553 (2560 minus the 7-byte header); a declared length of 3000
		        // fails this test and yields "4" instead of an out-of-bounds copy.
		        if(RRdataLen >= 0 && RRdataLen <= readArray.length - 7) {
		        	byte[] dataArray = new byte[RRdataLen];
					System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
					
					try {
						// This String constructor replaces malformed UTF-8 sequences instead of
						// throwing, so any payload bytes still produce a string.
						String getorderstr = new String(dataArray,"UTF-8");
						FanHuiStr[0] = getorderstr;
						
						// Only this success path sets the login flag; every failure path leaves it
						// as it was.
						lhBaseUserInfo.IsLogin = true;
					} catch (UnsupportedEncodingException e) {
						R = false;
						e.printStackTrace();
					}
					R = true;
		        }
		        else {
		        	// "4" is produced locally for a bad length, and a server status byte of 4
		        	// produces the same text, so callers cannot tell the two apart from FanHuiStr
		        	// alone.
		        	FanHuiStr[0] = String.valueOf("4");
		        	R = false;
		        }
			}
			else {
				// String.valueOf of a signed byte: status 0x05 gives "5", while 0xFF gives "-1",
				// the same text used for a transport failure.
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}

	/**
	 * Registers an account by sending "1#" followed by six "#"-separated fields with cmd 4,
	 * funcType 2, subType 0. On status 0, FanHuiStr[0] receives the 4-byte integer found in the
	 * header slot at indices 3 to 6 as decimal text; no bytes past index 6 are read.
	 */
	public static Boolean SendRegUser(String UserName,String UserPass,String RealName,String Email,String Phone,String Address,String[] FanHuiStr) {
		Boolean R = false;
		// A 20-byte buffer is enough because only the header is examined.
		byte []readArray = new byte[20];
		// The leading "1#" picks the operation within funcType 2; QuerUserName through
		// GetResetUserPass send "2#" to "7#" with the same cmd, funcType and subType.
		String datastr = "1#" + UserName + "#" + UserPass +"#"+RealName+"#"+Email+"#"+Phone+"#"+Address;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		// Same three-way outcome as SendLogin: transport failure gives "-1", a non-zero status
		// gives its decimal text, and status 0 gives true.
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        // The header integer is returned as text, e.g. header bytes that toInt reads as
		        // 1025 produce "1025".
		        FanHuiStr[0] = String.valueOf(lhBaseDll.toInt(RdataLen)).toString();
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	

	/**
	 * Sends "2#UserName" and reports only the status byte: true for 0, otherwise false with the
	 * status or "-1" in FanHuiStr[0]. On success FanHuiStr[0] keeps whatever the caller put there,
	 * so it carries no answer after a true result.
	 */
	public static Boolean QuerUserName(String UserName,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "2#" + UserName;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Same status-only exchange as QuerUserName, with the operation prefix "3#" and the e-mail as
	 * the sole field; success leaves FanHuiStr unchanged.
	 */
	public static Boolean QuerUserEmail(String UserEmail,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "3#" + UserEmail;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * "4#" variant of the status-only query, carrying the mobile number; the boolean result is the
	 * whole answer.
	 */
	public static Boolean QuerUserMob(String UserMob,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "4#" + UserMob;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		return R;
	}
	
	/**
	 * Sends "5#" plus the mobile number under funcType 2; it reads only the status byte, so no
	 * reply payload reaches the caller.
	 */
	public static Boolean GetUserPassByMob(String UserMob,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "5#" + UserMob;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * "6#" counterpart of GetUserPassByMob keyed by e-mail, again reporting only the status byte.
	 */
	public static Boolean GetUserPassByEmail(String UserEmail,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "6#" + UserEmail;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Sends "7#UserID#UserOldPass#UserNewPass" under funcType 2; true means the server answered
	 * with status 0, and FanHuiStr[0] is written only on failure.
	 */
	public static Boolean GetResetUserPass(String UserID,String UserOldPass,String UserNewPass,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "7#" + UserID +"#"+UserOldPass+"#"+UserNewPass;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Sends "1#UserID#DeviceName#DeviceId" with funcType 3 and, on status 0, returns the reply
	 * payload as a string in FanHuiStr[0]. The payload length prefers the received byte count
	 * reported through readArrayLen over the header field.
	 */
	public static Boolean AddDevice(String UserID,String DeviceName,String DeviceId,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[2560];
		String datastr = "1#" + UserID+"#"+DeviceName+"#"+DeviceId;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 3;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        
		        int RRdataLen = lhBaseDll.toInt(RdataLen);
		        // When readArrayLen reports at least 7 received bytes, the payload is taken as
		        // that total minus the 7-byte header, overriding the header field; e.g. 107 bytes
		        // received gives 100. Below 7 the header value stands.
		        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
		        if(RRdataLenKK >= 7)
		        	RRdataLen = RRdataLenKK-7;
		        // Clamps to 0..2553 so the copy from index 7 stays inside the 2560-byte buffer; a
		        // negative value becomes 0 and yields an empty string.
		        RRdataLen = boundedLen(RRdataLen, readArray);
		        
				byte[] dataArray = new byte[RRdataLen];
				System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				
				try {
					String getorderstr = new String(dataArray,"UTF-8");
					FanHuiStr[0] = getorderstr;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		        // Success is reported even when the payload is empty.
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Sends "2#ReID#DeviceName" under funcType 3; status-only, so FanHuiStr is written only on
	 * failure.
	 */
	public static Boolean EditDevice(String ReID,String DeviceName,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "2#" + ReID + "#" + DeviceName;
		byte[] data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 3;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Sends "3#ReID" under funcType 3 with the same status-only handling as EditDevice.
	 */
	public static Boolean DelDevice(String ReID,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "3#" + ReID;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 3;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Sends "5#UserID" under funcType 3 and returns the payload on status 0. Unlike AddDevice it
	 * uses the header length field alone, clamped by boundedLen to at most 1017 bytes for this
	 * 1024-byte buffer; e.g. a header of 1500 yields only the first 1017 payload bytes.
	 */
	public static Boolean GetServerDevice(String UserID,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[1024];
		String datastr = "5#" + UserID;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 3;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        int RRdataLen = boundedLen(lhBaseDll.toInt(RdataLen), readArray);
		        
				byte[] dataArray = new byte[RRdataLen];
				System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				
				try {
					String getorderstr = new String(dataArray,"UTF-8");
					FanHuiStr[0] = getorderstr;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		
		return R;
	}
	
	/**
	 * Resolves IP, which may be a literal address or a host name, and asks printReachableIP
	 * whether any local address can open a TCP connection to it on port. An unresolvable name
	 * returns false without probing. Both resolution and the probes block, so the call can take
	 * several seconds.
	 */
	public static boolean isNetWork(String IP,int port) {
		boolean r = false;
		try {
			Log.v("test", "ip:" + IP);
			InetAddress address = InetAddress.getByName(IP);
			
			r = printReachableIP(address,port);
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Returns true only when Android reports an active network that is available; with no active
	 * network it returns false. The context is used just to obtain the ConnectivityManager system
	 * service.
	 */
	public static boolean isConn(Context context){
		boolean bisConnFlag=false;
		ConnectivityManager conManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network=conManager.getActiveNetworkInfo();
		if(network!=null){
			bisConnFlag=conManager.getActiveNetworkInfo().isAvailable();
		}
		return bisConnFlag;
	}
	
	
	/**
	 * Tries every address of every local interface in enumeration order, attempting a TCP connect
	 * bound to that address, and stops at the first that succeeds. Each failed attempt can take up
	 * to the 5000 ms timeout, so three unreachable local addresses can cost about 15 seconds.
	 * Returns false if the interfaces cannot be listed.
	 */
	public static boolean printReachableIP(InetAddress remoteAddr,int port) {
        String retIP = null;
        boolean t = false;

        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();

                Enumeration<InetAddress> localAddrs = ni.getInetAddresses();
                while (localAddrs.hasMoreElements()) {
                    InetAddress localAddr = localAddrs.nextElement();
                    // Every local address is tried, including loopback and addresses of a
                    // different family from remoteAddr; those simply fail inside isReachable and
                    // count as unreachable.
                    t = isReachable(localAddr, remoteAddr, port, 5000);
                    if (t) {
                        retIP = localAddr.getHostAddress();
                        break;
                    }
                }

                // Carries the inner break out of the interface loop so the first reachable local
                // address ends the search.
                if (t) {
                    break;
                }
            }
        } catch (SocketException e) {
            System.out.println("Error occurred while listing all the local network addresses.");
            return false;
        }

        // retIP only feeds these console messages; the method's result is t.
        if (retIP == null) {
            System.out.println("kkk NULL reachable local IP is found!");
        } else {
            System.out.println("Reachable local IP is found, it is " + retIP);
        }
        return t;
    }
	
	/**
	 * Binds a fresh socket to localInetAddr with port 0, so the system picks a free local port,
	 * then connects to remoteInetAddr:port within timeout milliseconds. Any IOException, whether
	 * from bind, refusal or timeout, yields false, and the socket is closed in finally whether or
	 * not the connect succeeded, so no connection stays open.
	 */
	public static boolean isReachable(InetAddress localInetAddr, InetAddress remoteInetAddr, int port, int timeout) {
		boolean isReachable = false;
		Socket socket = null;
		try {
			socket = new Socket();
			SocketAddress localSocketAddr = new InetSocketAddress(localInetAddr, 0);
			socket.bind(localSocketAddr);
			InetSocketAddress endpointSocketAddr = new InetSocketAddress(remoteInetAddr, port);
			socket.connect(endpointSocketAddr, timeout);
			System.out.println("SUCCESS - connection established! Local: " + localInetAddr.getHostAddress()
			+ " remote: " + remoteInetAddr.getHostAddress() +" port"+port);
			isReachable = true;
		} catch (IOException e) {
			// not reachable from this local address
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				System.out.println("Error occurred while closing socket..");
				}
			}
		}	
		return isReachable;
	}
	
	/**
	 * Like SendRegUser but under funcType 4, with lhBaseUserInfo.UserId appended as a seventh
	 * field, read at call time. On status 0 the result is again the integer in header bytes 3 to 6
	 * rendered as decimal text.
	 */
	public static Boolean SendRegUser2(String UserName,String UserPass,String RealName,String Email,String Phone,String Address,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "1#" + UserName + "#" + UserPass +"#"+RealName+"#"+Email+"#"+Phone+"#"+Address+"#"+lhBaseUserInfo.UserId+"";
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 4;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 == 0) {
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        FanHuiStr[0] = String.valueOf(lhBaseDll.toInt(RdataLen));
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		return R;
	}
	
	
	/**
	 * Sends "2#UserName" under funcType 4; status-only. The body matches QuerUserName's, so
	 * funcType 4 is what distinguishes the two requests.
	 */
	public static Boolean DelUser2(String UserName,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "2#" + UserName;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 4;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 ==0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		return R;
	}
	
/**
 * Sends "7#UserId" under funcType 4 and returns the UTF-8 payload; the length follows the same
 * received-count-first rule as AddDevice, clamped to 2049 bytes for this 2056-byte buffer.
 */
public static Boolean GetUserInfo(String UserId,String[] FanHuiStr) {
		
		Boolean R = false;
		byte []readArray = new byte[2056];
		String datastr = "7#" + UserId;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 4;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 ==0) {
				
				byte[] RdataLen = new byte[4];
		        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
		        int RRdataLen = lhBaseDll.toInt(RdataLen);
		        
		        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
		        if(RRdataLenKK >= 7)
		        	RRdataLen = RRdataLenKK-7;
		        RRdataLen = boundedLen(RRdataLen, readArray);
		        
				byte[] dataArray = new byte[RRdataLen];
				System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				
				try {
					String getorderstr = new String(dataArray,"UTF-8");
					FanHuiStr[0] = getorderstr;
					// Logs the full decoded reply text.
					Log.v("test", "\u951f\u77eb\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7"+getorderstr);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		return R;
	}

/**
 * "8#UserId" counterpart of GetUserInfo with identical buffer size, length handling and outcome
 * strings.
 */
public static Boolean GetUserTerInfo(String UserId,String[] FanHuiStr) {
	
	Boolean R = false;
	byte []readArray = new byte[2056];
	String datastr = "8#" + UserId;
	byte []data = null;
	int dataLen = 0;
	try {
		data = datastr.getBytes("UTF8");
		dataLen = data.length;
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	byte cmd = 4;
	byte funcType = 4;
	byte subType = 0;
	
	byte []readArrayLen = new byte[4];
	int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
	if(RetV == 1) {
		byte fp1 = readArray[2];
		if (fp1 ==0) {
			byte[] RdataLen = new byte[4];
	        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
	        int RRdataLen = lhBaseDll.toInt(RdataLen);
	        
	        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
	        if(RRdataLenKK >= 7)
	        	RRdataLen = RRdataLenKK-7;
	        RRdataLen = boundedLen(RRdataLen, readArray);
	        
			byte[] dataArray = new byte[RRdataLen];
			System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
			
			try {
				String getorderstr = new String(dataArray,"UTF-8");
				FanHuiStr[0] = getorderstr;
				
				Log.v("test", "\u951f\u77eb\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7"+getorderstr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
	        R = true;
		}
		else {
			FanHuiStr[0] = String.valueOf(fp1);
			R = false;
		}
	}
	else 
	{
		FanHuiStr[0] = "-1";
		R = false;
	}
	return R;
}
	
	

	
	/**
	 * Sends "3#" and six fields under funcType 4; status-only. Field order differs from
	 * SendRegUser2: there is no password after the name, the password comes last, and no stored
	 * user ID is appended.
	 */
	public static Boolean SendEditUser2(String UserName,String RealName,String Email,String Phone,String Address,String User_Pass,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = "3#" + UserName +"#"+RealName+"#"+Email+"#"+Phone+"#"+Address+"#"+User_Pass+"";
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte cmd = 4;
		byte funcType = 4;
		byte subType = 0;
		
		byte []readArrayLen = new byte[4];
		int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
		if(RetV == 1) {
			byte fp1 = readArray[2];
			if (fp1 ==0) {
		        R = true;
			}
			else {
				FanHuiStr[0] = String.valueOf(fp1);
				R = false;
			}
		}
		else 
		{
			FanHuiStr[0] = "-1";
			R = false;
		}
		return R;
	}


	
		/**
		 * Sends "4#UserName#UserPass" under funcType 4; status-only, with FanHuiStr written only
		 * on failure.
		 */
		public static Boolean SendEditUserPass2(String UserName,String UserPass,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = "4#" + UserName +"#"+UserPass;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 0;
			
			byte []readArrayLen = new byte[4];
			int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
			if(RetV == 1) {
				byte fp1 = readArray[2];
				if (fp1 ==0) {
			        R = true;
				}
				else {
					FanHuiStr[0] = String.valueOf(fp1);
					R = false;
				}
			}
			else 
			{
				FanHuiStr[0] = "-1";
				R = false;
			}
			return R;
	}
	
	
		/**
		 * Sends "5#" followed by the stored lhBaseUserInfo.UserId, then DeviceId, the UserId
		 * parameter and DeviceName. The parameter and the stored ID are separate fields, so both
		 * appear in the request.
		 */
		public static Boolean SendAddUserDevice2(String DeviceId,String UserId,String DeviceName,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = "5#" + lhBaseUserInfo.UserId +"#"+DeviceId+"#"+UserId+"#"+DeviceName;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 0;
			
			byte []readArrayLen = new byte[4];
			int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
			if(RetV == 1) {
				byte fp1 = readArray[2];
				if (fp1 == 0) {
			        R = true;
				}
				else {
					FanHuiStr[0] = String.valueOf(fp1);
					R = false;
				}
			}
			else 
			{
				FanHuiStr[0] = "-1";
				R = false;
			}
			return R;
		}
		
		/**
		 * Sends "6#" with the stored lhBaseUserInfo.UserId, DeviceId and the UserId parameter
		 * under funcType 4; status-only.
		 */
		public static Boolean SendDelUserDevice2(String DeviceId,String UserId,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = "6#" + lhBaseUserInfo.UserId +"#"+DeviceId+"#"+UserId+"";
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 0;
			
			byte []readArrayLen = new byte[4];
			int RetV = lhBaseDll.SendDataAccess(lhBaseDll.AccessServer, 9999,data,dataLen, cmd, funcType, subType, readArray,readArrayLen);
			if(RetV == 1) {
				byte fp1 = readArray[2];
				if (fp1 == 0) {
			        R = true;
				}
				else {
					FanHuiStr[0] = String.valueOf(fp1);
					R = false;
				}
			}
			else 
			{
				FanHuiStr[0] = "-1";
				R = false;
			}
			return R;
	}
		

		
		/**
		 * First of the session calls: it sends nothing and returns false, leaving FanHuiStr
		 * untouched, unless lhBaseDll.sclient.isLogin is true. The body is the bare user name with
		 * no operation prefix, and flag 0 and port 1 are passed through unchanged as in every
		 * session call below. lhBaseDll.sclient must be non-null because it is dereferenced
		 * without a check.
		 */
		public static Boolean SendUserName(String UserName,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = UserName;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 0;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				// A false return from SendData maps to "-1", matching the SendDataAccess failure
				// convention above.
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			return R;
		}
		
		
		/**
		 * Sends the UserDevice string as-is with funcType 1, subType 1 and reports only the status
		 * byte; any internal structure of UserDevice is formed by the caller.
		 */
		public static Boolean SendUserDeviceInfo(String UserDevice,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = UserDevice;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 1;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			return R;
			
		}
		
		
		/**
		 * Sends an empty body, a 2-byte buffer with length 0, under funcType 1, subType 2. This
		 * and SendMessage are the only session calls that check lhBaseDll.sclient for null,
		 * returning false in that case.
		 */
		public static Boolean SendDelUser(String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			byte []data = new byte[2];
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 2;

			
			boolean c = false;
			if( lhBaseDll.sclient != null && lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, 0, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		
		/**
		 * Sends "UserName#UserDevice" with funcType 1, subType 3 and returns the reply payload.
		 * With a 20-byte buffer boundedLen caps the payload at 13 bytes, so a longer reply is cut
		 * to its first 13 bytes, and a clamped length of 0 still returns true with an empty
		 * string.
		 */
		public static Boolean SendUserDeviceInfoGetArmOnline(String UserName,String UserDevice,String[] FanHuiStr) {
			Log.v("test", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u77eb\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u77eb\u4f19\u62f7\u951f\u501f\u5907\u951f\u65a4\u62f7\u951f\u63a5\u6485\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7-\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907\u951f\u65a4\u62f7\u72b6\u6001");
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = UserName + "#" + UserDevice;
			
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 3;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						
						byte[] RdataLen = new byte[4];
						System.arraycopy( readArray, 3, RdataLen, 0, 4 );
						int RRdataLen = lhBaseDll.toInt(RdataLen);
						        
						// Logs the header length before clamping, so the log can show a larger
						// value than is copied.
						Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
								
						RRdataLen = boundedLen(RRdataLen, readArray);
						byte[] dataArray = new byte[RRdataLen];
						System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
						try {
							String getorderstr = new String(dataArray,"UTF-8");
							
							Log.v("test", getorderstr);
							FanHuiStr[0] = getorderstr;
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		

		/**
		 * Sends UserDevice unchanged with funcType 1, subType 5 and reports status only.
		 * SendMessage uses the same cmd, funcType and subType but goes through SendDataNocrc.
		 */
		public static Boolean SendjjDelUserDevice(String UserDevice,String[] FanHuiStr) {
			Log.v("test", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5220\u951f\u65a4\u62f7\u951f\u77eb\u4f19\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907\u951f\u63a5\u6485\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = UserDevice;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 5;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			return R;
		}
		
		
		
		/**
		 * Sends UserDevice with funcType 1, subType 6 and requires a non-empty payload: a clamped
		 * length of 0 returns false without writing FanHuiStr, the same outward result as a call
		 * made while not logged in.
		 */
		public static Boolean SendAddUserDeviceSigen(String UserDevice,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = UserDevice;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 6;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
						System.arraycopy( readArray, 3, RdataLen, 0, 4 );
						int RRdataLen = lhBaseDll.toInt(RdataLen);
						        
						Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6ca1\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u749e\u9769\u62f7\u951f\u65a4\u62f7\u6cf3\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\ufffd   \u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
						// Caps the length at 13 here; e.g. a header of 40 copies only indices 7 to
						// 19.
						RRdataLen = boundedLen(RRdataLen, readArray);
						if(RRdataLen >0 ) {
							byte[] dataArray = new byte[RRdataLen];
							System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
		
							try {
								String getorderstr = new String(dataArray,"UTF-8");
								FanHuiStr[0] = getorderstr;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							R = true;
						}
						else
							R = false;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			return R;
		}
		
		
		
		
		/**
		 * Sends AlarmDbID through SendDataNocrc under funcType 2. Type must be non-null because
		 * equals is called on it; "1" selects subType 2 and any other value keeps subType 3.
		 */
		public static Boolean SendDoAlarm(String AlarmDbID,String Type,String[] FanHuiStr) {
		Boolean R = false;
		byte []readArray = new byte[20];
		String datastr = AlarmDbID;
		byte []data = null;
		int dataLen = 0;
		try {
			data = datastr.getBytes("UTF8");
			dataLen = data.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte flag = 0;
		byte port = 1;
		byte cmd = 4;
		byte funcType = 2;
		byte subType = 3;
		
		// Exact string equality decides: "1" gives subType 2, while "01", " 1" or "2" keep 3.
		if(Type.equals("1"))
	    	{
	    		 subType = 2;
	    	}
		
		boolean c = false;
		if( lhBaseDll.sclient.isLogin)
		{
			c = lhBaseDll.sclient.SendDataNocrc(data, dataLen, flag, port, cmd, funcType, subType, readArray);
			if(c)
			{   
				
				byte fp1 = readArray[2];
				if (fp1 == 0) {
			        R = true;
				}
				else {
					FanHuiStr[0] = String.valueOf(fp1);
					R = false;
				}
			}
			else 
			{
				FanHuiStr[0] = "-1";
				R = false;
			}
		}
	
        
		return R;
		}
		
		


		/**
		 * Builds a binary rather than text request: the device ID as 8 bytes from longToByteSn,
		 * three command bytes, then the password as encoded by str2Bcd, sent with cmd 1, funcType
		 * 5 through SendDataNocrc. DeviceID and CmdID must be decimal integers; otherwise
		 * Long.parseLong or Integer.parseInt throws NumberFormatException, which is not caught
		 * here.
		 */
		public static Boolean SendUserOpea(String DeviceID,String CmdID,String DevicePass,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];

			byte []dataPass=lhBaseDll.str2Bcd(DevicePass);
			
			int datapassLen = dataPass.length;
			// 11 bytes precede the password, 8 for the ID plus 3 command bytes; e.g. a 3-byte
			// str2Bcd result gives a 14-byte packet.
			int dataLen = datapassLen +11;
			
			// 8-byte device id, then command bytes, then the BCD password
			byte[] data = new byte[dataLen];
			long tempDid = Long.parseLong(DeviceID);
			byte []dataTempID = lhBaseDll.longToByteSn(tempDid);
			
			// Copies exactly 8 bytes, so longToByteSn must return at least 8.
			System.arraycopy(dataTempID, 0, data, 0, 8);
			
			// Fixed value 0x31 in position 8; SendUserPlayOpea puts its Cmd argument in this slot
			// instead.
			data[8] = 0x31;
			// The cast keeps only the low 8 bits; e.g. CmdID "300" is sent as 44 and "-1" as 0xFF.
			data[9] = (byte)(Integer.parseInt(CmdID));
			data[10] = 0x00;
			System.arraycopy(dataPass, 0, data, 11, datapassLen);
			
			
			byte flag = 0;
			byte port = 1;
			byte cmd = 1;
			byte funcType = 5;
			byte subType = 0;
			
			
			
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendDataNocrc(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{    
					
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		


		/**
		 * Sends "DeviceID#Body" with funcType 2, subType 5; status-only. Body is appended as-is,
		 * so any "#" inside it becomes part of the same request string.
		 */
		public static Boolean SendSetDevice(String DeviceID,String Body,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = DeviceID +"#"+ Body;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 2;
			byte subType = 5;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
					 R = true;
					 	
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		
		
		/**
		 * Sends six "#"-joined query fields under funcType 3, subType 0 and returns the reply
		 * payload. It uses SendData2, which also reports the received byte count in readArrayLen;
		 * that count less the 7-byte header overrides the header length when it is at least 7, and
		 * boundedLen then caps the result at 2553.
		 */
		public static Boolean SendQuesrAlarmList(String DeviceID,String Type,String indexPage,String num,String StartTime,String EndTime,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[2560];
			String datastr = DeviceID + "#" + Type + "#" +  indexPage + "#" + num+ "#" + StartTime+ "#" + EndTime;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 0;

			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				byte []readArrayLen = new byte[4];
				// SendData2 fills readArrayLen with the received byte count, which sizes the
				// payload below.
				c = lhBaseDll.sclient.SendData2(data, dataLen, flag, port, cmd, funcType, subType, readArray ,readArrayLen);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
						
				        // e.g. 307 bytes received gives 300 payload bytes regardless of the header
				        // field.
				        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
				        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u622a\u7889\u62f7\u5f55\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7RRdataLenKK:%d", RRdataLenKK));
				        if(RRdataLenKK >= 7)
				        	RRdataLen = RRdataLenKK-7;
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        
				        byte[] dataArray = new byte[RRdataLen];
				        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        
				    	try {   
				    		String getorderstr = new String(dataArray,"UTF-8");
				    		FanHuiStr[0] = getorderstr;
				    	    
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	}
				        
						
						
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
				
			}
			
			return R;
		}

		
		
		/**
		 * Uses the same 11-byte-prefixed binary layout as SendUserOpea, but bytes 8 to 10 come
		 * from Cmd, P0 and P1, and the request goes through SendData. Each of those strings must
		 * parse as an int and keeps only its low 8 bits; e.g. "256" is sent as 0.
		 */
		public static Boolean SendUserPlayOpea(String DeviceID,String Cmd,String P0,String P1,String DevicePass,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			byte []dataPass=lhBaseDll.str2Bcd(DevicePass);
			int datapassLen = dataPass.length;
			int dataLen = datapassLen +11;
			
			byte[] data = new byte[dataLen];
			long tempDid = Long.parseLong(DeviceID);
			byte []dataTempID = lhBaseDll.longToByteSn(tempDid);
			
			System.arraycopy(dataTempID, 0, data, 0, 8);
			
			data[8] = (byte) Integer.parseInt(Cmd);
			data[9] = (byte) Integer.parseInt(P0);
			
			
			data[10] = (byte) Integer.parseInt(P1);
			System.arraycopy(dataPass, 0, data, 11, datapassLen);
			
			
			byte flag = 0;
			byte port = 1;
			byte cmd = 1;
			byte funcType = 5;
			byte subType = 0;
			
			
			
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		/**
		 * Sends the device ID with funcType 3, subType 1; the answer is carried solely by the
		 * status byte and the boolean result.
		 */
		public static Boolean SendQuserDeviceOnline(String DeviceID,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = DeviceID;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 1;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
    
			return R;
		}
		
		/**
		 * Sends the device ID with funcType 3, subType 2 and returns the payload only when it is
		 * non-empty; the header length is capped at 13 for the 20-byte buffer.
		 */
		public static Boolean SendQuserDeviceAlarmNum(String DeviceID,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = DeviceID;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 2;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = boundedLen(lhBaseDll.toInt(RdataLen), readArray);
				        
				        Log.v("test",  String.format("\u951f\u65a4\u62f7\u951f\u9175\u8be7\u62f7\u8be2\u951f\u501f\u5907\u951f\u4fa5\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u76ee \u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
				        // An empty payload counts as failure here even though the status byte was
				        // 0, and FanHuiStr is not written.
				        if(RRdataLen == 0)
				        	R = false;
				        else {
	                        byte[] dataArray = new byte[RRdataLen];
					        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        	try {   
					    		String getorderstr = new String(dataArray,"UTF-8");
					    		Log.v("test",  getorderstr);
					    		FanHuiStr[0] = getorderstr;
					    	    
					    	} catch (UnsupportedEncodingException e) {
					    		e.printStackTrace();
					    	}
				        	R = true;
				        }
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
    
			return R;
		}
		
		/**
		 * Paged variant with body "DeviceID#Page#PageNum", read through SendData2 into a 3560-byte
		 * buffer, so up to 3553 payload bytes; the length follows the received-count rule of
		 * SendQuesrAlarmList.
		 */
		public static Boolean SendQuserDeviceAlarmList(String DeviceID,String Page,String PageNum,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[3560];
			String datastr = DeviceID + "#" + Page + "#" + PageNum;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 3;
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{     
				byte []readArrayLen = new byte[4];
				c = lhBaseDll.sclient.SendData2(data, dataLen, flag, port, cmd, funcType, subType, readArray ,readArrayLen);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
				        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u622a\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7RRdataLenKK:%d", RRdataLenKK));
				        if(RRdataLenKK >= 7)
				        	RRdataLen = RRdataLenKK-7;
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        
				        byte[] dataArray = new byte[RRdataLen];
				        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        
				    	try {   
				    		String getorderstr = new String(dataArray,"UTF-8");
				    		FanHuiStr[0] = getorderstr;
				    		Log.v("test", getorderstr);
				    	    
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	}
				        
						
						
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		
		
		
		/**
		 * Returns the result of sclient.SendCheckHeart when logged in and false otherwise; no
		 * result string is written.
		 */
		public static Boolean SendCheckNet() {
			Boolean R = false;
			
			if( lhBaseDll.sclient.isLogin)
				R = lhBaseDll.sclient.SendCheckHeart();
    
			return R;
		}
		
		
		/**
		 * Sends no body under funcType 3, subType 4 and returns the payload when its clamped
		 * length is non-zero, with the same 13-byte cap as the per-device count.
		 */
		public static Boolean SendQuserAllDeviceAlarmNum(String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];

			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 4;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				// A null body with length 0 is passed, so the request is identified only by cmd,
				// funcType and subType.
				c = lhBaseDll.sclient.SendData(null, 0, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        Log.v("test",  String.format("\u951f\u65a4\u62f7\u951f\u9175\u8be7\u62f7\u8be2\u5168\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u76ee \u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
				        // Clamping before the zero test also turns a negative header into 0 and
				        // thus into false.
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        if(RRdataLen == 0)
				        	R = false;
				        else {
	                        byte[] dataArray = new byte[RRdataLen];
					        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        	try {   
					    		String getorderstr = new String(dataArray,"UTF-8");
					    		Log.v("test",  "\u5168\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u76ee:" + getorderstr);
					    		FanHuiStr[0] = getorderstr;
					    	    
					    	} catch (UnsupportedEncodingException e) {
					    		e.printStackTrace();
					    	}
				        	R = true;
				        }
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			

    
			return R;
		}
		
		/**
		 * Body is just "Page#PageNum" under subType 5; otherwise identical to
		 * SendQuserDeviceAlarmList, including the 3553-byte cap.
		 */
		public static Boolean SendQuserAllDeviceAlarmList(String Page,String PageNum,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[3560];
			String datastr = Page + "#" + PageNum;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 3;
			byte subType = 5;
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{     
				byte []readArrayLen = new byte[4];
				c = lhBaseDll.sclient.SendData2(data, dataLen, flag, port, cmd, funcType, subType, readArray ,readArrayLen);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
				        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u622a\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7RRdataLenKK:%d", RRdataLenKK));
				        if(RRdataLenKK >= 7)
				        	RRdataLen = RRdataLenKK-7;
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        
				        byte[] dataArray = new byte[RRdataLen];
				        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        
				    	try {   
				    		String getorderstr = new String(dataArray,"UTF-8");
				    		FanHuiStr[0] = getorderstr;
				    		Log.v("test",  "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\u7684\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5f55:" + getorderstr);
				    	    
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	}
				        
						
						
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		
		
		/**
		 * funcType 4, subType 3 counterpart of SendQuserDeviceAlarmNum: header length only, capped
		 * at 13, and false when that is 0.
		 */
		public static Boolean SendQuserDeviceRecNum(String DeviceID,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = DeviceID;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 3;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = boundedLen(lhBaseDll.toInt(RdataLen), readArray);
				        
				        Log.v("test",  String.format("\u951f\u65a4\u62f7\u951f\u9175\u8be7\u62f7\u8be2\u951f\u501f\u5907\u951f\u4fa5\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u76ee \u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
				        if(RRdataLen == 0)
				        	R = false;
				        else {
	                        byte[] dataArray = new byte[RRdataLen];
					        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        	try {   
					    		String getorderstr = new String(dataArray,"UTF-8");
					    		Log.v("test",  getorderstr);
					    		FanHuiStr[0] = getorderstr;
					    	    
					    	} catch (UnsupportedEncodingException e) {
					    		e.printStackTrace();
					    	}
				        	R = true;
				        }
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
    
			return R;
		}
		
		
		/**
		 * funcType 4, subType 4 counterpart of SendQuserDeviceAlarmList, with the same paging body
		 * and received-count length rule.
		 */
		public static Boolean SendQuserDeviceRecList(String DeviceID,String Page,String PageNum,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[3560];
			String datastr = DeviceID + "#" + Page + "#" + PageNum;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 4;
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{     
				byte []readArrayLen = new byte[4];
				c = lhBaseDll.sclient.SendData2(data, dataLen, flag, port, cmd, funcType, subType, readArray ,readArrayLen);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        int RRdataLenKK = lhBaseDll.toInt(readArrayLen);
				        Log.v("test", String.format("\u951f\u65a4\u62f7\u951f\u622a\u618b\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6377\u7b79\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7RRdataLenKK:%d", RRdataLenKK));
				        if(RRdataLenKK >= 7)
				        	RRdataLen = RRdataLenKK-7;
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        
				        byte[] dataArray = new byte[RRdataLen];
				        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        
				    	try {   
				    		String getorderstr = new String(dataArray,"UTF-8");
				    		FanHuiStr[0] = getorderstr;
				    		Log.v("test",  getorderstr);
				    	    
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	}
				        
						
						
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}

		
		/**
		 * Sends no body with funcType 4, subType 2 and returns a non-empty payload of at most 13
		 * bytes, since readArray has 20.
		 */
		public static Boolean SendGetVideoServerInfo(String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];

			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 2;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(null, 0, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        Log.v("test",  String.format("\u951f\u65a4\u62f7\u951f\u9175\u8be7\u62f7\u8be2\u951f\u65a4\u62f7\u8be2\u951f\u65a4\u62f7\u5a92\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8f83\ufffd\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7:%d", RRdataLen));
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        if(RRdataLen == 0)
				        	R = false;
				        else {
	                        byte[] dataArray = new byte[RRdataLen];
					        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
				        	try {   
					    		String getorderstr = new String(dataArray,"UTF-8");
					    		Log.v("test",  "\u951f\u65a4\u62f7\u5a92\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u8f83\ufffd" + getorderstr);
					    		FanHuiStr[0] = getorderstr;
					    	    
					    	} catch (UnsupportedEncodingException e) {
					    		e.printStackTrace();
					    	}
				        	R = true;
				        }
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			

    
			return R;
		}
		
		

		/**
		 * Sends DBID with funcType 4, subType 5; status-only.
		 */
		public static Boolean SendUpdateLookNum(String DBID,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = DBID;
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 5;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{   
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
    
			return R;
		}
		
		
		
		/**
		 * Sends the device ID with funcType 4, subType 1 and returns the payload; the 500-byte
		 * buffer caps it at 493 bytes. Unlike the count queries, an empty payload still returns
		 * true.
		 */
		public static Boolean SendLinkTer(String DeviceID,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[500];
			String datastr = DeviceID;  
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 4;
			byte subType = 1;
			
			boolean c = false;
			if( lhBaseDll.sclient.isLogin)
			{
				c = lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
				if(c)
				{
					byte fp1 = readArray[2];
					if (fp1 == 0) {
						byte[] RdataLen = new byte[4];
				        System.arraycopy( readArray, 3, RdataLen, 0, 4 );
				        int RRdataLen = lhBaseDll.toInt(RdataLen);
				        
				        Log.v("test",  "RRdataLen=" +RRdataLen);
				        RRdataLen = boundedLen(RRdataLen, readArray);
				        byte[] dataArray = new byte[RRdataLen];
				        System.arraycopy(readArray, 7,dataArray, 0, RRdataLen);
	
				    	try {   
				    		String getorderstr = new String(dataArray,"UTF-8");
				    		FanHuiStr[0] = getorderstr;
				    		Log.v("test", getorderstr);
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	}
				    	R = true;
				    	
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						// Logs the non-zero status text stored just above.
						Log.v("test", "\u5931\u951f\u65a4\u62f7\u539f\u951f\u65a4\u62f7" + FanHuiStr[0]);
						R = false;
					}
				}
				else 
				{
					FanHuiStr[0] = "-1";
					R = false;
				}
			}
			
			return R;
		}
		
		
		/**
		 * Sends the fixed body "123456" with funcType 2, subType 9 when logged in. The SendData
		 * result and the reply are not examined and R is never assigned, so the method returns
		 * false in every case and never writes FanHuiStr.
		 */
		public static Boolean SendUserTest(String DeviceID,String CmdID,String DevicePass,String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			String datastr = "123456";
			byte []data = null;
			int dataLen = 0;
			try {
				data = datastr.getBytes("UTF8");
				dataLen = data.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 2;
			byte subType = 9;
			
			if(lhBaseDll.sclient.isLogin)
				lhBaseDll.sclient.SendData(data, dataLen, flag, port, cmd, funcType, subType, readArray);
			
			
			return R;
		}
		/**
		 * Uses FanHuiStr[0] as both input and output: its trimmed UTF-8 bytes are sent through
		 * SendDataNocrc with funcType 1, subType 5. On success the element keeps the original
		 * untrimmed text; on failure it is replaced by the status or "-1". FanHuiStr[0] must be
		 * non-null, since trim is called on it.
		 */
		public static Boolean SendMessage(String[] FanHuiStr) {
			Boolean R = false;
			byte []readArray = new byte[20];
			byte []data = null;
			try {
				System.out.println("+++++++:"+FanHuiStr[0]);
				// trim drops leading and trailing whitespace before encoding; e.g. " hi " is sent
				// as 2 bytes.
				data = FanHuiStr[0].trim().getBytes("UTF8");
				System.out.println(data.length);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte flag = 0;
			byte port = 1;
			byte cmd = 4;
			byte funcType = 1;
			byte subType = 5;
			
			boolean c = false;
			if(lhBaseDll.sclient != null &&  lhBaseDll.sclient.isLogin) {
				c = lhBaseDll.sclient.SendDataNocrc(data, data.length, flag, port, cmd, funcType, subType, readArray);
				if(c) {
					byte fp1 = readArray[2];
					if (fp1 == 0) {
				        R = true;
					}
					else {
						FanHuiStr[0] = String.valueOf(fp1);
						R = false;
					}
				}
				else {
					FanHuiStr[0] = "-1";
					R = false;
				} 
			}
			// Logs whatever FanHuiStr[0] holds on every path, including the not-logged-in one
			// where it is still the caller's text.
			Log.v("Ban", "FanHuiStr[0]:"+FanHuiStr[0]);
			return R;
		}

		/**
		 * Clamps a declared payload length to what fits after the 7-byte header of buf: negatives
		 * become 0 and values above buf.length minus 7 become that maximum. For a 20-byte buffer,
		 * -5 gives 0, 10 stays 10 and 50 gives 13.
		 */
		private static int boundedLen(int len, byte[] buf) {
			// A buf shorter than 7 bytes would make max negative; every caller here passes at
			// least 20 bytes.
			int max = buf.length - 7;
			if (len < 0)
				return 0;
			return len > max ? max : len;
		}
}
