/*
 * Stores group chat messages in the t_group_chat table of a per-user SQLite database and reads
 * them back as ShowData objects. The constructor picks the database file from the ChatUserId
 * preference and keeps the helper in a static field that all instances share. Each method gets a
 * writable database, runs one query, insert, update or delete keyed by AmsgId or thirdId, and
 * closes the database again, including on exceptions. Errors are caught and not rethrown. add
 * calls exists first so that a message already stored is skipped.
 */
package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

public class GroupChat
{
	private static final String TAG = "GroupChat";
	private static Context contexts;
	/**
	 * Shared by all instances. Each new GroupChat replaces it, so every instance and the static
	 * delete_id use the database of the most recently constructed one.
	 */
	private static MySql sql;
	/**
	 * Reused as the return value of select. See select for how it is cleared and refilled.
	 */
	private ArrayList<ShowData> list;

	public GroupChat(Context context)
	{
		super();
		contexts = context;
		// The file name is the stored ChatUserId plus .db. For example, 1001 gives 1001.db, so
		// each user id gets a separate database.
		String chatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");
		sql = SqlitUtils.getIntancet().create(contexts, chatUserId + ".db");
		this.list = new ArrayList<>();
	}

	/**
	 * Returns rows whose thirdId equals the given id, newest first. It skips offset rows and returns at
	 * most count, so 20 and 20 give rows 21 to 40. The same list instance is cleared and refilled on
	 * every call, so a caller keeping an earlier result sees it change. On an exception it returns
	 * the rows read so far.
	 */
	public ArrayList<ShowData> select(String thirdId, int offset, int count)
	{
		if (list != null)
		{
			list.clear();
		}
		SQLiteDatabase db = sql.getWritableDatabase();
		Cursor cursor = null;
		try
		{
			ShowData row = null;
			// offset and count are ints, so concatenating them into LIMIT cannot inject text. The id goes
			// in as a bound argument.
			cursor = db.rawQuery("SELECT * FROM " + " t_group_chat" + " WHERE thirdId = ?" + " order by time DESC " + "LIMIT " + offset + "," + count,
					new String[] { thirdId });
			if (cursor.getCount() != 0)
			{
				while (cursor.moveToNext())
				{
					String authorId = cursor.getString(cursor.getColumnIndex("authorId"));
					String time = cursor.getString(cursor.getColumnIndex("time"));
					int Success = cursor.getInt(cursor.getColumnIndex("Success"));
					String locality = cursor.getString(cursor.getColumnIndex("locality"));
					String thirdIcon = cursor.getString(cursor.getColumnIndex("thirdIcon"));
					String Send = cursor.getString(cursor.getColumnIndex("Send"));
					String rowThirdId = cursor.getString(cursor.getColumnIndex("thirdId"));
					String thirdNick = cursor.getString(cursor.getColumnIndex("thirdNick"));
					String Uid = cursor.getString(cursor.getColumnIndex("Uid"));

					String authorNick = cursor.getString(cursor.getColumnIndex("authorNick"));
					String A_locality = cursor.getString(cursor.getColumnIndex("A_locality"));
					String authorIcon = cursor.getString(cursor.getColumnIndex("authorIcon"));
					String word = cursor.getString(cursor.getColumnIndex("word"));
					String emotion = cursor.getString(cursor.getColumnIndex("emotion"));
					String picture = cursor.getString(cursor.getColumnIndex("picture"));
					String wPicture = cursor.getString(cursor.getColumnIndex("wPicture"));
					String voice = cursor.getString(cursor.getColumnIndex("voice"));
					// The AmsgId column becomes the msgId of the rebuilt ShowData.
					String AmsgId = cursor.getString(cursor.getColumnIndex("AmsgId"));
					int voiceDurationn = cursor.getInt(cursor.getColumnIndex("voiceDurationn"));
					String video = cursor.getString(cursor.getColumnIndex("video"));
					String VideoUrl = cursor.getString(cursor.getColumnIndex("VideoUrl"));
					int V_IsRead = cursor.getInt(cursor.getColumnIndex("V_IsRead"));

					// Uses the 22-argument constructor, so profile fields and timestamp are unset
					// on every returned row.
					row = new ShowData(wPicture, Success, time, Uid, Send, rowThirdId, thirdNick, thirdIcon, AmsgId, locality, A_locality, authorId, authorNick,
							authorIcon, word, picture, voice, voiceDurationn, video,emotion,VideoUrl,V_IsRead);
					list.add(row);
				}

			}
			cursor.close();
			db.close();

		}
		catch (Exception e)
		{
			// cursor is still null here when rawQuery itself threw.
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}

		return list;

	}

