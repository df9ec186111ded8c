/*
 * Outgoing chat message with one content field filled among word, voice, emotion and picture. type
 * selects a private chat (1) or a group chat (2), and thirdId names the target. Every field has a
 * setter except video.
 */
package com.misanix.family.bean;

/**
 * 发出的一条聊天消息：type 1 单聊，2 群聊；word、voice、emotion、picture 只填一项。
 */
public class SendData {
	private String word;
	private String voice;
	private int voiceDuration;
	private String emotion;
	private String picture;
	/**
	 * With no setter, video can be filled only by deserialization.
	 */
	private String video;
	private String msgId;
	private int thirdId;
	private long uid;
	private int type;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getVoiceDuration() {
		return voiceDuration;
	}

	public void setVoiceDuration(int voiceDuration) {
		this.voiceDuration = voiceDuration;
	}

	public String getEmotion() {
		return emotion;
	}

	public void setEmotion(String emotion) {
		this.emotion = emotion;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getVideo() {
		return video;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getThirdId() {
		return thirdId;
	}

	public void setThirdId(int thirdId) {
		this.thirdId = thirdId;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
