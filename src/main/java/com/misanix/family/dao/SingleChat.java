/*
 * Stores and pages the messages of one-to-one chats in t_single_chat, using the helper that
 * SqlitUtils.create has cached, the same one RecentlyMsg gets. add inserts a message unless exists
 * already finds its msgId; the Up_ methods each change one column of the message with a given
 * msgId; select returns one page of an author's messages, newest first; delete_msg removes an
 * author's whole history. Every method except exists closes the database on both the normal path
 * and the exception path, and swallows exceptions, so callers cannot tell a failed write from a
 * successful one.
 */
package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

public class SingleChat {

	/**
	 * Static, as in RecentlyMsg: each construction swaps the helper for all instances.
	 */
	private static MySql sql;
	/**
	 * Held per instance but reused by every select call, which clears it first.
	 */
	private ArrayList<ShowData> list;
	private static Context contexts;
	public SingleChat(Context context) {
		contexts = context;

		String chatUserId = (String) SPUtils.get(context, "ChatUserId", "");
		sql = SqlitUtils.getIntancet().create(context, chatUserId + ".db");
		list = new ArrayList<ShowData>();

	}
	//查找单聊天信息
	public ArrayList<ShowData> select(String authorId,int offset,int count) {
		// Clears the previous page, so a caller that kept an earlier result sees it replaced by
		// this one.
		if(list!=null){
        	list.clear();
        }
		SQLiteDatabase db = sql.getWritableDatabase();
		Cursor cursor = null;
		try {
			// SQLite reads "LIMIT a,b" as offset a and count b. Example: offset 20, count 20 returns the
			// 21st to 40th newest messages for authorId.
			cursor = db
					.rawQuery(
							"SELECT * FROM  t_single_chat WHERE authorId = ? order by time DESC LIMIT "+offset+","+count,
							new String[] { authorId });
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					String authorIds = cursor.getString(cursor
							.getColumnIndex("authorId"));
					// time is read as a String and passed to the ShowData constructor in that
					// form.
					String time = cursor.getString(cursor
							.getColumnIndex("time"));
					int Success = cursor.getInt(cursor
							.getColumnIndex("Success"));
					String emotion = cursor.getString(cursor
							.getColumnIndex("emotion"));
					String Send = cursor.getString(cursor
							.getColumnIndex("Send"));
					String authorNick = cursor.getString(cursor
							.getColumnIndex("authorNick"));
					String authorIcon = cursor.getString(cursor
							.getColumnIndex("authorIcon"));
					String word = cursor.getString(cursor
							.getColumnIndex("word"));
					String picture = cursor.getString(cursor
							.getColumnIndex("picture"));
					String wPicture = cursor.getString(cursor
							.getColumnIndex("wPicture"));
					String voice = cursor.getString(cursor
							.getColumnIndex("voice"));
					int voiceDurationn = cursor.getInt(cursor
							.getColumnIndex("voiceDurationn"));
					String video = cursor.getString(cursor
							.getColumnIndex("video"));
					String locality = cursor.getString(cursor
							.getColumnIndex("locality"));

					String VideoUrl = cursor.getString(cursor
							.getColumnIndex("VideoUrl"));
					
					int V_IsRead = cursor.getInt(cursor
							.getColumnIndex("V_IsRead"));
					ShowData data = new ShowData(wPicture, time, Send,
							authorIds, authorNick, authorIcon, word, picture,
							voice, voiceDurationn, video,

							Success, locality, emotion, VideoUrl,V_IsRead);
					// The constructor takes no message id, so it is set afterwards from the msgId
					// column.
					data.setmsgId(cursor.getString(cursor.getColumnIndex("msgId")));
					list.add(data);

				}
			}
			// The cursor is closed here and again in the catch because there is no finally block.
			// An exception returns whatever rows were added before it occurred.
			cursor.close();
			if (db != null) {

				db.close();
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {

				db.close();
			}
		}
		return list;

	}
	
	//修改消息播放 V_IsRead
	public void Up_Read(String msgId,int V_IsRead){
		// Changes V_IsRead only on the row with this msgId; if no row matches, nothing changes.
		SQLiteDatabase db = sql.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			String whereClause = "msgId=?";
			String[] whereArgs = { msgId };
			values.put("V_IsRead", V_IsRead);
			db.update("t_single_chat", values, whereClause, whereArgs);
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			if (db != null) {

				db.close();
			}
		}
	}
	
	//修改消息  Success
	public void Up_Success(String msgId,String Success){
		SQLiteDatabase db = sql.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			String whereClause = "msgId=?";
			String[] whereArgs = { msgId };
			values.put("Success", Success);
			db.update("t_single_chat", values, whereClause, whereArgs);
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			if (db != null) {

				db.close();
			}
		}
	}
	
	
	//修改消息  picture
	public void Up_picture(String msgId,String picture){
		SQLiteDatabase db = sql.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			String whereClause = "msgId=?";
			String[] whereArgs = { msgId };
			values.put("picture", picture);
			db.update("t_single_chat", values, whereClause, whereArgs);
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			if (db != null) {

				db.close();
			}
		}
	}
	
	//修改消息  voice
	public void Up_voice(String msgId,String voice){
		SQLiteDatabase db = sql.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			String whereClause = "msgId=?";
			String[] whereArgs = { msgId };
			values.put("voice", voice);
			db.update("t_single_chat", values, whereClause, whereArgs);
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			if (db != null) {

				db.close();
			}
		}
	}
	
	
	//添加单聊信息
    public void add(ShowData data){
    	// If the msgId is already stored, add does nothing, so delivering the same message twice
    	// still leaves one row.
    	if(!(exists(data.getmsgId()))){
    	   SQLiteDatabase db = sql.getWritableDatabase();
    	   try{
		        ContentValues values = new ContentValues();
		        values.put("authorId", data.getAuthorId());// 单聊，群聊的uid ， 好友关系需
		        values.put("msgId", data.getmsgId());
		        values.put("time", data.getTime());
		        values.put("Success", data.Success());
		        values.put("Uid", data.getUid());
		        values.put("V_IsRead",data.getV_IsRead());
		        values.put("Send", data.getSend());
		
		        // locality is written only when an icon is present, so a message without
		        // authorIcon stores no locality even if data holds one.
		        if (data.getAuthorIcon() != null) {
		         values.put("authorIcon", data.getAuthorIcon());// 头像
		         values.put("locality", data.getLocality());
		         }
		           values.put("authorNick", data.getAuthorNick());
		
		        if (data.getPicture() != null) {
		          values.put("picture", data.getPicture());
		          }
		        if (data.getWord() != null) {
		          values.put("word", data.getWord());
		           }
		        if (data.getVideoUrl() != null) { 
			      values.put("VideoUrl", data.getVideoUrl()); 
			      } 
		        // voiceDurationn is stored only together with a voice value.
		        if (data.getVoice() != null) {
		    	  values.put("voice", data.getVoice()); 
		    	  values.put("voiceDurationn", data.getVoiceDurationn()); 
		      } 
		if (data.getwPicture() != null) { 
			values.put("wPicture",data.getwPicture()); 
			} 
		if (data.getEmotion() != null) {
		         values.put("emotion", data.getEmotion());
			 } 
		         db.insert("t_single_chat", null, values); 
		         if (db != null) {
		        	 db.close();
		           }
    	   }catch (Exception e) {
				if (db != null) {

					db.close();
				}
		     }
    	 }
       }
    
    
  //删除单聊信息
  	public void delete_msg(String authorId) {
  		SQLiteDatabase db = sql.getWritableDatabase();
  		try{
  			// Removes the whole message history for authorId.
  			db.delete("t_single_chat", "authorId=?",
  					new String[] { authorId });
  			if (db != null) {

				db.close();
			}
  		} catch (Exception e){
			if(db!=null){

				db.close();
			}
		}
  	}
    
    
    /**
     * Returns true as soon as any row has this msgId. A failed query is reported as false, which
     * lets add go ahead with the insert.
     */
    public boolean exists(String msgId) {// 是否存在
    Cursor cursor = null;
    try{
        SQLiteDatabase db = sql.getWritableDatabase();
         cursor =db.rawQuery("select * from t_single_chat where msgId=?",
            new String[] { msgId });
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				return true;
			}
		}
	}catch (Exception e) {
		return false;
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
    return false;
}
    
   
   
}
