/*
 * Wraps the shared SQLiteDatabase. The constructor is package-private, so sessions come only from
 * DAOMaster.newSession.
 */
package vn.lanbevan.mobo.sdk.chat.db.DAO;

import android.database.sqlite.SQLiteDatabase;

/**
 * The open chat store. DatabaseService reads and writes through it; clearData() empties every
 * table (used when another account signs in).
 */
public class DAOSession {

    private final SQLiteDatabase db;

    DAOSession(SQLiteDatabase db) {
        this.db = db;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void clearData() {
        // All tables are emptied in one transaction. If any delete throws, endTransaction runs
        // without success set and every table keeps its rows.
        db.beginTransaction();
        try {
            for (String table : DAOMaster.ALL_TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
