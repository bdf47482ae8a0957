/*
 * Opens the mijian.db SQLite file at schema version 1 and builds the SOUSUO search-history table
 * when the database is first created. One helper is shared through a synchronized, lazily filled
 * getInstance.
 */
package com.talvirio.mijian.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    public static String NAME = "mijian.db";
    public static int VERSION =1;
    private static DBOpenHelper instance=null;

    private static final String SSNAME = "SSNAME";
    private static final String TIME = "TIME";
    private static final String SOUSUO = "SOUSUO";

    /**
     * These add the column type plus a comma or the closing parenthesis, giving CREATE TABLE
     * SOUSUO(SSNAME varchar,TIME varchar).
     */
    private String FIELDTYPE=" varchar,";
    private String ENDFIELDTYPE=" varchar)";

    public DBOpenHelper(Context context) {
        super(context, NAME, null, VERSION);

    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        if(instance==null){
            instance=new DBOpenHelper(context);
        }
        return instance;
    }


    private void createSSTable(SQLiteDatabase db) {
        // Drops any existing table first, so running this discards stored history.
        db.execSQL("DROP TABLE IF EXISTS " + SOUSUO);
        String sql = "CREATE TABLE " + SOUSUO + "(" + SSNAME + FIELDTYPE +
                TIME + ENDFIELDTYPE;
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSSTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


}
