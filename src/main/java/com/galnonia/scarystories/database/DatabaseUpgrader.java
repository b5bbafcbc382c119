/*
 * Hook taking a database with its old and new version numbers.
 */
package com.galnonia.scarystories.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseUpgrader {
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
