/*
 * Stores one avatar record per owner id in the user_head_image SQLite table: the remote file id,
 * the local path, and the sync state and time. Every static method reaches the database through
 * the shared instance that getTable builds lazily, so callers never construct the table
 * themselves. Rows are found by owner id. update and updateSyncState first rewrite the matching
 * row and insert when no row changed, so they act as an upsert. Constraint failures are printed
 * and swallowed rather than passed on.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.tools.database.DatabaseTable;

import java.util.List;

public class UserHeadImageTable extends DatabaseTable {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_OWNER_ID = "owner_id";
    public static final String COLUMN_FILE_ID = "file_id";
    public static final String COLUMN_SYNC_STATE = "sync_state";
    public static final String COLUMN_LOCAL_PATH = "local_path";
    public static final String COLUMN_SYNC_TIME = "sync_time";

    /**
     * Shared instance created on the first getTable call; all static methods go through it, so
     * they share one table name and database handle.
     */
    private static UserHeadImageTable instance;

    /**
     * Declares the schema: _id is the auto-increment key, while owner_id is the key that every
     * read, delete and update here matches on.
     */
    public UserHeadImageTable() {
        super();
        name = "user_head_image";
        columns.put(COLUMN_ID, DATA_TYPE_AUTOINCREMENT_INTEGER);
        columns.put(COLUMN_FILE_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_SYNC_STATE, DATA_TYPE_INTEGER);
        columns.put(COLUMN_OWNER_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_LOCAL_PATH, DATA_TYPE_STRING);
        columns.put(COLUMN_SYNC_TIME, DATA_TYPE_LONG);
    }

    /**
     * Copies the five payload columns into the object; _id is not read. getColumnIndex returns -1
     * for a column absent from the cursor, so the cursor must come from a query that selects these
     * columns, as SELECT * does.
     */
    private static void populateFromCursor(UserHeadInfo userHeadInfo, Cursor cursor) {
        userHeadInfo.setOnwerId(cursor.getString(cursor.getColumnIndex(COLUMN_OWNER_ID)));
        userHeadInfo.setFileId(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_ID)));
        userHeadInfo.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)));
        userHeadInfo.setSyncState(cursor.getInt(cursor.getColumnIndex(COLUMN_SYNC_STATE)));
        userHeadInfo.setSyncTime(cursor.getLong(cursor.getColumnIndex(COLUMN_SYNC_TIME)));
    }

    public static void clearTable() {
        getTable().getDatabase().delete(getTable().getName(), null, null);
    }

    public static void delete(Message message) {
        // Removes every row whose owner_id equals the message's owner id, so passing a message
        // clears that owner's avatar record.
        getTable().getDatabase().delete(getTable().getName(), "owner_id=?", new String[]{message.getOwnerId()});
    }

    public static UserHeadInfo getHeadImage(String userId) {
        UserHeadInfo result = null;
        SQLiteDatabase db = getTable().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTable().getName() + " WHERE " + COLUMN_OWNER_ID + "=?", new String[]{userId});
        // Only the first matching row is read; with no match, or a null cursor, the method returns
        // null.
        if (cursor != null && cursor.moveToFirst()) {
            result = new UserHeadInfo();
            populateFromCursor(result, cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static UserHeadImageTable getTable() {
        if (instance == null) {
            instance = new UserHeadImageTable();
        }
        return instance;
    }

    public static long insert(UserHeadInfo userHeadInfo) {
        // Stays 0 when the input is null, the database handle is null, or a constraint is
        // violated, so a 0 result means nothing was stored.
        long id = 0;
        if (userHeadInfo != null) {
            SQLiteDatabase table = UserHeadImageTable.getTable().getDatabase();
            if (table != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_FILE_ID, userHeadInfo.getFileId());
                contentValues.put(COLUMN_OWNER_ID, userHeadInfo.getOnwerId());
                contentValues.put(COLUMN_SYNC_STATE, userHeadInfo.getSyncState());
                contentValues.put(COLUMN_LOCAL_PATH, userHeadInfo.getLocalPath());
                contentValues.put(COLUMN_SYNC_TIME, userHeadInfo.getSyncTime());
                try {
                    // insertOrThrow throws on failure instead of returning -1; only constraint
                    // errors are caught here, and other SQL errors reach the caller.
                    id = table.insertOrThrow(UserHeadImageTable.getTable().getName(), null, contentValues);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
            }
        }
        return id;
    }

    public static void insert(List<UserHeadInfo> userHeadInfos) {
        if (userHeadInfos != null && userHeadInfos.size() > 0) {
            for (UserHeadInfo userHeadInfo : userHeadInfos) {
                insert(userHeadInfo);
            }
        }
    }

    public static void update(UserHeadInfo userHeadInfo) {
        if (userHeadInfo != null) {
            SQLiteDatabase table = UserHeadImageTable.getTable().getDatabase();
            if (table != null) {
                ContentValues contentValues = new ContentValues();
                // owner_id is left out of the values because it is the WHERE key and does not
                // change.
                contentValues.put(COLUMN_FILE_ID, userHeadInfo.getFileId());
                contentValues.put(COLUMN_SYNC_STATE, userHeadInfo.getSyncState());
                contentValues.put(COLUMN_LOCAL_PATH, userHeadInfo.getLocalPath());
                contentValues.put(COLUMN_SYNC_TIME, userHeadInfo.getSyncTime());
                try {
                    int rowChanged = table.update(UserHeadImageTable.getTable().getName(), contentValues, "owner_id=?", new String[]{userHeadInfo.getOnwerId()});
                    // Zero rows means this owner has no record yet, for example on a first avatar
                    // sync, so the full object is inserted instead.
                    if (rowChanged <= 0) {
                        insert(userHeadInfo);
                    }
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void update(List<UserHeadInfo> userHeadInfos) {
        if (userHeadInfos != null && userHeadInfos.size() > 0) {
            for (UserHeadInfo userHeadInfo : userHeadInfos) {
                update(userHeadInfo);
            }
        }
    }

    public static void updateSyncState(UserHeadInfo userHeadInfo) {
        if (userHeadInfo != null) {
            SQLiteDatabase table = UserHeadImageTable.getTable().getDatabase();
            if (table != null) {
                ContentValues contentValues = new ContentValues();
                // Only sync state, file id and sync time are rewritten, and local_path keeps its
                // stored value. If no row exists, the fallback insert writes every field, local
                // path included.
                contentValues.put(COLUMN_SYNC_STATE, userHeadInfo.getSyncState());
                contentValues.put(COLUMN_FILE_ID, userHeadInfo.getFileId());
                contentValues.put(COLUMN_SYNC_TIME, userHeadInfo.getSyncTime());
                try {
                    int rowChanged = table.update(UserHeadImageTable.getTable().getName(), contentValues, "owner_id=?", new String[]{userHeadInfo.getOnwerId()});
                    if (rowChanged <= 0) {
                        insert(userHeadInfo);
                    }
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
