/*
 * Maps Message objects to rows of the SQLite table "message" and back, using static methods that
 * all reach one lazily created MessageTable through getTable(). Writes build ContentValues from
 * the message getters. Reads run raw queries and copy each row into a new Message through
 * readMessage. A message is identified by its pair of regi_id and abnormal_id: update,
 * updateThumbPath and delete match rows on that pair, and both update methods insert the message
 * when no row matched. Reads are always per regi_id and sorted by abnormal_time, newest first.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.tools.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor declares the schema, and the column name constants are also the keys used in
 * every ContentValues and WHERE clause below.
 */
public class MessageTable extends DatabaseTable {
    // property of message
    public static final String COLUMN_ID = "_id";
    /**
     * Together with regi_id, this value is the key that update, updateThumbPath and delete match
     * on.
     */
    public static final String COLUMN_ABNORMAL_ID = "abnormal_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TYPE = "type";
    /**
     * Stored as a long, this is the sort key for getLatest and getMessage and the cut-off column
     * for deleteBefore.
     */
    public static final String COLUMN_ABNORMAL_TIME = "abnormal_time";
    public static final String COLUMN_ABNORMAL_TIME_STR = "abnormal_time_str";
    public static final String COLUMN_MESSAGE_WARNING = "message_warning";
    public static final String COLUMN_APP_WARNING = "app_warning";
    public static final String COLUMN_WEB_WARNING = "web_warning";
    public static final String COLUMN_LOC_ID = "loc_id";
    public static final String COLUMN_PLATE_NO = "plate_no";
    public static final String COLUMN_SEQUENCE_NO = "sequence_no";
    /**
     * Every read filters on this column, and it is the other half of the key used by the update
     * and delete methods.
     */
    public static final String COLUMN_REGI_ID = "regi_id";
    public static final String COLUMN_OWNER_ID = "owner_id";
    public static final String COLUMN_CAR_COLOR = "car_color";
    public static final String COLUMN_CAR_TYPE = "car_type";
    public static final String COLUMN_MAIN_TAG = "main_tag";
    public static final String COLUMN_TRANSACT_AGENT = "transact_agent";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID_CARD = "id_card";
    public static final String COLUMN_AREA_CODE = "area_code";
    public static final String COLUMN_MOBILE = "mobile";
    public static final String COLUMN_THUMB_PATH = "thumb_path" ;
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    
    /**
     * The shared instance that getTable returns, null until the first call.
     */
    private static MessageTable instance = null;
    
