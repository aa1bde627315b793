/*
 * Caches bicycle records in a local table named bicycle through one lazily created BicycleTable,
 * whose constructor declares the table name and column types for the DatabaseTable base. Records
 * go in through insert, which copies each Bicycle getter into a ContentValues row. They come back
 * out through getBicycle, which reads every row with readFromCursor, and clearTable deletes all
 * rows. The state and lock columns are integers; lock holds a boolean written as 1 or 0 and read
 * back by comparing with 1.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.tools.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存自行车数据
 *
 */
public class BicycleTable extends DatabaseTable {
    /**
     * Column names shared by the constructor, insert and readFromCursor. insert never writes
     * COLUMN_ID, so the database assigns it, and readFromCursor never reads it back.
     */
    public static final String COLUMN_ID = "_id", COLUMN_AREA = "area", COLUMN_PLATENO = "plateNo",
            COLUMN_BIKE_TYPE = "bikeType", COLUMN_ADD_TIME = "addtime", COLUMN_REGI_ID = "regiId", COLUMN_OWNER_ID = "ownerId", COLUMN_MAIN_TAG = "mainTag",
            COLUMN_TRANSACTAGENT = "transactAgent", COLUMN_STATE = "state", COLUMN_GPRS_IMEI = "gprsImei",
            COLUMN_LOCK = "lock", COLUMN_TRANSACT_PERSION_NO = "transactPersonNo",
            COLUMN_TRANSACT_PERSON_NAME = "transactPersonName", COLUMN_IS_PROTECTED = "is_protected";
    /**
     * Single instance, created on the first getTable call and reused afterwards.
     */
    private static BicycleTable table;

    /**
     * Fills the inherited table name and column map. insert and readFromCursor address columns by
     * these same names, so a column added here must also be added to both of them.
     */
    public BicycleTable() {
        name = "bicycle";
        columns.put(COLUMN_ID, DATA_TYPE_AUTOINCREMENT_INTEGER);
        columns.put(COLUMN_AREA, DATA_TYPE_STRING);
        columns.put(COLUMN_PLATENO, DATA_TYPE_STRING);
        columns.put(COLUMN_BIKE_TYPE, DATA_TYPE_STRING);
        columns.put(COLUMN_ADD_TIME, DATA_TYPE_STRING);
        columns.put(COLUMN_REGI_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_OWNER_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_MAIN_TAG, DATA_TYPE_STRING);
        columns.put(COLUMN_TRANSACTAGENT, DATA_TYPE_STRING);
        columns.put(COLUMN_STATE, DATA_TYPE_INTEGER);
        columns.put(COLUMN_GPRS_IMEI, DATA_TYPE_STRING);
        columns.put(COLUMN_LOCK, DATA_TYPE_INTEGER);
        columns.put(COLUMN_TRANSACT_PERSION_NO, DATA_TYPE_STRING);
        columns.put(COLUMN_TRANSACT_PERSON_NAME, DATA_TYPE_STRING);
    }

    /**
     * The cursor must already sit on a row. Columns are looked up by name, so their order in the
     * table does not matter. COLUMN_BIKE_TYPE maps to carType on the Bicycle.
     */
    private static void readFromCursor(Bicycle bicycle, Cursor cu) {
        bicycle.setArea(cu.getString(cu.getColumnIndex(COLUMN_AREA)));
        bicycle.setPlateNo(cu.getString(cu.getColumnIndex(COLUMN_PLATENO)));
        bicycle.setCarType(cu.getString(cu.getColumnIndex(COLUMN_BIKE_TYPE)));

        bicycle.setAddtime(cu.getString(cu.getColumnIndex(COLUMN_ADD_TIME)));
        bicycle.setRegiId(cu.getString(cu.getColumnIndex(COLUMN_REGI_ID)));
        bicycle.setOwnerId(cu.getString(cu.getColumnIndex(COLUMN_OWNER_ID)));

        bicycle.setMainTag(cu.getString(cu.getColumnIndex(COLUMN_MAIN_TAG)));

        bicycle.setTransactAgent(cu.getString(cu.getColumnIndex(COLUMN_TRANSACTAGENT)));
        bicycle.setState(cu.getInt(cu.getColumnIndex(COLUMN_STATE)));
        bicycle.setGprsImei(cu.getString(cu.getColumnIndex(COLUMN_GPRS_IMEI)));
        // insert stores true as 1, so only 1 reads back as locked and any other value reads as
        // false.
        bicycle.setLock(cu.getInt(cu.getColumnIndex(COLUMN_LOCK)) == 1);
        bicycle.setTransactPersonNo(cu.getString(cu.getColumnIndex(COLUMN_TRANSACT_PERSION_NO)));
        bicycle.setTransactPersonName(cu.getString(cu.getColumnIndex(COLUMN_TRANSACT_PERSON_NAME)));
    }


