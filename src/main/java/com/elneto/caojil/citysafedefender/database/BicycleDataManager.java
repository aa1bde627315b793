/*
 * Keeps one process-wide SQLiteDatabase in the static db field. getDatabase opens it through
 * DataBaseHelper on first use, and release closes it. Both methods are synchronized on the class,
 * so an open and a close never interleave.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 统一管理本软件的数据库。
 *
 */
public class BicycleDataManager {

    public static SQLiteDatabase db = null;

    public static final String DataBaseName = "CitySafeDefender.db";
    public static final int DataBaseVersion = 1;

    /**
     * 获取数据库
     *
     * @param context 安卓上下文环境
     * @return 获取的Sqlite数据库
     */
    public synchronized static SQLiteDatabase getDatabase(Context context) {
        // Once open, the same handle is returned whatever context is passed; only the first
        // caller's context is used to open it.
        if (db != null) {
            return db;
        } else {
            DataBaseHelper helper = new DataBaseHelper(context, DataBaseName, null,
                    DataBaseVersion);
            db = helper.getWritableDatabase();
            return db;
        }

    }

    /**
     * 释放数据库资源
     *
     * @param c 安卓上下文环境
     */
    public synchronized static void release(Context c) {
        if (db != null) {
            // Clearing db after closing lets the next getDatabase call open a fresh handle instead
            // of returning a closed one.
            db.close();
            db = null;
        }
    }
}
