/*
 * Holds the chat store's schema: table names, create and drop statements, and the open helper that
 * runs them. DevOpenHelper opens the database. The SQLiteDatabase it yields goes into a DAOMaster,
 * whose newSession wraps it in the DAOSession used by the rest of the chat code. ALL_TABLES is the
 * single list that both dropAllTables and DAOSession.clearData walk.
 */
package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the chat store ("sdk-db") and hands out sessions on it. DevOpenHelper creates the six
 * tables and, on a schema change, drops and recreates them (development upgrade: data is lost).
 */
public class DAOMaster {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which here deletes every stored
     * chat row.
     */
    public static final int SCHEMA_VERSION = 1;

    public static final String TABLE_CHAT_MESSAGE = "DBMODEL_CHAT_MESSAGE";
    public static final String TABLE_CHAT_RECENT = "DBMODEL_CHAT_RECENT";
    public static final String TABLE_FRIEND = "DBMODEL_FRIEND";
    public static final String TABLE_GROUP_MEMBER = "DBMODEL_GROUP_MEMBER";
    public static final String TABLE_MOBO_ADMIN = "DBMODEL_MOBO_ADMIN";
    public static final String TABLE_MOBO_MESSAGE = "DBMODEL_MOBO_MESSAGE";

    /**
     * A new table must be added here too, or dropAllTables and clearData will skip it.
     */
    public static final String[] ALL_TABLES = {TABLE_CHAT_MESSAGE, TABLE_CHAT_RECENT, TABLE_FRIEND,
            TABLE_GROUP_MEMBER, TABLE_MOBO_ADMIN, TABLE_MOBO_MESSAGE};

    private final SQLiteDatabase db;

    public DAOMaster(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Every session wraps this same database object; no new connection is opened.
     */
    public DAOSession newSession() {
        return new DAOSession(db);
    }

    public static void createAllTables(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY is SQLite's row id, so inserting a NULL id gets the next free
        // id. The column names must match the strings DatabaseService uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_MESSAGE + " (_id INTEGER PRIMARY KEY, "
                + "MESSAGE TEXT, FROM_USER_ID TEXT, GROUP_ID TEXT, TIME_CHAT TEXT, DATE_CHAT TEXT, "
                + "IS_GROUP INTEGER NOT NULL, CID TEXT, TYPE INTEGER NOT NULL, STATUS INTEGER NOT NULL)");
        // Serves the history query, which filters on GROUP_ID and orders by _id. IF NOT EXISTS
        // keeps a repeated create harmless.
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_CHAT_MESSAGE_GROUP ON " + TABLE_CHAT_MESSAGE + " (GROUP_ID, _id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_RECENT + " (_id INTEGER PRIMARY KEY, "
                + "GROUP_ID TEXT, LAST_MESSAGE TEXT, LAST_MESSAGE_TIME TEXT, LAST_MESSAGE_DATE TEXT, "
                + "LAST_TIME INTEGER NOT NULL, AVATAR TEXT, IS_READ INTEGER NOT NULL, USER_ID TEXT, "
                + "IS_ADMIN INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FRIEND + " (_id INTEGER PRIMARY KEY, "
                + "FRIEND TEXT, SESSION_ID TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_MEMBER + " (_id INTEGER PRIMARY KEY, "
                + "GROUP_ID TEXT, NAME TEXT, AVATAR TEXT, MEMBERS TEXT, IS_GROUP INTEGER NOT NULL, "
                + "SESSION_ID TEXT, GROUP_TYPE INTEGER NOT NULL, IS_SUPPORT INTEGER NOT NULL)");
        // Admins are keyed by the text ADMIN_ID instead of _id, so replace-on-conflict acts once
        // per admin.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MOBO_ADMIN + " (ADMIN_ID TEXT PRIMARY KEY, "
                + "NAME TEXT, AVATAR TEXT, FLAG1 TEXT, FLAG2 TEXT, FLAG3 TEXT, IS_READ INTEGER NOT NULL, "
                + "IS_SHOWN INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MOBO_MESSAGE + " (_id INTEGER PRIMARY KEY, "
                + "USER_ID TEXT, FULLNAME TEXT, AVATAR TEXT, GROUP_ID TEXT, MESSAGE TEXT, TIME TEXT, "
                + "CID TEXT, ACTIVITY_TYPE TEXT, IS_LAST INTEGER NOT NULL)");
    }

    public static void dropAllTables(SQLiteDatabase db) {
        for (String table : ALL_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /** Creates the schema on first open; an upgrade drops all tables and creates them again. */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops first, then creates again. oldVersion is never looked at, so every upgrade
            // path ends with empty tables.
            dropAllTables(db);
            onCreate(db);
        }
    }
}
