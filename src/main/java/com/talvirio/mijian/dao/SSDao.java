/*
 * Stores and reads a search history in the SOUSUO table through the sqlDataBase handle inherited
 * from IBasicDaoImpl. Names are saved with the current time, counted or deleted by exact name,
 * cleared all at once, and read back newest first. One shared instance is made on the first
 * getInstance call and reuses that first context. Errors are caught and printed, not rethrown, so
 * callers only see the default result.
 */
package com.talvirio.mijian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.talvirio.mijian.impl.IBasicDaoImpl;

import java.util.ArrayList;
import java.util.List;

public class SSDao extends IBasicDaoImpl {

    /**
     * Set on the first getInstance call and then reused; any context passed later is ignored.
     */
    public static SSDao instance = null;

    public SSDao(Context context) {
        super(context);

    }

    public static SSDao getInstance(Context context) {
        if (instance == null) {
            instance = new SSDao(context);
        }
        return instance;
    }


    public void saveSS(String sname) {
        try {
            String sql = "INSERT INTO SOUSUO(SSNAME,TIME)VALUES(?,?)";
            // TIME gets epoch milliseconds, which querySS sorts on; saving the same name twice
            // adds two rows.
            sqlDataBase.execSQL(sql, new Object[]{
                    sname, System.currentTimeMillis()
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void deleteAllSS() {
        try {
            // A null where clause deletes every row of SOUSUO.
            sqlDataBase.delete("SOUSUO", null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows whose name matches exactly; returns 0 when none match or the query throws, and 2
     * for a name saved twice.
     */
    public Integer countSS(String sname) {
        int size = 0;
        Cursor cursor = null;
        try {
            String sql = "select count(*) from SOUSUO where SSNAME=?";
            cursor = sqlDataBase.rawQuery(sql, new String[]{sname});
            if (cursor.moveToNext()) {
                size = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the cursor is handed back even when the query throws; cursor may
            // still be null here.
            closeCursor(cursor);
        }
        return size;
    }

    public void deleteSS(String sname) {
        try {
            String sql = "DELETE FROM SOUSUO WHERE SSNAME=?";
            // Removes every row with this name, so duplicates go together.
            sqlDataBase.execSQL(sql, new Object[]{sname});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<String> querySS() {
        List<String> list = new ArrayList<>();

        Cursor cursor = null;
        // The read runs inside a transaction that finally always ends.
        sqlDataBase.beginTransaction();
        try {
            // Newest first: rows saved at 2000 and 1000 ms come back in that order.
            String sql = "SELECT SSNAME FROM SOUSUO ORDER BY TIME DESC";
            cursor = sqlDataBase.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                String sname = cursor.getString(cursor.getColumnIndex("SSNAME"));
                list.add(sname);
            }
            sqlDataBase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqlDataBase.endTransaction();
            closeCursor(cursor);
        }
        return list;
    }

}
