/*
 * Wraps the app's SQLite file HornDb.db at schema version 1. SQLiteOpenHelper calls onCreate
 * whenever the stored version is 0, so onCreate supplies empty tables under the names the rest of
 * the app queries. Upgrade and downgrade calls leave the file as it is.
 */
package com.braderio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens HornDb.db in the app's database folder, where lhDataDll.initCopyDb puts the copy of the
 * asset. The database is opened only on first use, so a copy made after construction still wins.
 */
public class DBSqlConnection extends SQLiteOpenHelper {

	public DBSqlConnection(Context context) {
		super(context, "HornDb.db", null, 1);
	}

	//资产库没拷贝成功时建空表，避免 no such table
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A copied database whose stored version is still 0 also reaches onCreate, so IF NOT
		// EXISTS keeps its existing tables and rows untouched instead of failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS TSB_ContactCode (id INTEGER PRIMARY KEY, CodeID TEXT, CodeMemo TEXT, CodeMemoEn TEXT, CodeType TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS DeviceList (id TEXT, DID TEXT, DeviceName TEXT, NID TEXT, NetValue TEXT, AlarmValue TEXT, DeviceType TEXT, DeviceBack TEXT, CAddTime TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS LogList (id INTEGER PRIMARY KEY AUTOINCREMENT, CName TEXT, Cbody TEXT, CDateTime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The default onDowngrade throws, so this empty override lets a file with a higher stored
	 * version still open.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
