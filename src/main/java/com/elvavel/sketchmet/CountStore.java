/*
 * Keeps a counter in the my_count table through the given helper. Each method opens the database,
 * runs one query, update or insert, and closes it before returning.
 */
package com.elvavel.sketchmet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class CountStore {

        private DatabaseHelper helper;

        public CountStore(DatabaseHelper helper) {
            this.helper = helper;
        }

        public final int getCount() {
            // -1 is returned when the table has no rows, so callers can tell an unset counter from
            // zero.
            int count = -1;

            SQLiteDatabase database = this.helper.getReadableDatabase();

            // Sorting by count descending makes the first row the largest value when several rows
            // exist.
            Cursor cursor = database.query("my_count", null, null, null, null, null, "count desc");

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                count = cursor.getInt(cursor.getColumnIndex("count"));
            }

            if (cursor != null) cursor.close();

            database.close();

            return count;
        }

        public final void incrementCount(int oldCount) {
            SQLiteDatabase database = this.helper.getReadableDatabase();

            ContentValues values = new ContentValues();
            // The new value is the caller's oldCount plus one, not a fresh read of the stored
            // value.
            values.put("count", oldCount + 1);

            // A null where clause updates every row in the table.
            database.update("my_count", values, null, null);

            database.close();
        }

        public final void resetCount() {
            SQLiteDatabase database = this.helper.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("count", 0);

            // Adds a new row holding 0 and leaves existing rows in place, so getCount still
            // returns the largest stored value.
            database.insert("my_count", null, values);

            database.close();
        }
    }
