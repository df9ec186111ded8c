package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

/**
 * Access to table t_group_chat in a per-user database file named after the ChatUserId preference.
 * Every method opens the database and closes it before returning.
 */
public class GroupChat
{
	private static final String TAG = "GroupChat";
	/**
	 * These are static, so each new GroupChat rebinds them. Static delete_id then acts on
	 * whichever user's database was opened last.
	 */
	private static Context contexts;
	private static MySql sql;
	private ArrayList<ShowData> list;

	public GroupChat(Context context)
	{
		super();
		contexts = context;
		String ChatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");
		sql = SqlitUtils.getIntancet().create(contexts, ChatUserId + ".db");
		this.list = new ArrayList<>();
	}

	/**
	 * Returns rows whose thirdId equals the given id, newest first. It skips i rows and returns at
	 * most j, so i=20, j=20 gives rows 21 to 40. The same list instance is cleared and refilled on
	 * every call, so a caller keeping an earlier result sees it change. On an exception it returns
	 * the rows read so far.
	 */
	public ArrayList<ShowData> select(String authorId, int i, int j)
	{
		if (list != null)
		{
			list.clear();
		}
		SQLiteDatabase db = sql.getWritableDatabase();
		Cursor rawQuery = null;
		try
		{
			ShowData cg = null;
			// i and j are ints, so concatenating them into LIMIT cannot inject text. The id goes
			// in as a bound argument.
			rawQuery = db.rawQuery("SELECT * FROM " + " t_group_chat" + " WHERE thirdId = ?" + " order by time DESC " + "LIMIT " + i + "," + j,
					new String[] { authorId });
			if (rawQuery.getCount() != 0)
			{
				while (rawQuery.moveToNext())
				{
					String authorIds = rawQuery.getString(rawQuery.getColumnIndex("authorId"));
					String time = rawQuery.getString(rawQuery.getColumnIndex("time"));
					int Success = rawQuery.getInt(rawQuery.getColumnIndex("Success"));
					String locality = rawQuery.getString(rawQuery.getColumnIndex("locality"));
					String thirdIcon = rawQuery.getString(rawQuery.getColumnIndex("thirdIcon"));
					String Send = rawQuery.getString(rawQuery.getColumnIndex("Send"));
					String thirdId = rawQuery.getString(rawQuery.getColumnIndex("thirdId"));
					String thirdNick = rawQuery.getString(rawQuery.getColumnIndex("thirdNick"));
					String Uid = rawQuery.getString(rawQuery.getColumnIndex("Uid"));

					String authorNick = rawQuery.getString(rawQuery.getColumnIndex("authorNick"));
					String A_locality = rawQuery.getString(rawQuery.getColumnIndex("A_locality"));
					String authorIcon = rawQuery.getString(rawQuery.getColumnIndex("authorIcon"));
					String word = rawQuery.getString(rawQuery.getColumnIndex("word"));
					String emotion = rawQuery.getString(rawQuery.getColumnIndex("emotion"));
					String picture = rawQuery.getString(rawQuery.getColumnIndex("picture"));
					String wPicture = rawQuery.getString(rawQuery.getColumnIndex("wPicture"));
					String voice = rawQuery.getString(rawQuery.getColumnIndex("voice"));
					// Column AmsgId holds the message id that the update and delete methods match
					// on.
					String AmsgId = rawQuery.getString(rawQuery.getColumnIndex("AmsgId"));
					int voiceDurationn = rawQuery.getInt(rawQuery.getColumnIndex("voiceDurationn"));
					String video = rawQuery.getString(rawQuery.getColumnIndex("video"));
					String VideoUrl = rawQuery.getString(rawQuery.getColumnIndex("VideoUrl"));
					int V_IsRead = rawQuery.getInt(rawQuery.getColumnIndex("V_IsRead"));

					cg = new ShowData(wPicture, Success, time, Uid, Send, thirdId, thirdNick, thirdIcon, AmsgId, locality, A_locality, authorIds, authorNick,
							authorIcon, word, picture, voice, voiceDurationn, video,emotion,VideoUrl,V_IsRead);
					list.add(cg);
				}

			}
			rawQuery.close();
			db.close();

		}
		catch (Exception e)
		{
			if (rawQuery != null)
			{
				rawQuery.close();
			}
			db.close();
		}

		return list;

	}

	/**
	 * Sets V_IsRead on rows matching AmsgId. If no row matches, nothing changes, and errors are
	 * swallowed.
	 */
	public void Up_Read(String msgId, int i)
	{

		SQLiteDatabase db = sql.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			String whereClause = "AmsgId=?";
			String[] whereArgs =
			{ msgId };
			values.put("V_IsRead", i);
			db.update("t_group_chat", values, whereClause, whereArgs);
			db.close();
		}
		catch (Exception e)
		{
			db.close();
		}
	}

	/**
	 * Success is written as the given String, while select reads the column back with getInt.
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
	 * duplicated. isexci opens the database itself, and this method opens it again after.
	 */
	public void add(ShowData showData)
	{
		if (!isexci(showData.getmsgId()))
		{

			SQLiteDatabase db = sql.getWritableDatabase();
			try
			{
				ContentValues values = new ContentValues();
				// locality is stored only when thirdIcon is present, and A_locality only when
				// authorIcon is present.
				if (showData.getThirdIcon() != null)
				{
					values.put("thirdIcon", showData.getThirdIcon());
					values.put("locality", showData.getLocality());
				}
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

				// Null media or text fields are left out of the row rather than written as null.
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
					// The duration is stored only together with a voice path.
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
	 * Removes a whole conversation by thirdId. Returns false only when the delete throws, so
	 * deleting zero rows still returns true.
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
	 * True when at least one row has this AmsgId. Any exception yields false, which makes add
	 * attempt the insert.
	 */
	public boolean isexci(String msg_id)
	{
		boolean flag = true;
		SQLiteDatabase db = sql.getWritableDatabase();
		Cursor query = null;
		try
		{

			query = db.rawQuery("select * from " + "t_group_chat" + " where AmsgId=?", new String[]
			{ msg_id });
			if (query.getCount() != 0)
			{
				if (query.moveToNext())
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
			query.close();
		}
		catch (Exception e)
		{
			flag = false;
			if (query != null)
			{
				query.close();
			}
			db.close();
		}
		return flag;
	}

}
