/*
 * Lazily builds and caches one SqlitUtils, one database helper and one object of each DAO class,
 * handing back the cached objects on every later call. close() clears these caches, after which
 * the next create or init call builds fresh objects with the context given at that point.
 */
package com.misanix.family.dao;

import android.content.Context;

public class SqlitUtils {
	private static SqlitUtils sqlitUtils;
	private static MySql mySql;
	private  GroupList groupList;
	private  GroupChat groupChat;
	private RecentlyMsg recentlyMsg;
	private SingleChat singleChat;

	private GroupMemberList groupMemberList;


	//返回sqlitUtils对象
	public static SqlitUtils getIntancet() {
		if (sqlitUtils == null){
			sqlitUtils = new SqlitUtils();
		}
		return sqlitUtils;
	}
	
	//返回数据库根
	public  MySql create(Context c, String fileName){
		// fileName is only used when no helper is cached. A later call with another file name returns
		// the existing helper until close().
		if(mySql==null){
			mySql = new MySql(c,fileName);
		}
		return mySql;
	}
	
	
	public GroupList initGroupList(Context c){
		if(groupList==null){
			groupList = new GroupList(c);
		}
		return groupList;
	}
	
	
		public GroupChat initGroupChat(Context c){
			if(groupChat==null){
				groupChat = new GroupChat(c);
			}
	   return groupChat;		
	}
		
		/**
		 * The RecentlyMsg constructor calls create itself, so it binds to whichever helper is
		 * cached when it first runs.
		 */
		public RecentlyMsg initRecentlyMsg(Context c){
			if(recentlyMsg==null){
				recentlyMsg= new RecentlyMsg(c);
			}
			
			return recentlyMsg;		
		}
	    
		
		public SingleChat initSingleChat(Context c){
			if(singleChat==null){
				singleChat= new SingleChat(c);
			}
			return singleChat;		
		}
	   
		
		public GroupMemberList initGroupMemberList(Context c){
			if(groupMemberList==null){
				groupMemberList= new GroupMemberList(c);
			}
	  return groupMemberList;		
	}


	
	//关闭数据库操作
	public void close(){
		// Only the references are dropped; the SqlitUtils object itself stays cached in
		// sqlitUtils.
		mySql = null;
		groupMemberList=null;
		singleChat=null;
		recentlyMsg=null;
		groupChat=null;
		groupList=null;
	}
	
	

}
