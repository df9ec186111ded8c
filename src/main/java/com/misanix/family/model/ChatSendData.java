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
	public SendData chat_send_data(String msgId, String msg, String iD,
			String uid, String type, int voiceDuration, String Type) {
		SendData send = new SendData();

		// Type picks the one payload field that receives msg. Any other value leaves every payload
		// field unset, while the ids below are still filled.
		if ("文字".equals(Type)) {
			send.setWord(msg);
		} else if ("语音".equals(Type)) {
			send.setVoice(msg);
			send.setVoiceDuration(voiceDuration);// 设置一个语音时长
		} else if ("大表情".equals(Type)) {
			send.setEmotion(msg);
		} else if ("图片".equals(Type)) {
			send.setPicture(msg);
		}
		send.setMsgId(msgId);
		// iD, uid and type must be numeric strings. A null or non-numeric value throws
		// NumberFormatException here, and no SendData is returned.
		send.setThirdId(Integer.parseInt(iD));
		send.setUid(Long.parseLong(uid));
		send.setType(Integer.parseInt(type));
		
		return send;
	}

	//给数据库赋值
	public ShowData sendData(long times, String msgIds, String types, String uid, String cIcon,
			String IDS, String CNick, String Locality, String childName, int ignores) {

		// types "1" builds a record for the user's own message. Any other value builds a
		// third-party record that also carries ignores and childName. A null types throws
		// NullPointerException.
		if (types.equals("1")) {
			data = new ShowData();
			data.setAuthorType("1");
			data.setUid(uid);
			data.setAuthorIcon(cIcon);
			data.setAuthorId(IDS);
			data.setAuthorNick(CNick);// 适配器适配
			data.setmsgId(msgIds);
			data.setSend("2");
			data.setNumber(0);
			data.setLocality(Locality);
			data.setTime("" + times);
		} else {
			data = new ShowData();
			data.setAuthorType("2");
			data.setThirdIcon(cIcon);// 传递第三方头像
			data.setThirdId(IDS);
			data.setLocality(Locality);
			data.setThirdNick(CNick);
			data.setUid(uid);
			data.setAuthorIcon(cIcon);
			data.setIgnore(ignores);
			data.setAuthorId(IDS);// 第三方的ID
			data.setAuthorNick(CNick);// 适配器适配
			data.setmsgId(msgIds);
			data.setSend("2");// 对方发来的消息
			data.setNumber(0);
			data.setTime("" + times);
			data.setClassName(childName);
		}
		return data;
	}

	//传递搜索页面和未读消息的数据
	public void ShowDatas(String text, long times, int voice, String msgId, int Event, int SpeendTime, String uid,
			String cIcon, String IDS, String CNick, ArrayList<ShowData> sqlData, Handler handler) {
		
		ShowData data = new ShowData();
		data.setUid(uid);
		data.setAuthorIcon(cIcon);
		data.setAuthorId(IDS);
		data.setAuthorNick(CNick);
		data.setmsgId(msgId);
		data.setSend("2");
		data.setSuccess(SpeendTime);
		data.setTime("" + times);
		if (Event == 1) {
			data.setWord(text);
			// Each handled Event posts message 0 with the row: the handler appends it to sqlData
			// on its own thread, which the list reads, and refreshes. An Event outside 1..4
			// posts nothing.
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (Event == 2) {
			data.setPicture(text);
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (Event == 3) {
			data.setVoice(text);
			data.setVoiceDurationn(voice);
			handler.sendMessage(handler.obtainMessage(0, data));
		} else if (Event == 4) {
			data.setEmotion(text);
			handler.sendMessage(handler.obtainMessage(0, data));
		}
	}

	/**
	 * The id is UserType + UserId + "+" + a random number in 0..999998 + "+" + a per-device
	 * counter. A stored counter of "41" yields "...+42", and "42" is saved back.
	 */
	public String MsgId(Context context, String UserId, String UserType) {
		String temp = (String) SPUtils.get(context, "msgId", "");
		String msgId = null;
		int Rand = rand.nextInt(999999);
		if (!"".equals(temp)) {
			msgId = UserType + UserId + "+" + Rand + "+"
					+ (Integer.parseInt(temp) + 1);// service+510号+938423+9
		} else {
			// With no stored counter the id ends in "+1" and "1" is saved, so the sequence starts
			// at 1.
			temp = "0";
			msgId = UserType + UserId + "+" + Rand + "+1";
		}
		// The stored value must stay an integer string, or every later call throws
		// NumberFormatException.
		SPUtils.put(context, "msgId", "" + (Integer.parseInt(temp) + 1));
		return msgId;
	}

}
