/*
 * Stores group membership in t_group_member_list, one row per pair of member authorId and groupId,
 * in a database file named from the "ChatUserId" preference, as GroupList does. Add writes a
 * member only when exists finds no row for that pair, so the first data stored for a pair is kept
 * and later data for it is dropped. The three read methods look members up by group, by member id
 * or by nick substring, and all three refill and return one shared list. The constructor must run
 * first because it sets the static helper that every method uses, including the static delete.
 */
package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.misanix.family.bean.ChatLists;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

/**
 * 群成员列表
 */

public class GroupMemberList {
    /**
     * Separate from GroupList's helper. Each constructor call replaces it for all instances, and
     * it is null until the first one.
     */
    private static MySql sql = null;
    /**
     * Shared by selects, sing_select and select: each call clears this same object, so a list
     * returned by one of them is emptied and refilled by the next.
     */
    private ArrayList<ChatLists> lists;

    private static Context contexts;

    public GroupMemberList(Context context) {
        contexts = context;
        String chatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");
        sql = SqlitUtils.getIntancet().create(contexts, chatUserId + ".db");
        lists = new ArrayList<ChatLists>();
    }

    /**
     * True when at least one row matches both ids. A null argument makes the bind throw, which
     * gives false, and so does any other error.
     */
    public boolean exists(String authorId, String groupId) {
        boolean is = true;
        //根据groupId和authorId 查
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            Cursor c = db.rawQuery("select * from t_group_member_list where groupId=? and authorId=?", new String[]{groupId, authorId});
            if (c.getCount() != 0) {
                if (c.moveToNext()) {
                    db.close();
                } else {
                    is = false;
                    db.close();
                }
            } else {
                is = false;
            }
        } catch (Exception e) {
            db.close();
            is = false;
        }
        return is;
    }

    /**
     * Insert only: a pair that already exists keeps its stored nick, icon and other fields,
     * because nothing is updated. A null icon or locality is left out and stays NULL.
     */
    public void Add(ChatLists data) {
        if (!exists(data.getAuthorId(), data.getGroupId())) {
            SQLiteDatabase db = sql.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                if (data.getAuthorIcon() != null)
                    values.put("authorIcon", data.getAuthorIcon());
                if (data.getLocality() != null)
                    values.put("locality", data.getLocality());
                values.put("authorId", data.getAuthorId());
                values.put("authorNick", data.getAuthorNick());
                values.put("mobile", data.getMobile());
                values.put("sign", data.getSign());
                // type is a text column, so a number put here is stored as text, and the read
                // methods parse it back with getInt.
                values.put("type", data.getType());
                values.put("groupId", data.getGroupId());
                // insert returns -1 on an SQL error instead of throwing, so such a failure never
                // reaches the catch.
                db.insert("t_group_member_list", null, values);
                db.close();
            } catch (Exception e) {
                db.close();
            }

        }
    }

    /**
     * Returns all members of one group, one entry per row.
     */
    public ArrayList<ChatLists> selects(String groupId) {
        if (lists != null) {
            lists.clear();
        }
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from t_group_member_list where groupId=?", new String[]{groupId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String authorId = cursor.getString(cursor.getColumnIndex("authorId"));
                    String authorNick = cursor.getString(cursor.getColumnIndex("authorNick"));
                    String authorIcon = cursor.getString(cursor.getColumnIndex("authorIcon"));
                    String locality = cursor.getString(cursor.getColumnIndex("locality"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String sign = cursor.getString(cursor.getColumnIndex("sign"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String rowGroupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    // The constructor takes sign, group id, type, locality, member id, nick, icon
                    // and mobile in that order, which differs from the table's column order; a
                    // change here must be copied to all three read methods.
                    ChatLists data = new ChatLists(sign, rowGroupId, type, locality,  authorId, authorNick, authorIcon, mobile);
                    lists.add(data);
                }
            }
            db.close();
        } catch (Exception e) {
            db.close();
        }
        return lists;
    }

    /**
     * Returns every membership of one member: someone in three groups yields three entries, each
     * with its own groupId.
     */
    public ArrayList<ChatLists> sing_select(String authorId) {
        if (lists != null) {
            lists.clear();
        }
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from t_group_member_list where authorId=?", new String[]{authorId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String rowAuthorId = cursor.getString(cursor.getColumnIndex("authorId"));
                    String authorNick = cursor.getString(cursor.getColumnIndex("authorNick"));
                    String authorIcon = cursor.getString(cursor.getColumnIndex("authorIcon"));
                    String locality = cursor.getString(cursor.getColumnIndex("locality"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String sign = cursor.getString(cursor.getColumnIndex("sign"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    ChatLists data = new ChatLists(sign,groupId,type,locality,rowAuthorId, authorNick, authorIcon, mobile);
                    lists.add(data);
                }
            }
            db.close();
        } catch (Exception e) {
            db.close();
        }
        return lists;
    }

    public ArrayList<ChatLists> select(String name) {
        if (lists != null) {
            lists.clear();
        }
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            // Searches nick substrings across every group, so a member in two groups whose nick
            // matches appears twice. A % or _ in name acts as a wildcard, and a null name becomes
            // the text null.
            Cursor cursor = db.rawQuery("select * from t_group_member_list where authorNick like ?", new String[]{"%" + name + "%"});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String authorId = cursor.getString(cursor.getColumnIndex("authorId"));
                    String authorNick = cursor.getString(cursor.getColumnIndex("authorNick"));
                    String authorIcon = cursor.getString(cursor.getColumnIndex("authorIcon"));
                    String locality = cursor.getString(cursor.getColumnIndex("locality"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String sign = cursor.getString(cursor.getColumnIndex("sign"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    ChatLists data = new ChatLists(sign,groupId,type,locality,authorId, authorNick, authorIcon, mobile);
                    lists.add(data);
                }
            }
            db.close();
        } catch (Exception e) {
            db.close();
        }
        return lists;
    }

    /**
     * Removes the members of every group, not just one. Returns false only when execSQL throws.
     */
    public static boolean delete() {
        boolean is = true;
        SQLiteDatabase db = sql.getWritableDatabase();
        try {
            db.execSQL("delete from t_group_member_list");
            db.close();
        } catch (Exception e) {
            is = false;
            db.close();
        }
        return is;
    }

}
