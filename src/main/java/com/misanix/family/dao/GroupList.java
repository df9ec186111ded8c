/*
 * Reads and writes the t_group_list table, whose rows are keyed by authorId (select_ignore treats
 * that column as the group id), in a database file named after the "ChatUserId" preference. The
 * constructor must run before any other call, because it sets the static helper that every method
 * uses, including the static select and delete. Each method takes a handle from that helper, runs
 * one query or write, and closes the handle on both the normal path and the exception path.
 * Exceptions are caught and not rethrown: reads return whatever they collected, exists reports
 * false, and up_ignore logs the error.
 */
package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

/**
 * 群列表
 */

public class GroupList {
    /**
     * Handle shared by up_data and the insert branch of add; the other methods keep a local handle
     * instead.
     */
    private SQLiteDatabase db;
    /**
     * Static, so the most recently constructed instance decides which file every instance and both
     * static methods use; it is null until the first constructor call.
     */
    private static MySql sql = null;
    private static final String TAG = "GroupList";
    /**
     * Reused by both selects methods: each call clears and refills this one object and returns it,
     * so a list returned earlier changes on the next call.
     */
    private ArrayList<ChatLists> lists;
    private static Context contexts;

    public GroupList(Context context) {
        contexts = context;
        // The database name is the chat user id plus ".db"; an id of 1001 gives 1001.db, so each
        // user id gets its own file.
        String chatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");
        sql = SqlitUtils.getIntancet().create(contexts, chatUserId + ".db");
        lists = new ArrayList<ChatLists>();
    }

