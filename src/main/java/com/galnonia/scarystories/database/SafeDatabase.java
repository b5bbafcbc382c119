/*
 * Wraps an SQLite helper so that opening, reads, writes and closing all go through DbThread's
 * single executor. build creates the wrapper at once and queues the helper's setup. The executor
 * runs tasks in order, so any read or write queued after build finds the helper already opened.
 * Each action gets the readable or writable database and runs on that thread, so results must be
 * passed on by the action itself.
 */
package com.galnonia.scarystories.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * A class that handle all the database operations inside a single thread.
 */

public class SafeDatabase {

    /**
     * Set in configure and read by every action, all on the DB thread, so no lock or volatile is
     * needed.
     */
    private SqliteHelper helper;

    private void runRead(DatabaseAction databaseAction) {
        databaseAction.run(helper.getReadableDatabase());
    }

    private void runWrite(DatabaseAction databaseAction) {
        databaseAction.run(helper.getWritableDatabase());
    }

    public void close() {
        DbThread.runOnDbThread(() -> helper.close());
    }

    public void read(DatabaseAction databaseAction) {
        DbThread.runOnDbThread(() -> runRead(databaseAction));
    }

    public void write(DatabaseAction databaseAction) {
        DbThread.runOnDbThread(() -> runWrite(databaseAction));
    }

    void setHelper(SqliteHelper helper) {
        this.helper = helper;
    }

    public static class Builder {

        private DatabaseUpgrader upgrader;
        private final Context context;
        private final String name;
        private SQLiteDatabase.CursorFactory factory;
        private int version = 1;
        private String directoryName = "databases";
        private Runnable openCallback;
        private DatabaseErrorHandler errorHandler;

        public Builder(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        private void configure(SafeDatabase db) {
            SqliteHelper helper = new SqliteHelper(context, name, version, factory, errorHandler);
            db.setHelper(helper);
            helper.setDirectoryName(directoryName);
            helper.setUpgrader(upgrader);
            helper.setOpenCallback(openCallback);
            helper.open();
        }

        public SafeDatabase build() {
            SafeDatabase db = new SafeDatabase();
            // From any other thread this returns before configure has run; callers depend on queue
            // order rather than waiting.
            DbThread.runOnDbThread(() -> configure(db));
            return db;
        }
    }
}
