/*
 * Keeps one summary row per conversation in the t_recently_msg table of a per-user SQLite file,
 * holding the unread number, latest content, time, group className and ignore flag. Writers call
 * exists first, which leaves the stored count in the field num; add and AddGroup then either add
 * the incoming count to it and update the row, or insert a new row. select and select_ignore clear
 * one static list, refill it and return it, so any list a caller holds is emptied and refilled by
 * the next read. Every method except exists calls close on the database it obtained before
 * returning, and exceptions are printed or dropped rather than passed to the caller.
 */
package com.misanix.family.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;

public class RecentlyMsg {
	 /**
	  * Static, so each new RecentlyMsg replaces the helper used by every instance and by the
	  * static close_context.
	  */
	 private static MySql sql;
	 private  static Context contexts;
	 /**
	  * Static and shared by all instances; both select methods clear and refill this same object
	  * and return it.
	  */
	 private static ArrayList<ShowData> list;
	 /**
	  * Written by exists: 0 when there is no matching row, otherwise the stored number of the
	  * matched row. It is only meaningful right after exists returns, which is why add and
	  * AddGroup read it straight after that call.
	  */
	 private  int num;
	 private static final String TAG="RecentlyMsg";
	 /**
	  * Each construction reassigns the static sql, contexts and list, so the settings of the
	  * newest instance apply to all instances.
	  */
	 public RecentlyMsg(Context context){
		 contexts=context;
		 // The file name comes from the stored ChatUserId, so ChatUserId "42" gives "42.db".
		 // SqlitUtils.create returns its cached helper, so a new ChatUserId only takes effect
		 // after SqlitUtils.close().
		 String chatUserId=(String)SPUtils.get(context, "ChatUserId", "");
			sql = SqlitUtils.getIntancet().create(context, chatUserId+".db");
			list=new ArrayList<ShowData>();
	}
	   //添加最近消息
	    public void add(ShowData data){  //消息项
	    	 SQLiteDatabase db = sql.getWritableDatabase();
	    	 // cursor serves the update branch and cursor_group the group lookup in the insert
	    	 // branch; each is closed in the finally block of its own branch.
	    	 Cursor cursor = null, cursor_group = null;
	         // Besides answering, exists loads num with the stored unread count of the matching
	         // row; the update branch below adds to that value.
	         if(exists(data.getAuthorId(),data.getAuthorType())){//判断是否存在
	        	 
	        	 try{
	        		 // Reads the whole table only to check that it has rows. The row that changes
	        		 // is chosen by the authorId where clause below, not by this cursor.
	        		 cursor = db.query("t_recently_msg", null, null, null, null, null, null);
		                if(cursor.getCount()!=0){
		                	ContentValues values = new ContentValues();
		                	// Example: a stored number of 3 and an incoming number of 2 write 5.
		                	num=num+data.getNumber();
		        			values.put("number",num);
		        			// A null field in data leaves the stored locality, icon or content
		        			// unchanged, while time is replaced on every update.
		        			if(data.getLocality()!=null){
		        			values.put("locality",data.getLocality());}
		        			if(data.getAuthorIcon()!=null){
		        			values.put("authorIcon",data.getAuthorIcon());}//头像 
		        			if(data.getWord()!=null){
		        			values.put("content",data.getWord());}
		        			
		        			values.put("time",data.getTimestamp());
		        			String whereClause = "authorId=?"; 
		        		    String[] whereArgs = {data.getAuthorId()}; 
		        		    // Matches on authorId alone, so every row with this authorId gets
		        		    // these values, whatever its authorType.
		        		    db.update("t_recently_msg", values, whereClause, whereArgs);
		                }
	        	 } catch (Exception e) {
	 				e.printStackTrace();
	 			} finally {
	 				if (cursor != null) {
	 					cursor.close();
	 				}
	 				if (db != null) {

	 					db.close();
	 				}
	 			}
	         }else{
	        	 try {
	        		    ContentValues values = new ContentValues();
	        			values.put("authorId",data.getAuthorId());//单聊，群聊的uid ， 好友关系需
	        			values.put("number",data.getNumber());
	        			values.put("time", data.getTimestamp());
	        			values.put("authorType",data.getAuthorType());
	        			values.put("authorNick",data.getAuthorNick());
	        			// A className supplied by the caller comes with its own ignore flag.
	        			// Otherwise both values are copied from the first t_group_list row with
	        			// the same authorId, and if no such row exists the new row is inserted
	        			// without them.
	        			if(data.getClassName()!=null){
	        	        values.put("className",data.getClassName());
	        	        values.put("ignore",data.getIgnore());}
	        	        else{
	        	        	cursor_group=db.rawQuery("select * from t_group_list where authorId = ?", new String[]{data.getAuthorId()});
	        	    		if(cursor_group.getCount()!=0){
	        	            	if(cursor_group.moveToNext()){
	        	            		 values.put("className",cursor_group.getString(cursor_group.getColumnIndex("className")));
	          	                      values.put("ignore",cursor_group.getInt(cursor_group.getColumnIndex("ignore")));
	        	            	}
	        	    		}
	        	        	
	        	        }
	        			
	        			// The message id is stored in the column AmsgId, which select reads back
	        			// into the ShowData.
	        			if(data.getmsgId()!=null){
	        			values.put("AmsgId",data.getmsgId());//消此id
	        			}
	        			if(data.getLocality()!=null){
	        			values.put("locality",data.getLocality());}//来自
	        			if(data.getAuthorIcon()!=null){
	        			values.put("authorIcon",data.getAuthorIcon());}//头像 
	        			if(data.getWord()!=null){
	        			values.put("content",data.getWord());}
	        			
	        			db.insert("t_recently_msg",null, values);
	        	 
	        	 }catch (Exception e) {
		 				e.printStackTrace();
		 			} finally {
		 				if (cursor_group != null) {
		 					cursor_group.close();
		 				}
		 				if (db != null) {

		 					db.close();
		 				}
		 		}
	         }
	    }
	    
	    
	    //添加群聊
	    public void AddGroup(ShowData data){  //消息项
	    	 SQLiteDatabase db = sql.getWritableDatabase();
	    	 Cursor cursor = null;
	         // Unlike add, the insert branch takes className and ignore straight from data, with
	         // no lookup in t_group_list.
	         if(!exists(data.getAuthorId(),data.getAuthorType())){
	        	 
	        	 try {
	        		    ContentValues values = new ContentValues();
	        			values.put("authorId",data.getAuthorId());//单聊，群聊的uid ， 好友关系需
	        			values.put("number",data.getNumber());
	        			values.put("time", data.getTimestamp());
	        			values.put("ignore",data.getIgnore());
	        			values.put("authorType",data.getAuthorType());
	        			values.put("authorNick",data.getAuthorNick());
	        	        values.put("className",data.getClassName());
	        			if(data.getmsgId()!=null){
	        			values.put("AmsgId",data.getmsgId());//消此id
	        			}
	        			if(data.getLocality()!=null){
	        			values.put("locality",data.getLocality());}//来自
	        			if(data.getAuthorIcon()!=null){
	        			values.put("authorIcon",data.getAuthorIcon());}//头像 
	        			if(data.getWord()!=null){
	        			values.put("content",data.getWord());}
	        			
	        			db.insert("t_recently_msg",null, values);
	        	 
	        	 }catch (Exception e) {
		 				e.printStackTrace();
		 			} finally {
		 				if (db != null) {

		 					db.close();
		 				}
		 		}
	         }else{
	        	 try{
	        		 // As in add, this cursor only checks that the table has rows; the update
	        		 // itself targets authorId.
	        		 cursor = db.query("t_recently_msg", null, null, null, null, null, null);
		                if(cursor.getCount()!=0){
		                	ContentValues values = new ContentValues();
		                	// Same accumulation as add: the count found by exists plus the
		                	// incoming count.
		                	num=num+data.getNumber();
		                	// className and ignore are written on every update, unlike the
		                	// null-checked fields below.
		                	values.put("ignore",data.getIgnore());
		                	values.put("className",data.getClassName());
		        			values.put("number",num);
		        			
		        			values.put("time",data.getTimestamp());
		        			if(data.getLocality()!=null){
		        			values.put("locality",data.getLocality());}
		        			if(data.getAuthorIcon()!=null){
		        			values.put("authorIcon",data.getAuthorIcon());}//头像 
		        			if(data.getWord()!=null){
		        			values.put("content",data.getWord());}
		        			
		        			values.put("time",data.getTimestamp());
		        			String whereClause = "authorId=?"; 
		        		    String[] whereArgs = {data.getAuthorId()}; 
		        		    db.update("t_recently_msg", values, whereClause, whereArgs);
		                }
	        	 } catch (Exception e) {
	 				e.printStackTrace();
	 			} finally {
	 				if (cursor != null) {
	 					cursor.close();
	 				}
	 				if (db != null) {

	 					db.close();
	 				}
	 			}
	         }
	    }
	    
	    
	    //查找最近消息列表 全部
	    public ArrayList<ShowData> select(){
	    	
	    	// Because list is static, this also clears any list returned earlier by select or
	    	// select_ignore on any instance.
	    	if(list!=null){
	        	list.clear();
	        }
	    	SQLiteDatabase db = sql.getWritableDatabase();
	    	Cursor cursor = null;
    	try{
    		 // Newest first by time; each row becomes one ShowData that uses the AmsgId column as
    		 // its message id.
    		 cursor = db.rawQuery("SELECT * FROM  t_recently_msg order by time desc", null);
             	if(cursor.getCount()!=0){
                 	while(cursor.moveToNext()){
                 		String className=cursor.getString(cursor.getColumnIndex("className"));
                 		String authorId=cursor.getString(cursor.getColumnIndex("authorId"));
                 		String authorType=cursor.getString(cursor.getColumnIndex("authorType"));
                 		String AmsgId=cursor.getString(cursor.getColumnIndex("AmsgId"));
                 		int number=cursor.getInt(cursor.getColumnIndex("number"));
                 		int ignore=cursor.getInt(cursor.getColumnIndex("ignore"));
                 	    long time=cursor.getLong(cursor.getColumnIndex("time"));
                 	    String locality=cursor.getString(cursor.getColumnIndex("locality"));
                 		String  authorNick=cursor.getString(cursor.getColumnIndex("authorNick"));
                 		String  authorIcon=cursor.getString(cursor.getColumnIndex("authorIcon"));
                 		String  content=cursor.getString(cursor.getColumnIndex("content"));
                 		ShowData data= new ShowData(AmsgId, authorId,
                 				authorNick, time, authorIcon, content, authorType,
                 						locality, number, className, ignore);
                        list.add(data);
                 	}
             	}
     			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				if (cursor != null) {
    					cursor.close();
    				}
    				if (db != null) {

    					db.close();
    				}
    			}
        	  // Returns the shared list itself. If an exception occurs partway through, the rows
        	  // read before it are still returned.
        	  return list;
	    }
	    //查找最近消息列表 按 ignore 筛选
	    public ArrayList<ShowData> select_ignore(int ignore){
	    	
	    	if(list!=null){
	        	list.clear();
	        }
	    	SQLiteDatabase db = sql.getWritableDatabase();
	    	Cursor cursor = null;
    	 try{
    		 // The int is bound as its decimal text, so 1 becomes "1", and only rows whose ignore
    		 // equals it are returned, newest first.
    		 cursor = db.rawQuery("SELECT * FROM  t_recently_msg where ignore=? order by time desc", new String[]{String.valueOf(ignore)});
             	if(cursor.getCount()!=0){
                 	while(cursor.moveToNext()){
                 		String className=cursor.getString(cursor.getColumnIndex("className"));
                 		String authorId=cursor.getString(cursor.getColumnIndex("authorId"));
                 		String authorType=cursor.getString(cursor.getColumnIndex("authorType"));
                 		String AmsgId=cursor.getString(cursor.getColumnIndex("AmsgId"));
                 		int number=cursor.getInt(cursor.getColumnIndex("number"));
                 		// Named ignores because a local variable called ignore would clash with
                 		// the parameter.
                 		int ignores=cursor.getInt(cursor.getColumnIndex("ignore"));
                 	    long time=cursor.getLong(cursor.getColumnIndex("time"));
                 	    String locality=cursor.getString(cursor.getColumnIndex("locality"));
                 		String  authorNick=cursor.getString(cursor.getColumnIndex("authorNick"));
                 		String  authorIcon=cursor.getString(cursor.getColumnIndex("authorIcon"));
                 		String  content=cursor.getString(cursor.getColumnIndex("content"));
                 		ShowData data= new ShowData(AmsgId, authorId,
                 				authorNick, time, authorIcon, content, authorType,
                 						locality, number, className, ignores);
                        list.add(data);
                 	}
             	}
     			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				if (cursor != null) {
    					cursor.close();
    				}
    				if (db != null) {

    					db.close();
    				}
    			}
        	  return list;
	    }
	    
	    
	    