    /**
     * Returns every group row in no requested order, filling only locality, icon, id and nick;
     * StudentId, className and ignore are not read here.
     */
    public ArrayList<ChatLists> selects() {
        if (lists != null) {
            lists.clear();
        }
        SQLiteDatabase db = sql.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("t_group_list", null, null, null, null, null, null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    ChatLists data = new ChatLists();
                    data.setLocality(cursor.getString(cursor.getColumnIndex("locality")));
                    data.setAuthorIcon(cursor.getString(cursor.getColumnIndex("authorIcon")));
                    data.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
                    data.setAuthorNick(cursor.getString(cursor.getColumnIndex("authorNick")));
                    lists.add(data);
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lists;
    }

    public ArrayList<ChatLists> selects(String name) {
        if (lists != null) {
            lists.clear();
        }
        SQLiteDatabase db = sql.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Substring match on the nick, so "ab" matches "xaby". A % or _ inside name also acts
            // as a LIKE wildcard, SQLite's LIKE ignores case for ASCII letters, and a null name is
            // concatenated as the text null.
            cursor = db.rawQuery("select * from t_group_list where authorNick like ?", new String[]{"%" + name + "%"});
            if (cursor.getCount() != 0) {

                while (cursor.moveToNext()) {
                    ChatLists data = new ChatLists();
                    data.setLocality(cursor.getString(cursor.getColumnIndex("locality")));
                    data.setAuthorIcon(cursor.getString(cursor.getColumnIndex("authorIcon")));
                    data.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
                    data.setAuthorNick(cursor.getString(cursor.getColumnIndex("authorNick")));
                    lists.add(data);
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lists;
    }

    /**
     * Static, so it depends on sql being set by an earlier constructor call. Unlike selects, it
     * builds a new list on each call and reads all seven columns.
     */
    public static ArrayList<ShowData> select(String studentId) {
        ArrayList<ShowData> lists = new ArrayList<>();
        SQLiteDatabase db = sql.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null studentId makes the bind step throw, and the catch then returns the empty
            // list.
            cursor = db.rawQuery("select * from t_group_list where StudentId = ?", new String[]{studentId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    ShowData data = new ShowData();
                    data.setLocality(cursor.getString(cursor.getColumnIndex("locality")));
                    data.setAuthorIcon(cursor.getString(cursor.getColumnIndex("authorIcon")));
                    data.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
                    data.setAuthorNick(cursor.getString(cursor.getColumnIndex("authorNick")));
                    data.setStudentId(cursor.getString(cursor.getColumnIndex("StudentId")));
                    data.setClassName(cursor.getString(cursor.getColumnIndex("className")));
                    // ignore is a text column; getInt parses the stored text, so a stored "1"
                    // reads back as 1.
                    data.setIgnore(cursor.getInt(cursor.getColumnIndex("ignore")));
                    lists.add(data);
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lists;
    }

    public ArrayList<ShowData> select_ignore(String groupId) {
        ArrayList<ShowData> lists = new ArrayList<ShowData>();
        SQLiteDatabase db = sql.getWritableDatabase();
        Cursor cursor = null;
        try {
            // groupId is compared with authorId, the column that add, up_data and up_ignore all
            // use as the row key.
            cursor = db.rawQuery("select * from t_group_list where authorId = ?", new String[]{groupId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    ShowData data = new ShowData();
                    data.setLocality(cursor.getString(cursor.getColumnIndex("locality")));
                    data.setAuthorIcon(cursor.getString(cursor.getColumnIndex("authorIcon")));
                    data.setAuthorId(cursor.getString(cursor.getColumnIndex("authorId")));
                    data.setAuthorNick(cursor.getString(cursor.getColumnIndex("authorNick")));
                    data.setStudentId(cursor.getString(cursor.getColumnIndex("StudentId")));
                    data.setClassName(cursor.getString(cursor.getColumnIndex("className")));
                    data.setIgnore(cursor.getInt(cursor.getColumnIndex("ignore")));
                    lists.add(data);
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return lists;
    }

    //存在，更新
    public void up_data(ShowData data) {
        // Rewrites className, ignore, locality, icon and nick on rows with this authorId and
        // leaves StudentId and authorId alone. Null fields are written as NULL here, while add
        // leaves a null locality, icon or StudentId out. If no row matches, nothing changes and no
        // error is raised.
        try {
            db = sql.getWritableDatabase();
            String[] whereArgs = {data.getAuthorId()};
            String whereClause = "authorId=?";
            ContentValues values = new ContentValues();
            values.put("className", data.getClassName());
            values.put("ignore", data.getIgnore());
            values.put("locality", data.getLocality());
            values.put("authorIcon", data.getAuthorIcon());
            values.put("authorNick", data.getAuthorNick());
            db.update("t_group_list", values, whereClause, whereArgs);
            db.close();
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }
        }
    }

    //添加
    public void add(ShowData data) {
        // Upsert keyed on authorId. An existing row goes through up_data, so its StudentId keeps
        // its old value. Because exists returns false on any error, a failed check leads to an
        // insert.
        if (exists(data.getAuthorId())) {
            up_data(data);//存在
        } else {
            try {
                db = sql.getWritableDatabase();
                ContentValues values = new ContentValues();
                // A null locality, icon or StudentId is left out, so that column stays NULL; the
                // other four fields are put even when they are null.
                if (data.getLocality() != null)
                    values.put("locality", data.getLocality());
                if (data.getAuthorIcon() != null)
                    values.put("authorIcon", data.getAuthorIcon());
                if (data.getStudentId() != null)
                    values.put("StudentId", data.getStudentId());
                values.put("ignore", data.getIgnore());
                values.put("authorId", data.getAuthorId());
                values.put("authorNick", data.getAuthorNick());
                values.put("className", data.getClassName());
                // insert returns -1 on an SQL error instead of throwing, so such a failure never
                // reaches the catch. SQLite assigns the id.
                db.insert("t_group_list", null, values);
                db.close();
            } catch (Exception e) {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Changes only the ignore flag on rows with this authorId. A failure is logged under TAG
     * before the handle is closed.
     */
    public void up_ignore(String authorId, int ignore) {
        SQLiteDatabase db = null;
        try {
            db = sql.getWritableDatabase();
            String[] whereArgs = {authorId};
            String whereClause = "authorId=?";
            ContentValues values = new ContentValues();
            values.put("ignore", ignore);
            db.update("t_group_list", values, whereClause, whereArgs);
            db.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes every row but keeps the table. Because it is static, it needs an earlier constructor
     * call.
     */
    public static void delete() {
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            db.execSQL("delete from t_group_list");
            db.close();
        } catch (Exception e) {
            db.close();
        }
    }

    /**
     * True only when a row with this authorId exists. No row, a null authorId (the bind throws) or
     * any other error gives false.
     */
    public boolean exists(String authorId) {
        boolean is = true;
        SQLiteDatabase db = null;
        Cursor c = null;
        //根据authorId 查
        try {
            db = sql.getWritableDatabase();
            c = db.rawQuery("select * from t_group_list where authorId=?",
                    new String[]{authorId});
            if (c.getCount() != 0) {
                if (c.moveToNext()) {
                    db.close();
                } else {
                    is = false;
                    db.close();
                }
            } else {
                is = false;
                db.close();
            }
            c.close();
        } catch (Exception e) {
            is = false;
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return is;
    }
}
