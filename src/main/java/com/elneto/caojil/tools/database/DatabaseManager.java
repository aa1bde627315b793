/*
 * Lazily opens one shared writable SQLite database and brings each registered table in line with
 * its column map. manageTable records the table and links it back to this manager, so the table
 * reaches the same database. It then either runs the table's CREATE statement or, when
 * sqlite_master already lists the table, adds each column the live table lacks. getInstance must
 * first supply a context, because getDatabase opens the file through it on first use.
 */
package com.elneto.caojil.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseManager {

	public static final String DataBaseName = DatabaseManager.class.getSimpleName()+".db";

	private static DatabaseManager instance;
	
	private Context context;
	
	public static final int DataBaseVersion = 1;

	private SQLiteDatabase database;

	private Set<DatabaseTable> tables = new HashSet<DatabaseTable>();

	/**
	 * 创建表的时候添加额外的列
	 */
	private void createTable(DatabaseTable table) {
		// An existing table is never recreated; only new columns are added, so a column removed
		// from the map stays in the file.
		if (tableExists(table)) {
			Log.i("", "table " + table.getName() + "  exist");
			this.addMissingColumns(table);
		} else {
			this.getDatabase().execSQL(table.getCreateTableString());
		}
	}

	private boolean columnExists(DatabaseTable table, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// LIMIT 0 returns no rows but still carries the column names, so getColumnIndex can
			// find the name; any query error is swallowed and reported as false.
			cursor = table.getDatabase().rawQuery(
					"SELECT * FROM " + table.getName() + " LIMIT 0", null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				result = true;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 判断表是否存在
	 */
	private boolean tableExists(DatabaseTable table) {
		boolean result = false;
		try {
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='"
					+ table.getName().trim() + "' ";
			Cursor cursor = getDatabase().rawQuery(sql, null);
			// count(*) always yields one row. Any failure here gives false, which leads
			// createTable to run CREATE.
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 添加缺少的列
	 */
	private void addMissingColumns(DatabaseTable table) {
		HashMap<String, String> cs = table.getColumns();
		Set<String> columnNames = cs.keySet();
		for (String columnName : columnNames) {
			boolean isColumnExists = columnExists(table, columnName);
			if (!isColumnExists) {
				// The column type text comes from the map value: key "age" with "int32" gives ADD
				// COLUMN age int32.
				table.getDatabase().execSQL(
						"ALTER  TABLE  " + table.getName() + " ADD COLUMN "
								+ columnName + "  " + cs.get(columnName));
			}
		}
	}

	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		// The context is replaced on every call, but getDatabase uses it only when it first opens
		// the database.
		instance.context = context;
		return instance;
	}

	//返回数据库，只有在需要建立数据库的时候才建立所需的数据库
	public SQLiteDatabase getDatabase() {
		if (database!=null) {
			return database;
		}else{
			DataBaseHelper helper = new DataBaseHelper(context, DataBaseName, null, DataBaseVersion);
			database = helper.getWritableDatabase();
			return database;
		}
	}
	
	public void manageTable(DatabaseTable table) {
		if (table != null) {
			tables.add(table);
			table.attachDatabaseManager(this);
			createTable(table);
		}
	}

	public void manageTable(List<DatabaseTable> tables) {
		if (tables != null && tables.size() > 0) {
			for (DatabaseTable table : tables) {
				manageTable(table);
			}
		}
	}

}
