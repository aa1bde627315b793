/*
 * Opens the app's SQLite file for BicycleDataManager through SQLiteOpenHelper. onCreate only keeps
 * the first database handed to it in the database field. onUpgrade does nothing, so a version
 * change leaves the existing schema and data as they are.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 对数据库进行初始化。
 * 
 *
 */

public class DataBaseHelper extends SQLiteOpenHelper {

	private SQLiteDatabase database;

	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		database = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (database == null) {
			database = db;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
