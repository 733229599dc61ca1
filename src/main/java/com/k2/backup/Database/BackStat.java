/*
 * Keeps a one-table SQLite database of text entries, and each row gets an auto-incremented index.
 * addStat appends a string and getAllStats returns every stored string.
 */
package com.k2.backup.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BackStat extends SQLiteOpenHelper {

	private static final String LOG = BackStat.class.getName();

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "BackupState";

	// Table Names
	private static final String TABLE_STAT = "BackupStateData";

	// Common column names
	private final String KEY_INDEX = "stat_index";

	// Table And Column Names
	private final String KEY_STAT = "stat";

	// Table CREATE Statements
	private final String CREATE_TABLE_STAT = "CREATE TABLE "
			+ TABLE_STAT + "("
			+ KEY_INDEX	+ " INTEGER PRIMARY KEY autoincrement"+ "," + KEY_STAT + " TEXT)";

	public BackStat(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_STAT);
	}

	/**
	 * Empty, so raising DATABASE_VERSION keeps the existing table and its rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails; the same text
	 * can be stored many times because only the index is unique.
	 */
	public long addStat(String stat) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_STAT, stat);
		
		return db.insert(TABLE_STAT, null, values);
	}
	
	/**
	 * An empty table gives an empty list; the order is whatever the SELECT returns, since there is
	 * no ORDER BY.
	 */
	public ArrayList<String> getAllStats(){
		ArrayList<String> statsList = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_STAT;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				String s = c.getString(c.getColumnIndex(KEY_STAT));
				statsList.add(s);
				
			} while (c.moveToNext());
		}
		c.close();
		return statsList;
	}
}
