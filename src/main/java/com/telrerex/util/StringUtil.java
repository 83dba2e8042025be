package com.telrerex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(String str, boolean trim) {
		if (str == null) {
			return true;
		}
		return trim ? str.trim().length() == 0 : str.length() == 0;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss (可按字符串排序)
	 */
	public static String getCurrentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(new Date());
	}

	/**
	 * 汉字转换为拼音首字母(大写)，其它字符原样保留，如 "私人通讯录" -> "SRTXL"
	 */
	public static String converterToFirstSpell(String chines) {
		if (isEmpty(chines)) {
			return "#";
		}
		StringBuilder pinyinName = new StringBuilder();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		char[] nameChar = chines.toCharArray();
		for (int i = 0; i < nameChar.length; i++) {
			if (nameChar[i] > 128) {
				try {
					String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
					if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
						pinyinName.append(pinyin[0].charAt(0));
					} else {
						pinyinName.append(nameChar[i]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pinyinName.append(Character.toUpperCase(nameChar[i]));
			}
		}
		return pinyinName.toString();
	}
}
