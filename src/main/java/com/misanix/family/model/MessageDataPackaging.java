/*
 * Fills one message-box row from stream i of a socket result and returns the same ShowData it was
 * given. The author id, nick and type come from the stream, and the message id from entry j, but
 * the timestamp and preview text always come from entry 0. The preview checks word, then picture,
 * voice and emotion, and each later non-empty field overwrites it. For example, a word "hi" plus a
 * picture gives "[图片]". Null or empty fields leave the row's earlier word untouched.
 */
package com.misanix.family.model;

import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;

import java.util.ArrayList;

/** 消息盒子通用数据封装 */
public class MessageDataPackaging {

	public ShowData ShowDataPackaging(ShowData showData, 
			ArrayList<SocketAccept.Result.Streams> arrayListData, 
			int i, String type, int j){
		showData.setAuthorId(arrayListData.get(i).getThirdId() + "");
		// Only the message id uses j, and every other field reads entry 0.
		showData.setmsgId(arrayListData.get(i).getData().get(j).getId() + "");
		showData.setAuthorNick(arrayListData.get(i).getThirdNick());
		showData.setAuthorType(type);
		showData.setTimestamp(arrayListData.get(i).getData().get(
				0).getTime());
		if (arrayListData.get(i).getData().get(0).getMessageChat()
				.getWord() != null) {
			if (!"".equals(arrayListData.get(i).getData().get(0).getMessageChat().getWord())) {
				showData.setWord(arrayListData.get(i).getData().get(0).getMessageChat()
						.getWord());
			}
		}
		if (arrayListData.get(i).getData().get(0).getMessageChat()
				.getPicture() != null) {
			if (!"".equals(arrayListData.get(i).getData().get(0).getMessageChat()
					.getPicture())) {
				showData.setWord("[图片]");
			}
		}
		if (arrayListData.get(i).getData().get(0).getMessageChat()
				.getVoice() != null) {
			if (!"".equals(arrayListData.get(i).getData().get(0).getMessageChat()
					.getVoice())) {
				showData.setWord("[语音]");
			}
		}
		if (arrayListData.get(i).getData().get(0).getMessageChat()
				.getEmotion() != null) {
			if (!"".equals(arrayListData.get(i).getData().get(0).getMessageChat()
					.getEmotion())) {
				showData.setWord("[表情]");
			}
		}
		return showData;
	}
}
