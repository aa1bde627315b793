/*
 * Stores Track objects in the SQLite table "track_trip" using static methods that share one lazily
 * created TrackTable from getTable(). Writes copy the track getters into ContentValues. Reads run
 * raw queries filtered by regi_id and sorted by begin_time, newest first, and rebuild each row
 * through readTrack. update matches rows on regi_id, begin_time, end_time and id, updatePosition
 * on the first three only, and delete on regi_id and id; both update methods insert the track when
 * no row matched.
 */
package com.elneto.caojil.citysafedefender.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.tools.database.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class TrackTable extends DatabaseTable {
    // property of track
    public static final String COLUMN_COLUMN_ID = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_BEGIN_LAT = "begin_lat";
    public static final String COLUMN_BEGIN_LNG = "begin_lng";
    public static final String COLUMN_BEGIN_TIME = "begin_time";
    public static final String COLUMN_BEGIN_POSITION = "begin_position";
    public static final String COLUMN_REGI_ID = "regi_id";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_IS_FINISH = "is_finish";
    public static final String COLUMN_END_LAT = "end_lat";
    public static final String COLUMN_END_LNG = "end_lng";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_END_POSITION = "end_position";
    
    /**
     * The shared instance from getTable, null until first use.
     */
    private static TrackTable instance = null;
    
    /**
     * Sets the table name and registers each column with its type. is_finish is declared as a
     * string column, and the coordinates as doubles.
     */
    public TrackTable() {
        name = "track_trip";

        columns.put(COLUMN_COLUMN_ID, DATA_TYPE_AUTOINCREMENT_INTEGER);

        columns.put(COLUMN_BEGIN_LAT, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_BEGIN_LNG, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_BEGIN_TIME, DATA_TYPE_LONG);
        columns.put(COLUMN_DISTANCE, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_REGI_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_END_LAT, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_END_LNG, DATA_TYPE_DOUBLE);
        columns.put(COLUMN_END_TIME, DATA_TYPE_LONG);
        columns.put(COLUMN_ID, DATA_TYPE_STRING);
        columns.put(COLUMN_IS_FINISH, DATA_TYPE_STRING);
        columns.put(COLUMN_BEGIN_POSITION, DATA_TYPE_STRING);
        columns.put(COLUMN_END_POSITION, DATA_TYPE_STRING);
    }
    
    /**
     * Creates the instance on the first call and keeps returning it after that.
     */
    public static TrackTable getTable() {
        if (null == instance) {
            instance = new TrackTable();
        }
        return instance;
    }
    
    /**
     * Inserts every column except _id and returns the new row id. It returns 0 for a null track, a
     * null database or a caught constraint exception.
     */
    public static long insert(Track track) {
        long ret = 0;
        if (null == track) {
            return ret;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_BEGIN_LAT, track.getBeginLat());
            values.put(COLUMN_BEGIN_LNG, track.getBeginLng());
            values.put(COLUMN_BEGIN_TIME, track.getBeginTime());
            values.put(COLUMN_BEGIN_POSITION, track.getBeginPosition());
            values.put(COLUMN_REGI_ID, track.getRegiId());
            values.put(COLUMN_END_LAT, track.getEndLat());
            values.put(COLUMN_END_LNG, track.getEndLng());
            values.put(COLUMN_END_TIME, track.getEndTime());
            values.put(COLUMN_END_POSITION, track.getEndPosition());
            values.put(COLUMN_DISTANCE, track.getDistance());
            values.put(COLUMN_ID, track.getId());
            values.put(COLUMN_IS_FINISH, track.getIsFinish());
            
            try {
                ret = db.insertOrThrow(getTable().getName(), null, values);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Inserts each track through insert(Track); a null or empty list is ignored.
     */
    public static void insert(List<Track> tracks) {
        if ((null == tracks) || (0 >= tracks.size())) {
            return;
        }
        for (Track track : tracks) {
            insert(track);
        }
    }
    
    /**
     * Acts as an upsert: it overwrites the coordinates, positions, distance and is_finish of rows
     * matching all four of regi_id, begin_time, end_time and id, and inserts the track when no row
     * matched. The four match columns are not in the values, so they stay unchanged.
     */
    public static void update(Track track) {
        if (null == track) {
            return;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BEGIN_LAT, track.getBeginLat());
            values.put(COLUMN_BEGIN_LNG, track.getBeginLng());
            values.put(COLUMN_BEGIN_POSITION, track.getBeginPosition());
            values.put(COLUMN_END_LAT, track.getEndLat());
            values.put(COLUMN_END_LNG, track.getEndLng());
            values.put(COLUMN_END_POSITION, track.getEndPosition());
            values.put(COLUMN_DISTANCE, track.getDistance());
            values.put(COLUMN_IS_FINISH, track.getIsFinish());
            
            try {
                // The times are bound as decimal strings. The argument order must follow the
                // placeholders: regi_id, begin_time, end_time, id.
                int ret = db.update(getTable().getName(), values, COLUMN_REGI_ID + "=? AND " +
                        COLUMN_BEGIN_TIME + "=? AND " + COLUMN_END_TIME + "=? AND " +
                        COLUMN_ID + "=?",
                        new String[]{track.getRegiId(), String.valueOf(track.getBeginTime()),
                        String.valueOf(track.getEndTime()), track.getId()});
                if (0 >= ret) {
                    insert(track);
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes only the position texts that are non-empty, so an empty begin or end position leaves
     * the stored one in place. Rows match on regi_id, begin_time and end_time without id, so every
     * track with the same times is changed. When no row matches, the full track is inserted.
     */
    public static void updatePosition(Track track) {
        if (null == track) {
            return;
        }
        SQLiteDatabase db = getTable().getDatabase();
        if (null != db) {
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(track.getBeginPosition())) {
                values.put(COLUMN_BEGIN_POSITION, track.getBeginPosition());
            }
            if (!TextUtils.isEmpty(track.getEndPosition())) {
                values.put(COLUMN_END_POSITION, track.getEndPosition());
            }
            
            try {
                int ret = db.update(getTable().getName(), values,
                        COLUMN_REGI_ID + "=? AND " +
                        COLUMN_BEGIN_TIME + "=? AND " + COLUMN_END_TIME + "=?",
                        new String[]{track.getRegiId(), String.valueOf(track.getBeginTime()),
                        String.valueOf(track.getEndTime())});
                if (0 >= ret) {
                    insert(track);
                }
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs update(Track) for each element; a null or empty list is a no-op.
     */
    public static void update(List<Track> tracks) {
        if ((null == tracks) || (0 >= tracks.size())) {
            return;
        }
        for (Track track : tracks) {
            update(track);
        }
    }
    
    /**
     * Deletes rows matching regi_id and id, whatever their times; the track must be non-null.
     */
    public static void delete(Track track) {
        SQLiteDatabase db = getTable().getDatabase();
        db.delete(getTable().getName(),
                COLUMN_REGI_ID + "=? AND " + COLUMN_ID + "=?",
                new String[] { track.getRegiId(), track.getId() });
    }
    
    /**
     * Deletes each track in turn; the list must be non-null.
     */
    public static void delete(List<Track> tracks) {
        for (Track track : tracks) {
            delete(track);
        }
    }
    
    /**
     * Returns the track of regi_id with the largest begin_time, or null when there is none; the
     * cursor is closed on both paths.
     */
    public static Track getLatest(String regi_id) {
        SQLiteDatabase db = getTable().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTable().getName() + 
                " WHERE " + COLUMN_REGI_ID + "=? ORDER BY " + 
                COLUMN_BEGIN_TIME + " DESC", new String[]{regi_id});
        Track track = null;
        if (null != cursor && cursor.moveToFirst()) {
            track = new Track();
            readTrack(track,cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return track;
    }
    
    /**
     * Returns up to limit tracks of regi_id whose begin_time lies strictly between minTime and
     * maxTime, newest first. Both ends are excluded, so with minTime 100 and maxTime 200, tracks
     * starting at 100 or at 200 are left out. The arguments go in placeholder order, with maxTime
     * before minTime.
     */
    public static List<Track> getTrack(String regi_id, long minTime, long maxTime, int limit) {
        SQLiteDatabase db = getTable().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTable().getName() + 
                " WHERE " + COLUMN_REGI_ID + "=? AND " + 
                COLUMN_BEGIN_TIME +" <? AND " +
                COLUMN_BEGIN_TIME + " >? ORDER BY " + 
                COLUMN_BEGIN_TIME + " DESC", new String[]{ regi_id, String.valueOf(maxTime), String.valueOf(minTime) });
        List<Track> tracks = new ArrayList<Track>();
        if (null != cursor && cursor.moveToFirst()) {
            Track track = new Track();
            readTrack(track,cursor);
            tracks.add(track);
            // The first row is taken before the loop, so any match yields at least one track even
            // when limit is 0 or less. With limit 2 the loop adds one more row and stops once
            // index reaches 2.
            int index = 1;
            while (cursor.moveToNext() && index < limit) {
                track = new Track();
                readTrack(track,cursor);
                tracks.add(track);
                index++;
            }
        } 
        cursor.close();
        return tracks;
    }
    
    /**
     * Uses 0 as the lower bound, so only tracks with a begin_time above 0 and below time are
     * returned.
     */
    public static List<Track> getTrack(String regi_id, long time, int limit) {
        return getTrack(regi_id, 0L, time, limit);
    }
    
    /**
     * A null where clause makes delete remove all rows.
     */
    public static void clearTable() {
        SQLiteDatabase db = getTable().getDatabase();
        db.delete(getTable().getName(), null, null);
    }
    
    /**
     * Copies each column except _id into track, looking columns up by name. The coordinates are
     * read with getString although declared double, and is_finish is read with getInt although
     * declared string.
     */
    private static void readTrack(Track track,Cursor cursor) {
        track.setBeginLat(cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN_LAT)));
        track.setBeginLng(cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN_LNG)));
        track.setBeginTime(cursor.getLong(cursor.getColumnIndex(COLUMN_BEGIN_TIME)));
        track.setBeginPosition(cursor.getString(cursor.getColumnIndex(COLUMN_BEGIN_POSITION)));
        track.setRegiId(cursor.getString(cursor.getColumnIndex(COLUMN_REGI_ID)));
        track.setDistance(cursor.getDouble(cursor.getColumnIndex(COLUMN_DISTANCE)));
        track.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        track.setIsFinish(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FINISH)));
        track.setEndLat(cursor.getString(cursor.getColumnIndex(COLUMN_END_LAT)));
        track.setEndLng(cursor.getString(cursor.getColumnIndex(COLUMN_END_LNG)));
        track.setEndTime(cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME)));
        track.setEndPosition(cursor.getString(cursor.getColumnIndex(COLUMN_END_POSITION)));
    }
}
