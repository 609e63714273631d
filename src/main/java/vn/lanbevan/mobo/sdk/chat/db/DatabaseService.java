/*
 * Static access layer over the chat tables. Every call fetches the database from MoboSDK's
 * singleton session, so MoboSDK must have opened the store before any method here runs. Writes
 * build ContentValues by column name and insert with replace. List writes wrap all their rows in
 * one transaction. Reads map cursor columns back into the DBModel classes through the str, integer
 * and longOrNull helpers. Deletes clear whole tables or the rows that match a cid or group id.
 */
package vn.lanbevan.mobo.sdk.chat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOMaster;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;

/**
 * Reads and writes the chat store through MoboSDK's DAOSession. Writes replace the row with the
 * same key (id, or admin id for admins); a null id gets a new row id. History is read in pages of
 * PAGE_SIZE counted back from the newest row.
 */
public class DatabaseService {

    /**
     * Rows per history page. Offsets given to getChatMessageByGroupId step by this value.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Looked up on every call rather than cached, so whatever session MoboSDK holds at that moment
     * is used.
     */
    private static SQLiteDatabase db() {
        return MoboSDK.getInstance().getDaoSession().getDatabase();
    }

    // ------------------------------- WRITE -------------------------

    public static void addOrUpdateChatMessage(DBModelChatMessage message) {
        // CONFLICT_REPLACE deletes the row with the same _id and inserts the new one, so every
        // column is overwritten, not merged. With no transaction, each call commits on its own.
        db().insertWithOnConflict(DAOMaster.TABLE_CHAT_MESSAGE, null, values(message), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void addOrUpdateListChatMessage(List<DBModelChatMessage> list) {
        SQLiteDatabase db = db();
        // One transaction for the whole list: a failure part way rolls back every row, and the
        // batch commits once instead of once per row. An empty list commits nothing.
        db.beginTransaction();
        try {
            for (DBModelChatMessage message : list) {
                db.insertWithOnConflict(DAOMaster.TABLE_CHAT_MESSAGE, null, values(message), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addOrUpdateListChatRecent(List<DBModelChatRecent> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DBModelChatRecent recent : list) {
                ContentValues v = new ContentValues();
                // Recent rows are matched on _id only, so two rows for the same group with
                // different ids both stay.
                v.put("_id", recent.getId());
                v.put("GROUP_ID", recent.getGroupId());
                v.put("LAST_MESSAGE", recent.getLastMessage());
                v.put("LAST_MESSAGE_TIME", recent.getLastMessageTime());
                v.put("LAST_MESSAGE_DATE", recent.getLastMessageDate());
                // This is the column getAllChatRecent sorts by, newest first.
                v.put("LAST_TIME", recent.getLastTime());
                v.put("AVATAR", recent.getAvatar());
                v.put("IS_READ", recent.getIsRead());
                v.put("USER_ID", recent.getUserId());
                v.put("IS_ADMIN", recent.getIsAdmin());
                db.insertWithOnConflict(DAOMaster.TABLE_CHAT_RECENT, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addOrUpdateListFriend(List<DBModelFriend> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DBModelFriend friend : list) {
                ContentValues v = new ContentValues();
                v.put("_id", friend.getId());
                v.put("FRIEND", friend.getFriend());
                v.put("SESSION_ID", friend.getSessionId());
                db.insertWithOnConflict(DAOMaster.TABLE_FRIEND, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addOrUpdateGroupMemberList(List<DBModelGroupMember> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DBModelGroupMember member : list) {
                ContentValues v = new ContentValues();
                v.put("_id", member.getId());
                v.put("GROUP_ID", member.getGroupId());
                v.put("NAME", member.getName());
                v.put("AVATAR", member.getAvatar());
                v.put("MEMBERS", member.getMembers());
                v.put("IS_GROUP", member.getIsGroup());
                v.put("SESSION_ID", member.getSessionId());
                v.put("GROUP_TYPE", member.getGroupType());
                v.put("IS_SUPPORT", member.getIsSupport());
                db.insertWithOnConflict(DAOMaster.TABLE_GROUP_MEMBER, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addOrUpdateListMoboAdmin(List<DBModelMoboAdmin> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DBModelMoboAdmin admin : list) {
                ContentValues v = new ContentValues();
                // There is no _id here. A second write with the same admin id replaces that
                // admin's row.
                v.put("ADMIN_ID", admin.getAdminId());
                v.put("NAME", admin.getName());
                v.put("AVATAR", admin.getAvatar());
                v.put("FLAG1", admin.getFlag1());
                v.put("FLAG2", admin.getFlag2());
                v.put("FLAG3", admin.getFlag3());
                v.put("IS_READ", admin.getIsRead());
                v.put("IS_SHOWN", admin.getIsShown());
                db.insertWithOnConflict(DAOMaster.TABLE_MOBO_ADMIN, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addOrUpdateListMoboMessage(List<DBModelMoboMessage> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DBModelMoboMessage message : list) {
                ContentValues v = new ContentValues();
                v.put("_id", message.getId());
                v.put("USER_ID", message.getUserId());
                v.put("FULLNAME", message.getFullname());
                v.put("AVATAR", message.getAvatar());
                v.put("GROUP_ID", message.getGroupId());
                v.put("MESSAGE", message.getMessage());
                v.put("TIME", message.getTime());
                v.put("CID", message.getCid());
                v.put("ACTIVITY_TYPE", message.getActivityType());
                v.put("IS_LAST", message.getIsLast());
                db.insertWithOnConflict(DAOMaster.TABLE_MOBO_MESSAGE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------- DELETE -------------------------

    public static void deleteAllChatRecent() {
        // Whole-table deletes run outside any transaction, so a refill that follows leaves a
        // moment when the table is empty.
        db().delete(DAOMaster.TABLE_CHAT_RECENT, null, null);
    }

    public static void deleteAllGroupMember() {
        db().delete(DAOMaster.TABLE_GROUP_MEMBER, null, null);
    }

    public static void deleteAllMoboMessage() {
        db().delete(DAOMaster.TABLE_MOBO_MESSAGE, null, null);
    }

    public static void deleteChatMessageByCid(String cid) {
        // Matches every row that shares the cid, not just one message.
        db().delete(DAOMaster.TABLE_CHAT_MESSAGE, "CID = ?", new String[]{cid});
    }

    public static void deleteChatMessageByGroupId(String groupId) {
        db().delete(DAOMaster.TABLE_CHAT_MESSAGE, "GROUP_ID = ?", new String[]{groupId});
    }

    // ------------------------------- READ -------------------------

    /**
     * One page of a room's history: the PAGE_SIZE rows before the newest `offset` rows, oldest
     * first. Offsets go "0", "20", "40", ...
     */
    public static List<DBModelChatMessage> getChatMessageByGroupId(String groupId, String offset) {
        List<DBModelChatMessage> list = new ArrayList<DBModelChatMessage>();
        // Newest first with LIMIT and OFFSET. Example with ids 1..45 and offset "20": the query
        // skips 45..26, returns 25 down to 6, and the reversal below gives 6..25. Offset "40"
        // yields only 5..1, and an offset past the end yields an empty list.
        Cursor c = db().rawQuery("SELECT * FROM " + DAOMaster.TABLE_CHAT_MESSAGE
                        + " WHERE GROUP_ID = ? ORDER BY _id DESC LIMIT ? OFFSET ?",
                new String[]{groupId, String.valueOf(PAGE_SIZE), offset});
        try {
            while (c.moveToNext()) {
                list.add(chatMessage(c));
            }
        } finally {
            c.close();
        }
        // Turns the newest-first page into oldest-to-newest order.
        Collections.reverse(list);
        return list;
    }

    public static DBModelChatMessage getLastChatMessage(String groupId) {
        Cursor c = db().rawQuery("SELECT * FROM " + DAOMaster.TABLE_CHAT_MESSAGE
                + " WHERE GROUP_ID = ? ORDER BY _id DESC LIMIT 1", new String[]{groupId});
        try {
            // Returns null when the group has no rows.
            return c.moveToFirst() ? chatMessage(c) : null;
        } finally {
            c.close();
        }
    }

    public static List<DBModelChatRecent> getAllChatRecent() {
        List<DBModelChatRecent> list = new ArrayList<DBModelChatRecent>();
        Cursor c = db().query(DAOMaster.TABLE_CHAT_RECENT, null, null, null, null, null, "LAST_TIME DESC");
        try {
            while (c.moveToNext()) {
                // LAST_TIME is read with getLong directly because the model holds a primitive
                // long, and the schema makes it NOT NULL.
                list.add(new DBModelChatRecent(longOrNull(c, "_id"), str(c, "GROUP_ID"), str(c, "LAST_MESSAGE"),
                        str(c, "LAST_MESSAGE_TIME"), str(c, "LAST_MESSAGE_DATE"), c.getLong(c.getColumnIndexOrThrow("LAST_TIME")),
                        str(c, "AVATAR"), integer(c, "IS_READ"), str(c, "USER_ID"), integer(c, "IS_ADMIN")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<DBModelFriend> getAllFriend() {
        List<DBModelFriend> list = new ArrayList<DBModelFriend>();
        // There is no ORDER BY, so friends, group members and admins come back in SQLite's own
        // order.
        Cursor c = db().query(DAOMaster.TABLE_FRIEND, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(new DBModelFriend(longOrNull(c, "_id"), str(c, "FRIEND"), str(c, "SESSION_ID")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<DBModelGroupMember> getAllGroupMember() {
        List<DBModelGroupMember> list = new ArrayList<DBModelGroupMember>();
        Cursor c = db().query(DAOMaster.TABLE_GROUP_MEMBER, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(new DBModelGroupMember(longOrNull(c, "_id"), str(c, "GROUP_ID"), str(c, "NAME"),
                        str(c, "AVATAR"), str(c, "MEMBERS"), integer(c, "IS_GROUP"), str(c, "SESSION_ID"),
                        integer(c, "GROUP_TYPE"), integer(c, "IS_SUPPORT")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<DBModelMoboAdmin> getAllMoboAdmin() {
        List<DBModelMoboAdmin> list = new ArrayList<DBModelMoboAdmin>();
        Cursor c = db().query(DAOMaster.TABLE_MOBO_ADMIN, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // The admin table has no _id column, so the admin id string is the only key read
                // back.
                list.add(new DBModelMoboAdmin(str(c, "ADMIN_ID"), str(c, "NAME"), str(c, "AVATAR"),
                        str(c, "FLAG1"), str(c, "FLAG2"), str(c, "FLAG3"), integer(c, "IS_READ"),
                        integer(c, "IS_SHOWN")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<DBModelMoboMessage> getAllMoboMessage() {
        List<DBModelMoboMessage> list = new ArrayList<DBModelMoboMessage>();
        // Ascending _id returns rows oldest id first, the opposite of the recent list's
        // newest-first order.
        Cursor c = db().query(DAOMaster.TABLE_MOBO_MESSAGE, null, null, null, null, null, "_id ASC");
        try {
            while (c.moveToNext()) {
                list.add(new DBModelMoboMessage(longOrNull(c, "_id"), str(c, "USER_ID"), str(c, "FULLNAME"),
                        str(c, "AVATAR"), str(c, "GROUP_ID"), str(c, "MESSAGE"), str(c, "TIME"), str(c, "CID"),
                        str(c, "ACTIVITY_TYPE"), integer(c, "IS_LAST")));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ------------------------------- ROWS -------------------------

    private static ContentValues values(DBModelChatMessage message) {
        ContentValues v = new ContentValues();
        // A null Long puts SQL NULL in _id, and SQLite then assigns a new row id instead of
        // replacing a row.
        v.put("_id", message.getId());
        v.put("MESSAGE", message.getMessage());
        v.put("FROM_USER_ID", message.getFromUserId());
        v.put("GROUP_ID", message.getGroupId());
        v.put("TIME_CHAT", message.getTimeChat());
        v.put("DATE_CHAT", message.getDateChat());
        v.put("IS_GROUP", message.getIsGroup());
        v.put("CID", message.getCid());
        v.put("TYPE", message.getType());
        v.put("STATUS", message.getStatus());
        return v;
    }

    private static DBModelChatMessage chatMessage(Cursor c) {
        return new DBModelChatMessage(longOrNull(c, "_id"), str(c, "MESSAGE"), str(c, "FROM_USER_ID"),
                str(c, "GROUP_ID"), str(c, "TIME_CHAT"), str(c, "DATE_CHAT"), integer(c, "IS_GROUP"),
                str(c, "CID"), integer(c, "TYPE"), integer(c, "STATUS"));
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
        // name mismatch with the schema fails loudly instead of reading the wrong column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static Long longOrNull(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // getLong returns a primitive, so without the isNull check a NULL id could never come back
        // as null.
        return c.isNull(index) ? null : c.getLong(index);
    }
}
