/*
 * Stateless static helpers for the player screens: the device's IPv4 address, free external space
 * in MB, a directory check, timestamped file names, two-decimal formatting in the US locale, a
 * Wi-Fi check and appending text to a file. None keeps state, so they can be called from any
 * thread in any order.
 */
package com.prirodex.hn_demo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Small helpers for the player screens: local address, free space, file names and number
 * formatting.
 */
public class PubUtil {

	// 本機第一個非回環的IPv4位址，找不到時傳回回環位址。
	public static String GetHostIp() {
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			// Interfaces are walked in the order the system lists them, and the first IPv4 address
			// that is not loopback wins.
			while (nifs != null && nifs.hasMoreElements()) {
				for (InetAddress addr : Collections.list(nifs.nextElement().getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
		}
		// Reached when there are no interfaces, none has an IPv4 address, or the walk throws.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	// 外部儲存的剩餘空間，單位MB。
	public static long getAvailaleSize() {
		// Integer division truncates, so 1.9 MB of free space reports 1.
		return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
	}

	public static boolean checkExistDiretory(String path) {
		// Returns false both for a missing path and for a path that is a file.
		return new File(path).isDirectory();
	}

	// prefix + 精確到毫秒的時間 + ext，同一秒內的兩張截圖不會互相覆蓋。
	public static String getFileName(String prefix, String ext) {
		// The stamp is 17 digits from year to millisecond; Locale.US keeps the digits ASCII.
		return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ext;
	}

	public static String getNumFromDouble(double d) {
		// Always a dot and two decimals: 3.14159 gives "3.14".
		return String.format(Locale.US, "%.2f", d);
	}

	// 0到1的比例轉成百分數，呼叫端自己加上"%"。
	public static String getPercentFromDouble(double d) {
		// 0.1234 gives "12.34".
		return String.format(Locale.US, "%.2f", d * 100);
	}

	public static boolean isWifiConected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// True only for an active, connected Wi-Fi network; a missing manager or no active network
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// 將文字附加到檔案末尾，必要時建立上層目錄。
	public static boolean WriteTxtFile(String content, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		// If mkdirs fails, the FileWriter below throws and the method returns false.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try {
			// true opens the file in append mode, so each call adds to the end of the file.
			FileWriter writer = new FileWriter(file, true);
			writer.write(content);
			writer.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