    /**
     * Sets the table name and registers each column with its type in the inherited fields. _id is
     * the only autoincrement column, and each of the other 26 columns is written by insert and
     * read back by readMessage.
     */
    public MessageTable() {
        name = "message";

        columns.put(COLUMN_ID, DATA_TYPE_AUTOINCREMENT_INTEGER);
        
        columns.put(COLUMN_ABNORMAL_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_DESCRIPTION, DATA_TYPE_STRING);
        columns.put(COLUMN_TYPE, DATA_TYPE_STRING);
        columns.put(COLUMN_ABNORMAL_TIME, DATA_TYPE_LONG);
        columns.put(COLUMN_ABNORMAL_TIME_STR, DATA_TYPE_STRING);
        columns.put(COLUMN_MESSAGE_WARNING, DATA_TYPE_STRING);
        columns.put(COLUMN_APP_WARNING, DATA_TYPE_STRING);
        columns.put(COLUMN_WEB_WARNING, DATA_TYPE_STRING);
        columns.put(COLUMN_LOC_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_PLATE_NO, DATA_TYPE_STRING);
        columns.put(COLUMN_SEQUENCE_NO, DATA_TYPE_STRING);
        columns.put(COLUMN_OWNER_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_CAR_COLOR, DATA_TYPE_STRING);
        columns.put(COLUMN_CAR_TYPE, DATA_TYPE_STRING);
        columns.put(COLUMN_REGI_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_MAIN_TAG, DATA_TYPE_STRING);
        columns.put(COLUMN_TRANSACT_AGENT, DATA_TYPE_STRING);
        columns.put(COLUMN_STATE, DATA_TYPE_INTEGER);
        columns.put(COLUMN_ACCOUNT, DATA_TYPE_STRING);
        columns.put(COLUMN_NAME, DATA_TYPE_STRING);
        columns.put(COLUMN_ID_CARD, DATA_TYPE_STRING);
        columns.put(COLUMN_AREA_CODE, DATA_TYPE_STRING);
        columns.put(COLUMN_MOBILE, DATA_TYPE_STRING);
        columns.put(COLUMN_THUMB_PATH, DATA_TYPE_STRING);
        columns.put(COLUMN_LATITUDE, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_LONGITUDE, DATA_TYPE_DOUBLE);
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards; every static
     * method reaches the database through it.
     */
    public static MessageTable getTable() {
        if (null == instance) {
            instance = new MessageTable();
        }
        return instance;
    }
    
    /**
     * Inserts every column except _id and returns the new row id from insertOrThrow. It returns 0
     * when message is null, when getDatabase gives null, or when a constraint exception is caught
     * and printed. Other SQL exceptions from insertOrThrow are not caught here.
     */
    public static long insert(Message message) {
        long ret = 0;
        if (null == message) {
            return ret;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_ABNORMAL_ID, message.getAbnormalId());
            values.put(COLUMN_DESCRIPTION, message.getDescription());
            values.put(COLUMN_TYPE, message.getType());
            values.put(COLUMN_ABNORMAL_TIME, message.getAbnormalTime());
            values.put(COLUMN_ABNORMAL_TIME_STR, message.getAbnormalTimeStr());
            values.put(COLUMN_MESSAGE_WARNING, message.getMessageWarning());
            values.put(COLUMN_APP_WARNING, message.getAppWarning());
            values.put(COLUMN_WEB_WARNING, message.getWebWarning());
            values.put(COLUMN_LOC_ID, message.getLocId());
            values.put(COLUMN_PLATE_NO, message.getPlateNo());
            values.put(COLUMN_SEQUENCE_NO, message.getSequenceNo());
            values.put(COLUMN_REGI_ID, message.getRegiId());
            values.put(COLUMN_OWNER_ID, message.getOwnerId());
            values.put(COLUMN_CAR_COLOR, message.getCarColor());
            values.put(COLUMN_CAR_TYPE, message.getCarType());
            values.put(COLUMN_MAIN_TAG, message.getMainTag());
            values.put(COLUMN_TRANSACT_AGENT, message.getTransactAgent());
            values.put(COLUMN_STATE, message.getState());
            values.put(COLUMN_ACCOUNT, message.getAccount());
            values.put(COLUMN_NAME, message.getName());
            values.put(COLUMN_ID_CARD, message.getIdCard());
            values.put(COLUMN_AREA_CODE, message.getAreaCode());
            values.put(COLUMN_MOBILE, message.getMobile());
            values.put(COLUMN_THUMB_PATH, message.getThumbPath());
            values.put(COLUMN_LATITUDE, message.getLatitude());
            values.put(COLUMN_LONGITUDE, message.getLongitude());
            
            try {
                ret = db.insertOrThrow(getTable().getName(), null, values);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Inserts each message in order through insert(Message) and ignores the row ids. A null or
     * empty list does nothing, and a row that hits a constraint exception does not stop the rest.
     */
    public static void insert(List<Message> messages) {
        if ((null == messages) || (0 >= messages.size())) {
            return;
        }
        for (Message message : messages) {
            insert(message);
        }
    }
    
    /**
     * Acts as an upsert keyed on regi_id plus abnormal_id: it overwrites the other columns of the
     * matching rows, or inserts the message when no row matched. Those two key columns are left
     * out of the values, so an update never changes the match key itself.
     */
    public static void update(Message message) {
        if (null == message) {
            return;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_DESCRIPTION, message.getDescription());
            values.put(COLUMN_TYPE, message.getType());
            values.put(COLUMN_ABNORMAL_TIME, message.getAbnormalTime());
            values.put(COLUMN_ABNORMAL_TIME_STR, message.getAbnormalTimeStr());
            values.put(COLUMN_MESSAGE_WARNING, message.getMessageWarning());
            values.put(COLUMN_APP_WARNING, message.getAppWarning());
            values.put(COLUMN_WEB_WARNING, message.getWebWarning());
            values.put(COLUMN_LOC_ID, message.getLocId());
            values.put(COLUMN_PLATE_NO, message.getPlateNo());
            values.put(COLUMN_SEQUENCE_NO, message.getSequenceNo());
            values.put(COLUMN_OWNER_ID, message.getOwnerId());
            values.put(COLUMN_CAR_COLOR, message.getCarColor());
            values.put(COLUMN_CAR_TYPE, message.getCarType());
            values.put(COLUMN_MAIN_TAG, message.getMainTag());
            values.put(COLUMN_TRANSACT_AGENT, message.getTransactAgent());
            values.put(COLUMN_STATE, message.getState());
            values.put(COLUMN_ACCOUNT, message.getAccount());
            values.put(COLUMN_NAME, message.getName());
            values.put(COLUMN_ID_CARD, message.getIdCard());
            values.put(COLUMN_AREA_CODE, message.getAreaCode());
            values.put(COLUMN_MOBILE, message.getMobile());
            values.put(COLUMN_THUMB_PATH, message.getThumbPath());
            values.put(COLUMN_LATITUDE, message.getLatitude());
            values.put(COLUMN_LONGITUDE, message.getLongitude());
            
            try {
                // update returns the number of changed rows, and 0 means no stored row has this
                // pair, so the message is inserted instead. For example, the first update for a
                // new abnormal_id changes 0 rows and ends in insert.
                int ret = db.update(getTable().getName(), values, COLUMN_REGI_ID + "=? AND " + COLUMN_ABNORMAL_ID + "=?",
                        new String[]{message.getRegiId(), message.getAbnormalId()});
                if (0 >= ret) {
                    insert(message);
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes only thumb_path on the rows that match regi_id and abnormal_id. When nothing matches,
     * it inserts the whole message and not just the path, so the message must carry full data for
     * that case.
     */
    public static void updateThumbPath(Message message) {
        if (null == message) {
            return;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();
            
            values.put(COLUMN_THUMB_PATH, message.getThumbPath());
            
            try {
                int ret = db.update(getTable().getName(), values, COLUMN_REGI_ID + "=? AND " + COLUMN_ABNORMAL_ID + "=?",
                        new String[]{message.getRegiId(), message.getAbnormalId()});
                if (0 >= ret) {
                    insert(message);
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs update(Message) for each element; a null or empty list is a no-op.
     */
    public static void update(List<Message> messages) {
        if ((null == messages) || (0 >= messages.size())) {
            return;
        }
        for (Message message : messages) {
            update(message);
        }
    }
    
    /**
     * Removes every row with this message's regi_id and abnormal_id. Nothing here checks for null,
     * so the message and the database must both be non-null.
     */
    public static void delete(Message message) {
        SQLiteDatabase db = getTable().getDatabase();
        db.delete(getTable().getName(),
                COLUMN_REGI_ID + "=? AND " + COLUMN_ABNORMAL_ID + "=?",
                new String[] { message.getRegiId(), message.getAbnormalId() });
    }
    
    /**
     * Deletes each message in turn; the list must be non-null.
     */
    public static void delete(List<Message> messages) {
        for (Message message : messages) {
            delete(message);
        }
    }
    
    /**
     * Returns the row of regi_id with the largest abnormal_time, or null when regi_id has no rows.
     * The cursor is closed on both paths before the method returns.
     */
    public static Message getLatest(String regi_id) {
        SQLiteDatabase db = getTable().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTable().getName() + 
                " WHERE " + COLUMN_REGI_ID + "=? ORDER BY " + 
                COLUMN_ABNORMAL_TIME + " DESC", new String[]{regi_id});
        Message message = null;
        if (null != cursor && cursor.moveToFirst()) {
            message = new Message();
            readMessage(message, cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return message;
    }
    
    /**
     * Returns up to limit messages of regi_id whose abnormal_time is strictly below time, newest
     * first. The time bound is passed as a decimal string argument.
     */
    public static List<Message> getMessage(String regi_id, long time, int limit) {
        SQLiteDatabase db = getTable().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTable().getName() + 
                " WHERE " + COLUMN_REGI_ID + "=? AND " + 
                COLUMN_ABNORMAL_TIME +" <? ORDER BY " + 
                COLUMN_ABNORMAL_TIME + " DESC", new String[]{ regi_id, String.valueOf(time) });
        List<Message> messages = new ArrayList<Message>();
        if (null != cursor && cursor.moveToFirst()) {
            Message message = new Message();
            readMessage(message, cursor);
            messages.add(message);
            // The first row is read before the loop, so at least one message comes back whenever
            // any row matches, even with a limit of 0. Trace with limit 3 and 5 matching rows:
            // rows 1, 2 and 3 are read and index reaches 3, then the check 3 < 3 stops the loop,
            // giving 3 messages.
            int index = 1;
            while (cursor.moveToNext() && index < limit) {
                message = new Message();
                readMessage(message, cursor);
                messages.add(message);
                index++;
            }
        } 
        cursor.close();
        return messages;
    }
    
    /**
     * Removes rows strictly older than time; a row whose abnormal_time equals time is kept.
     */
    public static void deleteBefore(long time) {
        SQLiteDatabase db = getTable().getDatabase();
        db.delete(getTable().getName(), COLUMN_ABNORMAL_TIME + "<?", new String[]{String.valueOf(time)});
    }
    
    /**
     * A null where clause makes delete remove every row of the table.
     */
    public static void clearTable() {
        SQLiteDatabase db = getTable().getDatabase();
        db.delete(getTable().getName(), null, null);
    }
    
    /**
     * Copies each stored column except _id into message, looking columns up by name, so the column
     * order of the SELECT * result does not matter. state is read with getString although its
     * column is declared integer, and the two coordinates are read as doubles.
     */
    private static void readMessage(Message message, Cursor cursor) {
        message.setAbnormalId(cursor.getString(cursor.getColumnIndex(COLUMN_ABNORMAL_ID)));
        message.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        message.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
        message.setAbnormalTime(cursor.getLong(cursor.getColumnIndex(COLUMN_ABNORMAL_TIME)));
        message.setAbnormalTimeStr(cursor.getString(cursor.getColumnIndex(COLUMN_ABNORMAL_TIME_STR)));
        message.setMessageWarning(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_WARNING)));
        message.setAppWarning(cursor.getString(cursor.getColumnIndex(COLUMN_APP_WARNING)));
        message.setWebWarning(cursor.getString(cursor.getColumnIndex(COLUMN_WEB_WARNING)));
        message.setLocId(cursor.getString(cursor.getColumnIndex(COLUMN_LOC_ID)));
        message.setPlateNo(cursor.getString(cursor.getColumnIndex(COLUMN_PLATE_NO)));
        message.setSequenceNo(cursor.getString(cursor.getColumnIndex(COLUMN_SEQUENCE_NO)));
        message.setCarColor(cursor.getString(cursor.getColumnIndex(COLUMN_CAR_COLOR)));
        message.setCarType(cursor.getString(cursor.getColumnIndex(COLUMN_CAR_TYPE)));
        message.setRegiId(cursor.getString(cursor.getColumnIndex(COLUMN_REGI_ID)));
        message.setOwnerId(cursor.getString(cursor.getColumnIndex(COLUMN_OWNER_ID)));
        message.setMainTag(cursor.getString(cursor.getColumnIndex(COLUMN_MAIN_TAG)));
        message.setTransactAgent(cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACT_AGENT)));
        message.setState(cursor.getString(cursor.getColumnIndex(COLUMN_STATE)));
        message.setAccount(cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT)));
        message.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        message.setIdCard(cursor.getString(cursor.getColumnIndex(COLUMN_ID_CARD)));
        message.setAreaCode(cursor.getString(cursor.getColumnIndex(COLUMN_AREA_CODE)));
        message.setMobile(cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE)));
        message.setThumbPath(cursor.getString(cursor.getColumnIndex(COLUMN_THUMB_PATH)));
        message.setLatitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)));
        message.setLongitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE)));
    }
}
