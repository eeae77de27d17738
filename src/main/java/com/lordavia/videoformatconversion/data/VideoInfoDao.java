/*
 * Reads and writes rows of the video_info SQLite table, mapping them to and from MovieRecord. Each
 * method asks the helper for a database on every call and stores it in a shared field, so the
 * methods need no setup and can be called in any order.
 */
package com.lordavia.videoformatconversion.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordavia.videoformatconversion.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoInfoDao {
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public VideoInfoDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public void insert(MovieRecord movieRecord) {
        database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // _id is left out, so its value comes from the table definition; queryAll sorts by it.
        values.put("loadurl", movieRecord.getLoadUrl());
        values.put("VideoDuration", movieRecord.getVideoDuration());
        values.put("formattime", movieRecord.getFormatTime());
        database.insert("video_info", null, values);
        Log.d("test", "插入了数据到sqlite");
    }

    public List<MovieRecord> queryAll() {
        List<MovieRecord> records = new ArrayList<MovieRecord>();
        database = helper.getReadableDatabase();
        Cursor cursor=null;
        try {
            // Highest _id first; a missing column makes getColumnIndex return -1, the read throws,
            // and the rows read so far are returned.
            cursor = database.rawQuery("Select * from video_info order by _id desc", null);
            while (cursor.moveToNext()) {
                records.add(new MovieRecord(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("loadurl")), cursor.getString(cursor.getColumnIndex("formattime")),
                        cursor.getString(cursor.getColumnIndex("VideoDuration"))));
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return records;
    }

    public void deleteById(int id) {
        database = helper.getWritableDatabase();
        database.delete("video_info", "_id=?", new String[]{id + ""});
    }

    public void deleteByUrl(String url) {
        database = helper.getWritableDatabase();
        // Matches loadurl exactly and removes every row with that path, not just one.
        database.delete("video_info", "loadurl=?", new String[]{url});

    }
}
