/*
 * Holds one chat message or contact entry as a plain serializable value. It carries the sender
 * (author) and conversation (third) identity, the text, picture, voice, video and emotion
 * payloads, and the delivery and read flags. Each constructor fills a different subset of fields
 * and leaves the rest null or zero, so which getters return data depends on the constructor used.
 * GroupChat.add reads the fields through the getters to build a database row, and GroupChat.select
 * rebuilds an instance from that row with the 22-argument constructor. Setters can fill or change
 * any field later, and nothing is validated.
 */
package com.misanix.family.bean;

import java.io.Serializable;

public class ShowData implements Serializable
{

	private String wPicture;
	/**
	 * Delivery status as an int. GroupChat.add writes it to the Success column and
	 * GroupChat.select reads it back with getInt.
	 */
	private int Success;
	private String time;
	private String uid;
	private String Send;
	private String thirdId;
	private String thirdNick;
	private String thirdIcon;
	/**
	 * Stored in the database column AmsgId. GroupChat uses that column as the key for its
	 * duplicate check, updates and deletes.
	 */
	private String msgId;
	private String locality;
	private String A_locality;
	private String authorId;
	private String authorNick;
	private String authorIcon;
	private String word;
	private String picture;
	private String voice;
	/**
	 * GroupChat.add writes this only when voice is non-null, so a row without voice leaves the
	 * column out of the insert.
	 */
	private int voiceDurationn;
	private String video;
	private String emotion;
	private String name;
	private String authorType;
	private String nick;
	private String VideoUrl;
	/**
	 * Read flag as an int. GroupChat.Up_Read overwrites it in the database, matched by msgId.
	 */
	private int V_IsRead;
	/**
	 * Set only through setSortLetters. No constructor and no GroupChat method touches it.
	 */
	private String sortLetters;
	private String sign;
	private String mobile;
	private String type;
	private String picturePath;
	/**
	 * Set only through setStudentId. No constructor fills it.
	 */
	private String studentId;
	private int number;
	/**
	 * Numeric time, kept apart from the string field time. Only the last constructor and
	 * setTimestamp fill it, and GroupChat does not store it.
	 */
	private long timestamp;
	private String className;
	/**
	 * Starts at 0 for every constructor. Only the last constructor overrides it from an argument.
	 */
	private int ignore = 0;

	/**
	 * Leaves every field null or zero, for callers that fill the instance through setters.
	 */
	public ShowData()
	{
		super();
	}

	/**
	 * Fills exactly the fields GroupChat.select reads from a t_group_chat row. Profile fields such
	 * as nick, mobile and sortLetters, and also timestamp, stay unset.
	 */
	public ShowData(String wPicture, int success, String time, String uid, String send, String thirdId,
			String thirdNick, String thirdIcon, String msgId, String locality, String a_locality, String authorId,
			String authorNick, String authorIcon, String word, String picture, String voice, int voiceDurationn,
			String video, String emotion, String videoUrl, int v_IsRead)
	{
		super();
		this.wPicture = wPicture;
		Success = success;
		this.time = time;
		this.uid = uid;
		Send = send;
		this.thirdId = thirdId;
		this.thirdNick = thirdNick;
		this.thirdIcon = thirdIcon;
		this.msgId = msgId;
		this.locality = locality;
		A_locality = a_locality;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.word = word;
		this.picture = picture;
		this.voice = voice;
		this.voiceDurationn = voiceDurationn;
		this.video = video;
		this.emotion = emotion;
		VideoUrl = videoUrl;
		V_IsRead = v_IsRead;
	}

	/**
	 * Fills only the author, content, send, time and status fields. Conversation fields such as
	 * uid, thirdId and msgId stay null.
	 */
	public ShowData(String authorId, String authorNick, String authorIcon, String word, String picture, String voice,
			int voiceDurationn, String video, String send, String time, int success)
	{
		super();
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.word = word;
		this.picture = picture;
		this.voice = voice;
		this.voiceDurationn = voiceDurationn;
		this.video = video;
		Send = send;
		this.time = time;
		Success = success;
	}

	

