/*
 * Appends timestamped lines to lhLog.txt in the lhLogs folder on external storage. addLogTxt
 * creates the folder before every write and opens the file in append mode, so lines pile up across
 * runs and the calls need no set order. Every error goes to the Android log and never reaches the
 * caller.
 */
package com.braderio;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Operation log as a text file in a folder on the external storage (no Context needed, like the
 * app's other files there). Failures are only logged.
 */
public class lhLogs {

	static final String LOG_DIR = "lhLogs";
	static final String LOG_FILE = "lhLog.txt";

	private static File LogDir() {
		return new File(Environment.getExternalStorageDirectory(), LOG_DIR);
	}

	//建日志目录
	public static void CreateLogDir() {
		try {
			File dir = LogDir();
			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception e) {
			Log.v("test", "CreateLogDir " + e);
		}
	}

	//追加一行带时间的日志
	public static void addLogTxt(String text) {
		try {
			CreateLogDir();
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// true opens the file in append mode; UTF-8 is named explicitly so the platform
			// default charset does not matter.
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(LogDir(), LOG_FILE), true), "UTF-8");
			try {
				w.write(time + " " + text + "\n");
			} finally {
				// Closes the writer even when the write throws.
				w.close();
			}
		} catch (Exception e) {
			Log.v("test", "addLogTxt " + e);
		}
	}
}
