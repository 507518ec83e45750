/*
 * Persists StepLog rows in one SQLite table keyed by a text primary key. getSteplogByDate reads a
 * row's two counts back into a StepLog, and addSteplog and updateSteplog write them through
 * countsOf. Callers must use add for a new key and update for an existing one, because neither
 * method checks which case applies.
 */
package com.lorvimex.androidsensor.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the step logs in one SQLite table, a row a key.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which is empty, so an existing table keeps its old columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "aup_pedometer.db";
    private static final String TABLE_STEPLOG = "steplog";
    private static final String KEY_DATE = "date";
    private static final String KEY_STEP_COUNT = "step_count";
    private static final String KEY_STEP_COUNT_TODAY = "step_count_today";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_STEPLOG + " (" + KEY_DATE + " TEXT PRIMARY KEY, "
                + KEY_STEP_COUNT + " INTEGER, " + KEY_STEP_COUNT_TODAY + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* @return the log stored under that key, or null when there is none */
    public StepLog getSteplogByDate(String date) {
        Cursor cursor = getReadableDatabase().query(TABLE_STEPLOG,
                new String[]{KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY}, KEY_DATE + " = ?",
                new String[]{date}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Columns 0 and 1 follow the projection order, step_count then step_count_today; the
            // finally block closes the cursor on both returns.
            return new StepLog(date, cursor.getInt(0), cursor.getInt(1));
        } finally {
            cursor.close();
        }
    }

    public void addSteplog(StepLog stepLog) {
        ContentValues values = countsOf(stepLog);
        values.put(KEY_DATE, stepLog.getDate());
        // insert reports a duplicate key through its return value instead of throwing, so adding
        // an existing key leaves the stored row as it was.
        getWritableDatabase().insert(TABLE_STEPLOG, null, values);
    }

    public void updateSteplog(StepLog stepLog) {
        // A key with no row matches nothing, so nothing is stored; the row must first exist
        // through addSteplog.
        getWritableDatabase().update(TABLE_STEPLOG, countsOf(stepLog), KEY_DATE + " = ?",
                new String[]{stepLog.getDate()});
    }

    /**
     * Leaves out the key so updateSteplog never rewrites the primary key it matches on.
     */
    private ContentValues countsOf(StepLog stepLog) {
        ContentValues values = new ContentValues();
        values.put(KEY_STEP_COUNT, stepLog.getStepCount());
        values.put(KEY_STEP_COUNT_TODAY, stepLog.getStepCountToday());
        return values;
    }
}