	/**
	 * Matches the 22-argument constructor but has no uid, thirdId, thirdNick, thirdIcon, msgId or
	 * A_locality, so those stay null.
	 */
	public ShowData(String wPicture, String time, String send, String authorId, String authorNick, String authorIcon,
			String word, String picture, String voice, int voiceDurationn, String video, int success, String locality,
			String emotion, String videoUrl, int v_IsRead)
	{
		super();
		this.wPicture = wPicture;
		this.time = time;
		Send = send;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.word = word;
		this.picture = picture;
		this.voice = voice;
		this.voiceDurationn = voiceDurationn;
		this.video = video;
		Success = success;
		this.locality = locality;
		this.emotion = emotion;
		VideoUrl = videoUrl;
		V_IsRead = v_IsRead;
	}

	/**
	 * Adds the profile fields nick, picturePath, sign, mobile, type, name and authorType to the
	 * message fields. emotion, VideoUrl and V_IsRead stay unset.
	 */
	public ShowData(String nick, String picturePath, String sign, String mobile, String type, String signature,
			String name, String authorType, String wPicture, int success, String time, String uid, String send,
			String thirdId, String thirdNick, String thirdIcon, String msgId, String locality, String a_locality,
			String authorId, String authorNick, String authorIcon, String word, String picture, String voice,
			int voiceDurationn, String video)
	{
		super();
		this.nick = nick;
		this.picturePath = picturePath;
		this.sign = sign;
		this.mobile = mobile;
		this.type = type;
		this.sign = sign;
		this.name = name;
		this.authorType = authorType;
		this.wPicture = wPicture;
		Success = success;
		this.time = time;
		this.uid = uid;
		Send = send;
		this.thirdId = thirdId;
		this.thirdNick = thirdNick;
		this.thirdIcon = thirdIcon;
		this.msgId = msgId;
		this.locality = locality;
		A_locality = a_locality;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.word = word;
		this.picture = picture;
		this.voice = voice;
		this.voiceDurationn = voiceDurationn;
		this.video = video;

	}

	/**
	 * Fills conversation and author identity plus content and time. send, success, locality and
	 * the read flag stay null or zero.
	 */
	public ShowData(String uid, String thirdId, String thirdNick, String thirdIcon, String msgId, String authorId,
			String authorNick, String authorIcon, String word, String picture, String voice, int voiceDurationn,
			String video, String time)
	{
		super();
		this.uid = uid;
		this.thirdId = thirdId;
		this.thirdNick = thirdNick;
		this.thirdIcon = thirdIcon;
		this.msgId = msgId;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.word = word;
		this.picture = picture;
		this.voice = voice;
		this.voiceDurationn = voiceDurationn;
		this.video = video;
		this.time = time;
	}

	

