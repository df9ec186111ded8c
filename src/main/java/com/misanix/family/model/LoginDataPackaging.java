/*
 * Turns a login response into stored user state. UserModelData parses the response into the data
 * field and copies its profile values into SPUtils preferences. On a fresh login with a chat user
 * id, it also binds a push alias, swaps the Connect instance and binds MyService, whose binder
 * then starts MPush. uploadInfo reads the token from that same data field, so it needs a parse to
 * have succeeded first. closeUserData saves the stream index under the current user's key before
 * clearing "client", and a later fresh login reads it back under the new user's key. messageNumber
 * adds the unread counts into one total.
 */
package com.misanix.family.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.UserData;
import com.misanix.family.connector.LoginMessage;
import com.misanix.family.connector.MpushData;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.net.Connect;
import com.misanix.family.net.ThreadHelper;
import com.misanix.family.service.MyService;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.version_update.GetVersionCode;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** 登录之后的初始化数据 */
public class LoginDataPackaging {

	/**
	 * Holds the last parsed response. It is null until UserModelData runs, and uploadInfo and the
	 * service callback read it at the time they run.
	 */
	private UserData data;
	/**
	 * Replaced on each fresh login that yields a chat user id, and null until then.
	 */
	public ServiceConnection connection;
	/**
	 * Set from the binder only once MyService connects, so StopMpush does nothing before that.
	 */
	public MyService.MyConnect myConnect;