    public static void clearTable() {
        // A null where clause deletes every row; the returned row count is discarded.
        getTable().getDatabase().delete(getTable().getName(), null, null);
    }

    /**
     * 获取自行车数据集合
     *
     * @param plate_no 未使用，总是返回表中全部数据
     * @return 返回一个自行车数据列表
     */
    public static List<Bicycle> getBicycle(String plate_no) {
        // Reads the whole table with no filter or ORDER BY, so rows arrive in whatever order the
        // database returns them.
        Cursor cu = getTable().getDatabase().rawQuery("SELECT * FROM " + getTable().getName(), null);
        List<Bicycle> list = new ArrayList<Bicycle>();
        if (cu != null) {
            // moveToFirst is false on an empty table, which leaves the list empty. With 3 rows,
            // the first is read before the loop and the other two by moveToNext, which stops at
            // false.
            if (cu.moveToFirst()) {
                Bicycle model = new Bicycle();
                readFromCursor(model, cu);
                list.add(model);
                while (cu.moveToNext()) {
                    Bicycle model2 = new Bicycle();
                    readFromCursor(model2, cu);
                    list.add(model2);
                }
            }
        }
        cu.close();
        return list;
    }

    /**
     * Builds the instance only when table is still null; every later call returns the same object.
     */
    public static BicycleTable getTable() {
        if (table == null) {
            table = new BicycleTable();
        }
        return table;
    }

    /**
     * Returns the new row id, or 0 when bicycle is null, the database is null, or a constraint
     * rejects the row.
     */
    public static long insert(Bicycle bicycle) {
        long row = 0;
        if (bicycle != null) {
            SQLiteDatabase db = getTable().getDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_AREA, bicycle.getArea());
                values.put(COLUMN_PLATENO, bicycle.getPlateNo());
                values.put(COLUMN_BIKE_TYPE, bicycle.getCarType());
                values.put(COLUMN_ADD_TIME, bicycle.getAddtime());
                values.put(COLUMN_REGI_ID, bicycle.getRegiId());
                values.put(COLUMN_OWNER_ID, bicycle.getOwnerId());
                values.put(COLUMN_MAIN_TAG, bicycle.getMainTag());
                values.put(COLUMN_TRANSACTAGENT, bicycle.getTransactAgent());
                values.put(COLUMN_STATE, bicycle.getState());
                values.put(COLUMN_GPRS_IMEI, bicycle.getGprsImei());
                // The boolean is stored as 1 or 0, matching the == 1 check in readFromCursor.
                values.put(COLUMN_LOCK, bicycle.isLock());
                values.put(COLUMN_TRANSACT_PERSION_NO, bicycle.getTransactPersonNo());
                values.put(COLUMN_TRANSACT_PERSON_NAME, bicycle.getTransactPersonName());
                // insertOrThrow throws instead of returning -1. Only SQLiteConstraintException is
                // caught here, so any other SQL error reaches the caller.
                try {
                    row = db
                            .insertOrThrow(getTable().getName(), null, values);
                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return row;
    }

    /**
     * Inserts the items one by one without a transaction, so a failure partway leaves the earlier
     * rows stored. The row ids are discarded, and a null or empty list does nothing.
     */
    public static void insert(List<Bicycle> list) {
        if (list != null && list.size() > 0) {
            for (Bicycle task : list) {
                insert(task);
            }
        }
    }

}
