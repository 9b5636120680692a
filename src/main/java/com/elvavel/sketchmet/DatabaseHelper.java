/*
 * Opens the SQLite database sketch_collections at schema version 1 and creates one table,
 * my_count, whose count column must be unique and non-null.
 */
package com.elvavel.sketchmet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		super(context, "sketch_collections", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		 String    SQLSentence="create table my_count (_id integer primary key autoincrement,count integer unique not null);";
		 db.execSQL(SQLSentence);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Any version change drops the table and recreates it, so existing rows are lost on
		// upgrade.
		db.execSQL("drop table if exists my_count");
		onCreate(db);
	}

}