	/**
	 * Sets V_IsRead on the row whose AmsgId matches msgId. An unknown id changes no row, and
	 * nothing reports that.
	 */
	public void Up_Read(String msgId, int isRead)
	{

		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			String whereClause = "AmsgId=?";
			String[] whereArgs =
			{ msgId };
			values.put("V_IsRead", isRead);
			db.update("t_group_chat", values, whereClause, whereArgs);
			db.close();
		}
		catch (Exception e)
		{
			db.close();
		}
	}

	/**
	 * Writes the given text into the Success column of the row matching msg_id.
	 */
	public void Up_Success(String msg_id, String Success)
	{
		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			String whereClause = "AmsgId=?";
			String[] whereArgs =
			{ msg_id };
			values.put("Success", Success);
			db.update("t_group_chat", values, whereClause, whereArgs);
			db.close();
		}
		catch (Exception e)
		{
			db.close();
		}
	}

	/**
	 * Replaces only the voice value of one message matched by AmsgId. voiceDurationn keeps its
	 * stored value.
	 */
	public void Up_voice(String msg_id, String voice)
	{
		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			String whereClause = "AmsgId=?";
			String[] whereArgs =
			{ msg_id };
			values.put("voice", voice);
			db.update("t_group_chat", values, whereClause, whereArgs);
			db.close();

		}
		catch (Exception e)
		{
			db.close();
		}
	}

	/**
	 * Inserts only when no row already has this msgId, so a repeated message is dropped instead of
	 * duplicated. exists opens the database itself, and this method opens it again after.
	 */
	public void add(ShowData showData)
	{
		if (!exists(showData.getmsgId()))
		{

			SQLiteDatabase db = sql.getWritableDatabase();
			try
			{
				ContentValues values = new ContentValues();
				// thirdIcon and locality are written together, and only when thirdIcon is
				// non-null. When it is null, both columns are left out of the insert.
				if (showData.getThirdIcon() != null)
				{
					values.put("thirdIcon", showData.getThirdIcon());
					values.put("locality", showData.getLocality());
				}
				// A_locality is written only alongside a non-null authorIcon.
				if (showData.getAuthorIcon() != null)
				{
					values.put("A_locality", showData.getA_locality());
					values.put("authorIcon", showData.getAuthorIcon());
				}
				values.put("V_IsRead", showData.getV_IsRead());
				values.put("thirdId", showData.getThirdId());
				values.put("thirdNick", showData.getThirdNick());
				values.put("authorId", showData.getAuthorId());
				values.put("AmsgId", showData.getmsgId());
				values.put("time", showData.getTime());
				values.put("Success", showData.Success());
				values.put("Uid", showData.getUid());
				values.put("Send", showData.getSend());

				values.put("authorNick", showData.getAuthorNick());

				// Each optional payload is added only when non-null, so a text-only message
				// inserts no picture, video or voice columns.
				if (showData.getPicture() != null)
				{
					values.put("picture", showData.getPicture());
				}
				if (showData.getwPicture() != null)
				{
					values.put("wPicture", showData.getwPicture());
				}
				if (showData.getVideo() != null)
				{
					values.put("video", showData.getVideo());
				}
				if (showData.getWord() != null)
				{
					values.put("word", showData.getWord());
				}
				if (showData.getVideoUrl() != null)
				{
					values.put("VideoUrl", showData.getVideoUrl());
				}
				if (showData.getVoice() != null)
				{
					values.put("voice", showData.getVoice());
					values.put("voiceDurationn", showData.getVoiceDurationn());
				}
				if (showData.getEmotion() != null)
				{
					values.put("emotion", showData.getEmotion());
				}
				db.insert("t_group_chat", null, values);
				db.close();
			}
			catch (Exception e)
			{
				// This is the only method here that logs its exception. The others close the
				// database silently.
				Log.i(TAG, e.toString());
				db.close();
			}
		}
	}

	public void Up_picture(String msg_id, String pic)
	{
		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			String whereClause = "AmsgId=?";
			String[] whereArgs =
			{ msg_id };
			values.put("picture", pic);
			db.update("t_group_chat", values, whereClause, whereArgs);
			db.close();
		}
		catch (Exception e)
		{
			db.close();
		}
	}

	public void delete_msg(String msgId)
	{
		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			db.delete("t_group_chat", "AmsgId=?", new String[]
			{ msgId });
			db.close();
		}
		catch (Exception e)
		{
			db.close();
		}
	}

	/**
	 * Removes every message of one conversation. Returns false only when delete throws, so
	 * deleting zero rows still returns true. Being static, it needs sql to have been set by an
	 * earlier constructor call, otherwise sql is null.
	 */
	public static boolean delete_id(String thirdId)
	{
		boolean flag = true;
		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			db.delete("t_group_chat", "thirdId=?", new String[]
			{ thirdId });
			db.close();
		}
		catch (Exception e)
		{
			flag = false;
			db.close();
		}
		return flag;
	}

	/**
	 * Returns true when at least one row has AmsgId equal to msg_id. Returns false when no row
	 * matches or the query throws, and add inserts only in the false case.
	 */
	public boolean exists(String msg_id)
	{
		boolean flag = true;
		SQLiteDatabase db = sql.getWritableDatabase();
		Cursor cursor = null;
		try
		{

			cursor = db.rawQuery("select * from " + "t_group_chat" + " where AmsgId=?", new String[]
			{ msg_id });
			if (cursor.getCount() != 0)
			{
				// After a count above zero, moveToNext succeeds on the first row, so true is the
				// usual result of this branch.
				if (cursor.moveToNext())
				{
					flag = true;
					db.close();
				}
				else
				{
					flag = false;
					db.close();
				}
			}
			else
			{
				flag = false;
				db.close();
			}
			cursor.close();
		}
		catch (Exception e)
		{
			flag = false;
			if (cursor != null)
			{
				cursor.close();
			}
			db.close();
		}
		return flag;
	}

}