	/**
	 * Takes time as a long into timestamp and leaves the string time null. It is the only
	 * constructor that sets number, className and ignore.
	 */
	public ShowData(String msgId, String authorId, String authorNick,long time, String authorIcon,
			String word,String authorType, String locality, int number,String className ,int ignore)
	{
		super();
		this.msgId = msgId;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.timestamp = time;
		this.authorIcon = authorIcon;
		this.word = word;
		this.authorType = authorType;
		// The locality argument goes into wPicture, so getLocality returns null here and
		// getwPicture returns the passed value.
		this.wPicture = locality;
		this.number = number;
		this.className = className;
		this.ignore=ignore;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getThirdId()
	{
		return thirdId;
	}

	public void setThirdId(String thirdId)
	{
		this.thirdId = thirdId;
	}

	public String getThirdNick()
	{
		return thirdNick;
	}

	public void setThirdNick(String thirdNick)
	{
		this.thirdNick = thirdNick;
	}

	public String getThirdIcon()
	{
		return thirdIcon;
	}

	public void setThirdIcon(String thirdIcon)
	{
		this.thirdIcon = thirdIcon;
	}

	public String getmsgId()
	{
		return msgId;
	}

	public void setmsgId(String msgId)
	{
		this.msgId = msgId;
	}

	public String getAuthorId()
	{
		return authorId;
	}

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	public String getAuthorNick()
	{
		return authorNick;
	}

	public void setAuthorNick(String authorNick)
	{
		this.authorNick = authorNick;
	}

	public String getAuthorIcon()
	{
		return authorIcon;
	}

	public void setAuthorIcon(String authorIcon)
	{
		this.authorIcon = authorIcon;
	}

	public String getWord()
	{
		return word;
	}

	public void setWord(String word)
	{
		this.word = word;
	}

	public String getPicture()
	{
		return picture;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	public String getVoice()
	{
		return voice;
	}

	public void setVoice(String voice)
	{
		this.voice = voice;
	}

	public int getVoiceDurationn()
	{
		return voiceDurationn;
	}

	public void setVoiceDurationn(int voiceDurationn)
	{
		this.voiceDurationn = voiceDurationn;
	}

	public String getVideo()
	{
		return video;
	}

	public void setVideo(String video)
	{
		this.video = video;
	}

	public String getSend()
	{
		return Send;
	}

	public void setSend(String send)
	{
		this.Send = send;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	/**
	 * Getter for Success without the get prefix. GroupChat.add calls it by this name to fill the
	 * Success column.
	 */
	public int Success()
	{
		return Success;
	}

	public void setSuccess(int success)
	{
		Success = success;
	}

	public String getwPicture()
	{
		return wPicture;
	}

	/**
	 * The parameter is named badge, but the value is stored in wPicture.
	 */
	public void setWPicture(String badge)
	{
		this.wPicture = badge;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAuthorType()
	{
		return authorType;
	}

	public void setAuthorType(String authorType)
	{
		this.authorType = authorType;
	}

	public String getNick()
	{
		return nick;
	}

	public void setNick(String nick)
	{
		this.nick = nick;
	}

	public String getPicturePath()
	{
		return picturePath;
	}

	public void setPicturePath(String picturePath)
	{
		this.picturePath = picturePath;
	}

	public String getSign()
	{
		return sign;
	}

	public void setSign(String sign)
	{
		this.sign = sign;
	}

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLocality()
	{
		return locality;
	}

	public void setLocality(String locality)
	{
		this.locality = locality;
	}

	public String getA_locality()
	{
		return A_locality;
	}

	public void setA_locality(String a_locality)
	{
		A_locality = a_locality;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getEmotion()
	{
		return emotion;
	}

	public void setEmotion(String emotion)
	{
		this.emotion = emotion;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getVideoUrl()
	{
		return VideoUrl;
	}

	public void setVideoUrl(String videoUrl)
	{
		VideoUrl = videoUrl;
	}

	public int getV_IsRead()
	{
		return V_IsRead;
	}

	public void setV_IsRead(int v_IsRead)
	{
		V_IsRead = v_IsRead;
	}

	public String getSortLetters()
	{
		return sortLetters;
	}

	public void setSortLetters(String sortLetters)
	{
		this.sortLetters = sortLetters;
	}

	public String getStudentId()
	{
		return studentId;
	}

	public void setStudentId(String studentId)
	{
		this.studentId = studentId;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int getIgnore()
	{
		return ignore;
	}

	public void setIgnore(int ignore)
	{
		this.ignore = ignore;
	}

	@Override
	public String toString()
	{
		// Writes all 35 fields, mobile and sign among them, on one line. Logging an instance
		// therefore outputs every value it holds.
		return "ShowData [studentId=" + studentId + ", VideoUrl=" + VideoUrl + ", timestamp=" + timestamp + ", number=" + number + ", nick=" + nick
				+ ", picturePath=" + picturePath + ", sign=" + sign + ", mobile=" + mobile + ", type=" + type + ", sortLetters=" + sortLetters + ", name="
				+ name + ", authorType=" + authorType + ", wPicture=" + wPicture + ", emotion=" + emotion + ", Success=" + Success + ", time=" + time
				+ ", uid=" + uid + ", Send=" + Send + ", thirdId=" + thirdId + ", thirdNick=" + thirdNick + ", thirdIcon=" + thirdIcon + ", msgId=" + msgId
				+ ", locality=" + locality + ", A_locality=" + A_locality + ", authorId=" + authorId + ", authorNick=" + authorNick + ", authorIcon="
				+ authorIcon + ", word=" + word + ", picture=" + picture + ", voice=" + voice + ", voiceDurationn=" + voiceDurationn + ", video=" + video
				+ ", V_IsRead=" + V_IsRead + ", className=" + className + ", ignore=" + ignore + "]";
	}
	
}