	/**
	 * freshLogin marks a fresh login. It clears the stored profile, binds the push alias, replaces the
	 * connector and binds MyService. Any exception is printed and swallowed, and whatever
	 * connector is current at that point is returned.
	 */
	public Connect UserModelData(final Context context, Connect connector,
			String result, LoginMessage backData, final MpushData mpushData,
			boolean freshLogin) {
		try {
			if (freshLogin) {
				// Must run before the parse, because it still reads the previous "client" value to
				// file that user's stream index away.
				closeUserData(context);
			}
			// If the parse gives null, the next line throws and the catch below returns the
			// connector as passed in.
			data = (UserData) GsonUtils.getInstance().analysis(result,
					UserData.class);

			if (data.getChatUserId() != null) {
				// The same id goes under both keys, and messageNumber and closeUserData read it
				// back through "client".
				SPUtils.put(context, "client", data.getChatUserId());
				SPUtils.put(context, "ChatUserId", data.getChatUserId());
				
				if(freshLogin){
					// 流序号按用户保存：接着这个用户上次收到的位置拉取
					SPUtils.put(context, "maxStreamIndex", SPUtils.get(context, data.getChatUserId() + "maxStreamIndex", ""));
					//向云推送绑定别名
					if(MyApplication.pushType == 2){//小米别名绑定
						// When Flage is 0 the alias is "dev_" + id, e.g. "dev_1024", otherwise the
						// bare id. A pushType other than 2 or 0 binds no alias.
						if(DDWXUrl.Flage==0){
							String alias = "dev_"+data.getChatUserId();
							MiPushClient.setAlias(context, alias, null);
					    }else{
					    	String alias = data.getChatUserId();
					    	MiPushClient.setAlias(context, alias, null);
					    }
					}else if(MyApplication.pushType == 0){//极光别名绑定
						if(DDWXUrl.Flage==0){
							String alias = "dev_"+data.getChatUserId();
							// Integer.valueOf needs a numeric id within int range. Otherwise the
							// NumberFormatException skips the connector swap, the binding and
							// every profile field below.
							JPushInterface.setAlias(context, Integer.valueOf(data.getChatUserId()), alias);
						}else{
							String alias = data.getChatUserId();
							JPushInterface.setAlias(context, Integer.valueOf(data.getChatUserId()), alias);
						}
					}
				
				// onServiceConnected runs only after bindService succeeds. It reads the data field
				// at that moment, so a newer parse changes which id MPush connects with.
				connection = new ServiceConnection() {
					public void onServiceDisconnected(ComponentName name) {
					}

					public void onServiceConnected(ComponentName name,
							IBinder service) {
						try {
							// A binder of another type throws ClassCastException here, which is
							// printed, and myConnect stays unchanged.
							myConnect = (MyService.MyConnect) service;
							myConnect.connect_Mpush(context,
									data.getChatUserId()).Mpush(mpushData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// The previous connector is destroyed (its link closed) before it is replaced by the
				// one returned for backData.
				if (connector != null) {
					connector.Destroy();
				}
				connector = Connect.getInstance(context).loginData(backData);
				Intent intent = new Intent(context, MyService.class);
				// BIND_AUTO_CREATE starts MyService if it is not already running.
				context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
				}
			}

			// Each profile value is written only when present, so a missing field keeps its stored
			// value. Nick, Token and PhoneNum are not cleared by closeUserData, so they survive
			// even a fresh login.
			if (data.getParentId() != null) {
				SPUtils.put(context, "parentId", data.getParentId());
			}

			if (data.getNick() != null) {
				SPUtils.put(context, "Nick", data.getNick());
			}

			if (data.getRealName() != null) {
				SPUtils.put(context, "RealName", data.getRealName());
			}

			if (data.getSex() != null) {
				SPUtils.put(context, "Sex", data.getSex());
			}

			if (data.getSign() != null) {
				SPUtils.put(context, "Sign", data.getSign());
			}

			if (data.getStudentId() != null) {
				SPUtils.put(context, "StudentId", data.getStudentId());
			}

			if (data.getToken() != null) {
				SPUtils.put(context, "Token", data.getToken());
			}

			if (data.getPhoneNum() != null) {
				//bugly获得手机号码
				CrashReport.setUserId(context,data.getPhoneNum());
				CrashReport.putUserData(context, "phone", data.getPhoneNum());
				SPUtils.put(context, "PhoneNum", data.getPhoneNum());
			}

			if (data.getPicturePath() != null) {
				SPUtils.put(context, "PicturePath", data.getPicturePath());// 这是头像路径
				// The file name is the chat id plus "icon", e.g. "1024icon". UserPicture changes
				// only when the download returns a path.
				String localPicture = HttpUtils.PictureDownload(
						data.getPicturePath(), data.getChatUserId() + "icon");// 这里需要传过去一个文件名（ID）
				if(localPicture!=null){
					SPUtils.put(context, "UserPicture", localPicture);// 这里添加的是修改后的头像路径
				}
			}

			//上传手机信息到后台
			uploadInfo(context);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connector;
	}

	//上传手机的一些必要信息至后台
	public void uploadInfo(Context context) {
		try {
			String version = GetVersionCode.getVersionName(context);
			String url = DDWXUrl.app_url + DDWXUrl.uploadInfo;
			
			//获取手机型号信息
			String phoneModel = getSystemModel();
			String systemVersions = getSystemVersion();
			
			// The token comes from the data field. If nothing was parsed, this throws and the
			// catch below prints it.
			postInfo(url, data.getToken(), phoneModel, systemVersions, version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void postInfo(final String url,final String token,final String phoneModel,final String systemVersions,final String version){
		// The POST runs on a ThreadHelper thread, so this method returns at once. The response is
		// ignored and failures are only printed.
		ThreadHelper.getInstance().addThread(
				new Runnable() {
					public void run() {
						try {
							HttpClient httpClient = new DefaultHttpClient();
							HttpPost post = new HttpPost(url);

							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// 传递参数到服务器
							params.add(new BasicNameValuePair("token", token));
							params.add(new BasicNameValuePair("phoneModel", phoneModel));
							params.add(new BasicNameValuePair("system", systemVersions));
							params.add(new BasicNameValuePair("version", version));
							
							UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params);
							post.setEntity(reqEntity);

							httpClient.execute(post);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	//获取系统版本号
    public static String getSystemVersion(){ 
        return Build.VERSION.RELEASE; 
    }
    
    //获取手机型号
    public static String getSystemModel(){ 
        return Build.MODEL; 
    }
	
	/** 添加未读 */
	public int messageNumber(Context context, RecentlyMsg recentlyMsg) {
		// With no stored "client" the prefix is empty, so the count keys are read without a user
		// id.
		String userId = (String) SPUtils.get(context, "client", "");
		int number = 0;
		// 通知消息
		int old_like = (Integer) SPUtils.get(context, userId + "all_msg_like",
				0);// 浏览更新
		// 消息盒子
		int old_msg_invite = (Integer) SPUtils.get(context, userId
				+ "all_msg_invite", 0);
		int old_msg_apply = (Integer) SPUtils.get(context, userId
				+ "all_msg_apply", 0);

		if (recentlyMsg != null) {
			ArrayList<ShowData> sqlData = recentlyMsg.select();
			for (int i = 0; i < sqlData.size(); i++) {
				number += sqlData.get(i).getNumber();
			}
		}
		// E.g. rows with 2 and 3 unread, apply 1, invite 0 and like 4 give 10, saved under the
		// user's "all_msg_number".
		number = number + old_msg_apply + old_msg_invite + old_like;
		
		SPUtils.put(context, userId + "all_msg_number", number);
		return number;
	}
	
	/** 关闭MPush */
	public void StopMpush() {
		try {
			if (myConnect != null) {
				this.myConnect.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 注销的时候清除本地信息 */
	public void closeUserData(Context context) {
		// This must come before "client" is cleared below. E.g. client "1024" saves the current
		// index under "1024maxStreamIndex".
		SPUtils.put(context, SPUtils.get(context, "client", "") + "maxStreamIndex", SPUtils.get(context, "maxStreamIndex", "")); // 流序号留给这个用户
		SPUtils.put(context, "RealName", ""); // 用户真实姓名
		SPUtils.put(context, "Sex", ""); // 性别 1:男性 2:女性
		SPUtils.put(context, "PicturePath", ""); // 用户头像
		SPUtils.put(context, "Sign", ""); // 签名
		SPUtils.put(context, "parentId", ""); // 用户父类ID
		SPUtils.put(context, "StudentId", ""); // 用户写字涞ID
		SPUtils.put(context, "UserPicture", ""); // 用户头像本地
		SPUtils.put(context, "RealName", ""); // 用户真实姓名
		SPUtils.put(context, "client", "");
		SPUtils.put(context, "ChatUserId", "");// 用户ID
	}

}
