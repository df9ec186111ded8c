/*
 * One row for a group or a group member, passed between the list, member, search and profile
 * screens through Intent extras, which is why it is Serializable. type is kept as text although
 * callers supply it as an int. sortLetters is not set by either constructor and must be filled
 * with setSortLetters before PinyinComparator sorts the item or getPositionForSection searches it,
 * since both read it without a null check.
 */
package com.misanix.family.bean;

import java.io.Serializable;

/**
 * 群或群成员的一行（群列表、成员列表、搜索、个人资料之间用 Intent 传递）。
 * type 按文字读："0" 家长，"1" 老师，"2" 园长。
 */
public class ChatLists implements Serializable {
	private String sign;
	private String groupId;
	private String type;
	private String locality;
	private String authorId;
	private String authorNick;
	private String authorIcon;
	private String mobile;
	private String sortLetters;

	public ChatLists() {
	}

	public ChatLists(String sign, String groupId, int type, String locality, String authorId,
			String authorNick, String authorIcon, String mobile) {
		this.sign = sign;
		this.groupId = groupId;
		// The int is stored as its decimal string, e.g. 1 becomes "1", so compare getType() with
		// strings, not numbers.
		this.type = "" + type;
		this.locality = locality;
		this.authorId = authorId;
		this.authorNick = authorNick;
		this.authorIcon = authorIcon;
		this.mobile = mobile;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getType() {
		return type;
	}

	public void setType(int type) {
		// Same conversion as the constructor; there is no setter that takes a String.
		this.type = "" + type;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorNick() {
		return authorNick;
	}

	public void setAuthorNick(String authorNick) {
		this.authorNick = authorNick;
	}

	public String getAuthorIcon() {
		return authorIcon;
	}

	public void setAuthorIcon(String authorIcon) {
		this.authorIcon = authorIcon;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
