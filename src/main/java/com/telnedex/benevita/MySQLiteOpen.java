/*
 * Creates and opens benevita.db, whose only table, tbl_alarm, has an autoincrement _id key and six
 * alarm columns.
 */
package com.telnedex.benevita;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the alarms in tbl_alarm.
 */
public class MySQLiteOpen extends SQLiteOpenHelper {
	static final String DB_NAME = "benevita.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which here leaves
	 * the schema as it is.
	 */
	static final int DB_VERSION = 1;

	public MySQLiteOpen(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL("CREATE TABLE tbl_alarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, al_hh INTEGER, al_mm INTEGER, "
				+ "al_product TEXT, al_repeat TEXT, al_ampm TEXT, al_disp TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
