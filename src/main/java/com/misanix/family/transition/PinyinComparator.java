/*
 * Orders ChatLists by sortLetters and puts "#" after every letter, which plain string order would
 * not do because '#' (35) sorts before 'A' (65).
 */
package com.misanix.family.transition;

import com.misanix.family.bean.ChatLists;

import java.util.Comparator;

/**
 * 按拼音首字母排序：A 到 Z，"#"（非字母开头）排在最后。
 */
public class PinyinComparator implements Comparator<ChatLists> {

	public int compare(ChatLists o1, ChatLists o2) {
		if (o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#")) {
			return 1;
		} else if (!o1.getSortLetters().equals("#") && o2.getSortLetters().equals("#")) {
			return -1;
		} else {
			// Otherwise ordinary string order, which is case-sensitive, so lowercase letters would
			// follow all uppercase ones.
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
