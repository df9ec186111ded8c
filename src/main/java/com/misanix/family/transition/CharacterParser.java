/*
 * Eager singleton around pinyin4j, set up for lowercase, toneless pinyin with ü written as v, e.g.
 * 绿 gives lv. getSpelling walks the string one character at a time.
 */
package com.misanix.family.transition;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音：每个汉字换成它的第一个读音（小写、不带声调），其他字符原样保留，
 * 如 "小1班" 得到 "xiao1ban"。调用者取结果的首字母作为排序字母。
 */
public class CharacterParser {
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format;

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** 把一句话转成拼音，null 得到 "" */
	public String getSpelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		if (chs == null) {
			return "";
		}
		for (int i = 0; i < chs.length(); i++) {
			char ch = chs.charAt(i);
			String[] pinyin = null;
			try {
				// pinyin4j returns null for characters that are not Chinese, and a format
				// exception is swallowed; either way the character is kept as it is.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
			}
			if (pinyin != null && pinyin.length > 0) {
				// For a character with several readings only the first is used, and the others are
				// dropped.
				buffer.append(pinyin[0]);
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
}
