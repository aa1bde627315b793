/*
 * Describes one table as a name plus a map from column name to SQL type text. It reaches the
 * shared database through the manager that DatabaseManager.manageTable attaches.
 */
package com.elneto.caojil.tools.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elneto.caojil.tools.SqlHelper;

import java.util.HashMap;

public class DatabaseTable {

    public static final String DATA_TYPE_BLOB = "BLOB";
    public static final String DATA_TYPE_STRING = "varchar";
    public static final String DATA_TYPE_DOUBLE = "double";
    public static final String DATA_TYPE_INTEGER = "int32";
    public static final String DATA_TYPE_LONG = "int64";
    public static final String DATA_TYPE_AUTOINCREMENT_INTEGER = "integer PRIMARY KEY AUTOINCREMENT";

    protected String name;
    protected HashMap<String, String> columns = new HashMap<>();

	public DatabaseTable() {

	}

    HashMap<String, String> getColumns() {
        // Hands out a shallow copy, so a caller iterating or editing it cannot change this table's
        // own map.
        return (HashMap<String, String>) this.columns.clone();
    }

	private DatabaseManager manager;

	public void attachDatabaseManager(DatabaseManager databaseManager) {
		this.manager = databaseManager;
	}

	public String getCreateTableString() {
		return SqlHelper.formCreateTableSqlString(this.getName(), columns);
	}

	public SQLiteDatabase getDatabase() {
		// Returns null until attachDatabaseManager has run.
		if (manager != null) {
			return this.manager.getDatabase();
		} else {
			return null;
		}
	}

	public String getName() {
		// A null or empty name falls back to "DatabaseTable" as the table name.
		if (TextUtils.isEmpty(name)) {
			return DatabaseTable.class.getSimpleName();
		} else {
			return name;
		}
	}

}
