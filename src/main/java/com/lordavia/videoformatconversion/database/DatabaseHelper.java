package com.lordavia.videoformatconversion.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper for the app's database, holding the video_info table of saved works.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "video_info.db";
    private static final int DB_VERSION = 1;
    private static DatabaseHelper instance;
    private final Context appContext;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    /**
     * One helper per application (a test host makes a new application for each test).
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table video_info (_id integer primary key autoincrement, "
                + "loadurl text, VideoDuration text, formattime text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
