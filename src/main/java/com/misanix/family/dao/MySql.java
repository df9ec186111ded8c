/*
 * Defines the schema of a chat database file. onCreate builds six tables at version 4, and
 * onUpgrade brings a file at version 1, 2 or 3 up to 4 by adding columns. GroupList and
 * GroupMemberList reach the file only through getWritableDatabase.
 */
package com.misanix.family.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理
 */

public class MySql extends SQLiteOpenHelper {

    public MySql(Context context, String name) {
        // Version 4, with no cursor factory. Raising this number makes onUpgrade run for existing
        // files, and every case there would then need the new changes too.
        super(context, name, null, 4);
    }

    /**
     * Runs only when the file does not exist yet; it builds the version-4 schema directly, and
     * onUpgrade is skipped. Every column apart from the ids is declared text, so numbers written
     * into ignore or type are stored as text.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //单聊信息
        String sql_t_single_chat = "create table t_single_chat" +
                "(id integer primary key autoincrement,Uid text,Send text,msgId text," +
                "authorId text,authorNick text,authorIcon text,word text,emotion text," +
                "picture text,voice text,voiceDurationn text,video text," +
                "VideoUrl text,time text,wPicture text,locality text, Success text," +
                "V_IsRead text)";
        //群聊信息
        String sql_t_group_chat = "create table t_group_chat" +
                "(id integer primary key autoincrement,Uid text,thirdId text,thirdNick text " +
                ",thirdIcon text,AmsgId text,authorId text,authorNick text,authorIcon text," +
                "word text,picture text,voice text,voiceDurationn text,video text," +
                "VideoUrl text,Send text,A_locality text,emotion text,locality text," +
                "time text,wPicture text,Success text,V_IsRead text)";
        //系统通知
        String sql_notice = "create table t_notice(id integer primary key autoincrement," +
                "AmsgId text,authorId text," +
                "authorNick text,authorIcon text,redirect text,cover text," +
                "desc text,title text)";
        //个人、群最近消息
        String sql_recently_msg = "create table t_recently_msg(id integer primary key autoincrement," +
                "AmsgId text,authorId text,authorNick text,authorIcon text," +
                "content text,authorType text,locality text,number text," +
                "time text,className text,ignore text)";
        //群成员
        String sql_t_group_member_list = "create table t_group_member_list" +
                "(id integer primary key autoincrement,authorId text,authorNick text," +
                "authorIcon text,mobile text,locality text,sign text,type text,groupId text)";
        //群列表 ，群位置列表
        String sql_t_group_list = "create table t_group_list" +
                "(id integer primary key ,authorId text,authorNick text," +
                "authorIcon text,locality text,StudentId text,className text,ignore text)";
        // The helper runs this method inside a transaction, so if any statement throws, none of
        // the tables are kept and the version is not recorded.
        db.execSQL(sql_t_single_chat);
        db.execSQL(sql_t_group_chat);
        db.execSQL(sql_notice);
        db.execSQL(sql_recently_msg);
        db.execSQL(sql_t_group_member_list);
        // t_group_list's id is integer primary key without autoincrement, so SQLite picks the next
        // rowid and may reuse ids freed by deletes.
        db.execSQL(sql_t_group_list);
    }

    /**
     * Every table class closes the database after each call, from the socket's worker threads and
     * the screens at once. Each caller holds its own reference, which its close() gives back, so
     * one caller's close never closes the database under another.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // super returns the single database object this helper caches, opening it and running
        // onCreate or onUpgrade on first use; synchronized keeps that open and the extra acquire
        // together.
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Each case goes straight from its version to 4 and ends with break, so a case must list every
     * column added after that version. A version-2 file runs only case 2 and gains five columns.
     * newVersion is not read, and an oldVersion with no case changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /***** 数据库升级 *****/
        switch (oldVersion) {
            // Adds V_IsRead to both chat tables, plus the five columns that case 2 adds.
            case 1:
                String group_chat = "ALTER TABLE t_group_chat ADD V_IsRead text";
                String single_chat = "ALTER TABLE t_single_chat ADD V_IsRead text";
                String groupStudentId = "ALTER TABLE t_group_list ADD StudentId text";
                String groupClassName = "ALTER TABLE t_group_list ADD className text";
                String recentlyClassName = "ALTER TABLE t_recently_msg ADD className text";
                String groupIgnore = "ALTER TABLE t_group_list ADD ignore text";
                String messageIgnore = "ALTER TABLE t_recently_msg ADD ignore text";
                db.execSQL(group_chat);
                db.execSQL(single_chat);
                db.execSQL(groupStudentId);
                db.execSQL(groupClassName);
                db.execSQL(recentlyClassName);
                db.execSQL(groupIgnore);
                db.execSQL(messageIgnore);
                break;
            // StudentId is added here and in case 1 but not in case 3, so case 3 treats StudentId
            // as already present.
            case 2:
                groupStudentId = "ALTER TABLE t_group_list ADD StudentId text";
                groupClassName = "ALTER TABLE t_group_list ADD className text";
                recentlyClassName = "ALTER TABLE t_recently_msg ADD className text";
                groupIgnore = "ALTER TABLE t_group_list ADD ignore text";
                messageIgnore = "ALTER TABLE t_recently_msg ADD ignore text";
                db.execSQL(groupStudentId);
                db.execSQL(groupClassName);
                db.execSQL(recentlyClassName);
                db.execSQL(groupIgnore);
                db.execSQL(messageIgnore);
                break;
            // Every column added in these cases also appears in onCreate's statements, so upgraded
            // and new files end up with the same column names.
            case 3:
                groupClassName = "ALTER TABLE t_group_list ADD className text";
                recentlyClassName = "ALTER TABLE t_recently_msg ADD className text";
                groupIgnore = "ALTER TABLE t_group_list ADD ignore text";
                messageIgnore = "ALTER TABLE t_recently_msg ADD ignore text";
                db.execSQL(groupClassName);
                db.execSQL(recentlyClassName);
                db.execSQL(groupIgnore);
                db.execSQL(messageIgnore);
                break;
        }
    }
}
