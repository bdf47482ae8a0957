/*
 * Holds one shared helper from DBOpenHelper.getInstance and a writable database opened in the
 * constructor, so subclasses can query through sqlDataBase and then release cursors and the
 * connection with the two close methods.
 */
package com.talvirio.mijian.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvirio.mijian.db.DBOpenHelper;

/**
 * Database Basic Definition
 *
 */
public class IBasicDaoImpl implements IBasicDao {

	public DBOpenHelper dbOpenHelper;
    public SQLiteDatabase sqlDataBase;
    
    public IBasicDaoImpl(Context context) {
    	dbOpenHelper = DBOpenHelper.getInstance(context);
    	sqlDataBase = dbOpenHelper.getWritableDatabase();
    }
    /**
     * 关闭Cursor
     */
    public void closeCursor(Cursor cursor) {
        // Null and already-closed cursors are skipped, so callers can pass whatever a query
        // returned without checking it first.
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    public void closeDB(){
    	sqlDataBase.close();
    }
}
