/*
 * Stores saved parcels in one SQLite table keyed by map code, with a name column beside it. Each
 * data method opens the database through SQLiteOpenHelper and closes the helper in a finally
 * block, so an instance holds no open connection between calls and the next call simply reopens
 * it. Renames and deletes find the row by map code alone, and getAllFeatures returns rows in
 * insertion order by rowid.
 */
package com.garmeria.Criterion.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmeria.Criterion.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved parcels (FeaturesFragment's list), one row per map code. Its callers make a new helper for each call,
 * so each call closes the database when done.
 */
public class CitizenshipDbHelper extends SQLiteOpenHelper {
    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade instead of onCreate on
     * devices that already have the file.
     */
    private static final String DATABASE_NAME = "citizenship.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FEATURES = "features";
    private static final String COLUMN_MAPCODE = "mapcode";
    private static final String COLUMN_NAME = "name";

    /**
     * Nothing is opened here; the file is created or opened on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public CitizenshipDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The map code is the primary key, so a second row with the same code is refused, and
        // insertFeature depends on that to skip duplicates.
        db.execSQL("CREATE TABLE " + TABLE_FEATURES + " (" + COLUMN_MAPCODE + " TEXT PRIMARY KEY, " + COLUMN_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps the parcel unless its map code is saved already (its name then stays); returns the row id, or -1.
     */
    public long insertFeature(Feature feature) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAPCODE, feature.getMapCode());
        values.put(COLUMN_NAME, feature.getName());
        try {
            // With CONFLICT_IGNORE a key clash throws nothing; the close in finally runs after the
            // return value has been computed.
            return getWritableDatabase().insertWithOnConflict(TABLE_FEATURES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            close();
        }
    }

    /**
     * Only the name column is written, so the map code never changes here; the count returned is 0
     * when the code is not saved and at most 1 because the code is the key.
     */
    public int updateFeature(Feature feature) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, feature.getName());
        try {
            return getWritableDatabase().update(TABLE_FEATURES, values, COLUMN_MAPCODE + " = ?", new String[]{feature.getMapCode()});
        } finally {
            close();
        }
    }

    /**
     * Matches on map code only, so the Feature's name plays no part; returns 1 when a row was
     * removed, else 0.
     */
    public int deleteFeature(Feature feature) {
        try {
            return getWritableDatabase().delete(TABLE_FEATURES, COLUMN_MAPCODE + " = ?", new String[]{feature.getMapCode()});
        } finally {
            close();
        }
    }

    /**
     * In the order they were saved.
     */
    public List<Feature> getAllFeatures() {
        List<Feature> features = new ArrayList<>();
        // Name is column 0 and map code column 1, the same order as Feature's constructor (name,
        // mapCode); swapping the projection would swap the two fields.
        Cursor cursor = getReadableDatabase().query(TABLE_FEATURES, new String[]{COLUMN_NAME, COLUMN_MAPCODE},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                features.add(new Feature(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            // The cursor is closed before the helper so the database is not shut under an open
            // cursor; both run even if reading throws.
            cursor.close();
            close();
        }
        return features;
    }
}
