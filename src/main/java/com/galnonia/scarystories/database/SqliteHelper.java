package com.galnonia.scarystories.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The open helper that SafeDatabase.Builder configures. On first creation it builds the database
 * from the SQL script shipped in the app's assets at "<directoryName>/<name>.sql". Upgrades are
 * handed on to the upgrader, and the open callback runs each time the database is opened.
 */

public class SqliteHelper extends SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private String directoryName = "databases";
    private DatabaseUpgrader upgrader;
    private Runnable openCallback;

    public SqliteHelper(Context context, String name, int version,
                        SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        this.context = context;
        this.name = name;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setUpgrader(DatabaseUpgrader upgrader) {
        this.upgrader = upgrader;
    }

    public void setOpenCallback(Runnable openCallback) {
        this.openCallback = openCallback;
    }

    /**
     * Opens the database, creating or upgrading it first when needed.
     */
    public void open() {
        getWritableDatabase();
    }

    /**
     * Runs the asset script one statement at a time. SQLiteOpenHelper calls this inside a
     * transaction, so a failing statement or an unreadable script leaves no half-built database,
     * and the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String path = directoryName + "/" + name + ".sql";
        List<String> statements;
        try {
            statements = readStatements(path);
        } catch (IOException e) {
            throw new SQLException("Cannot read the database script " + path, e);
        }
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }

    /**
     * Without an upgrader the stored tables are kept as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (upgrader != null) {
            upgrader.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (openCallback != null) {
            openCallback.run();
        }
    }

    /**
     * Splits the script into statements. A statement ends with a line whose last character is ';',
     * so a statement may span lines but no line inside one may end with ';'. Blank lines and lines
     * starting with "--" are skipped.
     */
    private List<String> readStatements(String path) throws IOException {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    statements.add(statement.toString());
                    statement.setLength(0);
                }
            }
        }
        // A last statement without its ';' is still run.
        if (statement.toString().trim().length() > 0) {
            statements.add(statement.toString());
        }
        return statements;
    }
}