	    //改变未读取
	    public void up_ignore(String authorId,int ignore){
	    	// Sets ignore on every row for authorId and leaves number, content and time unchanged.
	    	SQLiteDatabase db=null;
	    		try{
	    			db = sql.getWritableDatabase();
	    			String[] whereArgs = {authorId}; 
	    			String whereClause = "authorId=?"; 
	    			ContentValues values = new ContentValues();  
	    			values.put("ignore",ignore);
        		    db.update("t_recently_msg", values, whereClause, whereArgs);
	    		} catch (Exception e){
					e.printStackTrace();
				} finally {
					if (db != null) {

						db.close();
					}
				}
	    }
	    

	    //改变数量
	    public void up_number(ShowData data){
	    	SQLiteDatabase db = sql.getWritableDatabase();
	    		try{
	    			
	    			String[] whereArgs = {data.getAuthorId()}; 
	    			String whereClause = "authorId=?"; 
	    			ContentValues values = new ContentValues();  
	    			// Replaces the count outright, unlike add, which adds to it; a number of 0
	    			// stores 0.
	    			values.put("number",data.getNumber());//数量
	    			if(data.getAuthorIcon()!=null){
        			values.put("authorIcon",data.getAuthorIcon());}//头像 
        			if(data.getLocality()!=null){
        			values.put("locality",data.getLocality());}//来自
        			if(data.getWord()!=null){
        			values.put("content",data.getWord());}
        		    db.update("t_recently_msg", values, whereClause, whereArgs);
				// With no finally block, close is called on both the normal path and the exception
				// path; the exception itself is dropped without being logged.
				if (db != null) {

					db.close();
				}
	    		} catch (Exception e){
					if (db != null) {

						db.close();
					}
				}
	    }
	    
	    
	    //关闭最近消息未读取
	    public static void close_context(String authorId){
	    	// Although the method is static, it reads the static sql field, so a RecentlyMsg must
	    	// have been constructed first. It sets number to 0 and content to empty for every row
	    	// with this authorId and leaves time and ignore unchanged.
	    	SQLiteDatabase db = sql.getWritableDatabase();
	    		try{
	    			
	    			String[] whereArgs = {authorId}; 
	    			String whereClause = "authorId=?"; 
	    			ContentValues values = new ContentValues();  
	    			values.put("number",0);//数量
	    			values.put("content","");
        		    db.update("t_recently_msg", values, whereClause, whereArgs);
				if (db != null) {

					db.close();
				}
	    		} catch (Exception e){
					if (db != null) {

						db.close();
					}
				}
	    }
	    
	    
	    //删除主要列表 
	    public void delete_msg(String authorId){
	    	SQLiteDatabase db = sql.getWritableDatabase();
	    	 try{
	        	 // Removes every row for authorId, across all authorTypes.
	        	 db.delete("t_recently_msg", "authorId=?", new String[]{authorId});
	    	 }catch (Exception e){
					e.printStackTrace();
				} finally {
					if (db != null) {

						db.close();
					}
				}
	    }
	    
	    
	    /**
	     * Looks only at the first row returned for authorId. A matching authorType loads num and
	     * returns true; any other type returns false at once, so a later row with the same id and
	     * the matching type is never reached. No rows gives false with num at 0, and an exception
	     * is printed and gives false.
	     */
	    public boolean exists(String authorId,String authorType){
	    	Cursor cursor = null;
	    	try{
	    		SQLiteDatabase db = sql.getWritableDatabase();
	    		// Reset before the query so that a miss never leaves behind the count from an
	    		// earlier call.
	    		num=0;
	 		    cursor = db.rawQuery("select * from t_recently_msg where authorId=?", new String[]{authorId});
	    		if(cursor.getCount()!=0){
	    			while(cursor.moveToNext()){
	    				String type=cursor.getString(cursor.getColumnIndex("authorType"));
	    				if(authorType.equals(type)){
	    				   num=cursor.getInt(cursor.getColumnIndex("number"));
	    				   
	    				   return true;
	    				}else{
	    					return false;
	    				}
	    			}}else{
	    				num=0;
	    			}
	    		
	    	}catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	    	return false;
	    }
	}
