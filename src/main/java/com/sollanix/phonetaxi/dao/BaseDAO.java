/*
 * Gives each DAO instance one SQLite connection, opened on demand and dropped by closeDb; subclass
 * methods open it at their start and close it in a finally block.
 */
package com.sollanix.phonetaxi.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class BaseDAO extends DbAdapter{
	public static final String ID = "_id";
	protected final Context mCtx;
	private DbAdapter.DatabaseHelper mDbHelper;
    protected SQLiteDatabase mDb;
    
	public BaseDAO(Context ctx) {
        mCtx = ctx;
        mDbHelper = null;
        mDb = null;
    }
	
	public void openWritableDb() throws SQLException {
        // An existing helper means a connection is already open, so a second open call of either
        // mode keeps the first connection.
        if (mDbHelper == null) {
            // This DAO is itself a DbAdapter, so it serves as the enclosing instance the inner
            // DatabaseHelper needs, and the helper's constructor stores mCtx into the inherited
            // mContext.
            mDbHelper = new DbAdapter.DatabaseHelper(mCtx);
            mDb = mDbHelper.getWritableDatabase();
        }
    }
	
	public void openReadableDb() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DbAdapter.DatabaseHelper(mCtx);
            mDb = mDbHelper.getReadableDatabase();
        }
    }
	
	public void closeDb() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
    }
	
	/**
     * Close the given cursor if it is not null.
     */
    protected void close(Cursor cur) {
        if (cur != null) {
            cur.close();
        }
    }
}
