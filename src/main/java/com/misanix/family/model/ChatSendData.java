package com.misanix.family.model;

import android.content.Context;
import android.os.Handler;

import com.misanix.family.bean.SendData;
import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * 聊天类数据封装
 * @ClassName: ChatSendData 
 */
public class ChatSendData {

	private ShowData data;
	private Random rand = new Random();
	
	//组装发送Mpush数据
	public SendData chat_send_data(String msgId, String msg, String thirdId,
			String uid, String type, int voiceDuration, String kind) {
		SendData send = new SendData();

		// kind picks the one payload field that receives msg. Any other value leaves every payload
		// field unset, while the ids below are still filled.
		if ("文字".equals(kind)) {
			send.setWord(msg);
		} else if ("语音".equals(kind)) {
			send.setVoice(msg);
			send.setVoiceDuration(voiceDuration);// 设置一个语音时长
		} else if ("大表情".equals(kind)) {
			send.setEmotion(msg);
		} else if ("图片".equals(kind)) {
			send.setPicture(msg);
		}
		send.setMsgId(msgId);
		// thirdId, uid and type must be numeric strings. A null or non-numeric value throws
		// NumberFormatException here, and no SendData is returned.
		send.setThirdId(Integer.parseInt(thirdId));
		send.setUid(Long.parseLong(uid));
		send.setType(Integer.parseInt(type));
		
		return send;
	}

	//给数据库赋值
	public ShowData sendData(long time, String msgId, String type, String uid, String icon,
			String id, String nick, String locality, String childName, int ignore) {

		// type "1" builds a record for the user's own message. Any other value builds a
		// third-party record that also carries ignore and childName. A null type throws
		// NullPointerException.
		if (type.equals("1")) {
			data = new ShowData();
			data.setAuthorType("1");
			data.setUid(uid);
			data.setAuthorIcon(icon);
			data.setAuthorId(id);
			data.setAuthorNick(nick);// 适配器适配
			data.setmsgId(msgId);
			data.setSend("2");
			data.setNumber(0);
			data.setLocality(locality);
			data.setTime("" + time);
		} else {
			data = new ShowData();
			data.setAuthorType("2");
			data.setThirdIcon(icon);// 传递第三方头像
			data.setThirdId(id);
			data.setLocality(locality);
			data.setThirdNick(nick);
			data.setUid(uid);
			data.setAuthorIcon(icon);
			data.setIgnore(ignore);
			data.setAuthorId(id);// 第三方的ID
			data.setAuthorNick(nick);// 适配器适配
			data.setmsgId(msgId);
			data.setSend("2");// 对方发来的消息
			data.setNumber(0);
			data.setTime("" + time);
			data.setClassName(childName);
		}
		return data;
	}

	//传递搜索页面和未读消息的数据
	public void ShowDatas(String text, long time, int voiceDuration, String msgId, int event, int success, String uid,
			String icon, String id, String nick, ArrayList<ShowData> sqlData, Handler handler) {
		
		ShowData data = new ShowData();
		data.setUid(uid);
		data.setAuthorIcon(icon);
		data.setAuthorId(id);
		data.setAuthorNick(nick);
		data.setmsgId(msgId);
		data.setSend("2");
		data.setSuccess(success);
		data.setTime("" + time);
		if (event == 1) {
			data.setWord(text);
			// Each handled event posts message 0 with the row: the handler appends it to sqlData
			// on its own thread, which the list reads, and refreshes. An event outside 1..4
			// posts nothing.
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (event == 2) {
			data.setPicture(text);
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (event == 3) {
			data.setVoice(text);
			data.setVoiceDurationn(voiceDuration);
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (event == 4) {
			data.setEmotion(text);
			handler.sendMessage(handler.obtainMessage(0, data));
		}
	}

	/**
	 * The id is userType + userId + "+" + a random number in 0..999998 + "+" + a per-device
	 * counter. A stored counter of "41" yields "...+42", and "42" is saved back.
	 */
	public String MsgId(Context context, String userId, String userType) {
		String counter = (String) SPUtils.get(context, "msgId", "");
		String msgId = null;
		int random = rand.nextInt(999999);
		if (!"".equals(counter)) {
			msgId = userType + userId + "+" + random + "+"
					+ (Integer.parseInt(counter) + 1);// service+510号+938423+9
		} else {
			// With no stored counter the id ends in "+1" and "1" is saved, so the sequence starts
			// at 1.
			counter = "0";
			msgId = userType + userId + "+" + random + "+1";
		}
		// The stored value must stay an integer string, or every later call throws
		// NumberFormatException.
		SPUtils.put(context, "msgId", "" + (Integer.parseInt(counter) + 1));
		return msgId;
	}

}
