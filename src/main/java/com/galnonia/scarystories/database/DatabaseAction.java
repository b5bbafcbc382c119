package com.galnonia.scarystories.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * An action that is run on a database.
 */

public interface DatabaseAction {

    /**
     * Runs on the database thread. The database passed in is the readable one when queued by
     * read() and the writable one when queued by write().
     */
    void run(final SQLiteDatabase db);
}
