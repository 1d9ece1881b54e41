/*
 * Keeps one process-wide binding to lhCheckNetServer and turns numeric alarm codes into localized
 * strings. mConnection is the binding callback: it stores the service instance in mService and
 * sets mBound. Both are static, so every caller shares one binding state.
 */
package com.lanrator;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class lhhornBaseDll {
	public static lhCheckNetServer mService;
	public static boolean mBound = false;
	public static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to lhCheckNetServer, cast the IBinder and get
			// lhCheckNetServer instance
			lhCheckNetServer.LocalBinder binder = (lhCheckNetServer.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; mService still holds the last instance, so check
			// mBound before using it.
			mBound = false;
		}
	};

	public static String GetReturnAlarmValue(Context context, String Value) {
		String Rstr;
		// A Value that is not an integer after trimming throws NumberFormatException. For example,
		// " 2 " gives Value_Yes, and an unmapped code such as 5 falls back to Value_Untreated, the
		// same as 0.
		int Valuev = Integer.parseInt(Value.trim().toString());
		switch (Valuev) {
		case 0:
			Rstr = context.getString(R.string.Value_Untreated);
			break;
		case 1:
			Rstr = context.getString(R.string.Value_Unknown);
			break;
		case 2:
			Rstr = context.getString(R.string.Value_Yes);
			break;
		default:
			Rstr = context.getString(R.string.Value_Untreated);
			break;
		}
		return Rstr;
	}

	public static String GetReturnAlarmBnew(Context context, String Value) {
		String Rstr;
		// Only 0 gives Value_Restoration; 1 and any other integer, such as 3, give Value_chance.
		int Valuev = Integer.parseInt(Value.trim().toString());
		switch (Valuev) {
		case 0:
			Rstr = context.getString(R.string.Value_Restoration);
			break;
		case 1:
			Rstr = context.getString(R.string.Value_chance);
			break;
		default:
			Rstr = context.getString(R.string.Value_chance);
			break;
		}
		return Rstr;
	}
}
