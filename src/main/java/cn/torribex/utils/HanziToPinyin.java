/*
 * Converts text to pinyin one char at a time through pinyin4j, using a single output format shared
 * by one lazily created instance. getInstance is synchronized, so concurrent first calls build
 * just one instance. A character with no reading is copied unchanged.
 */
package cn.torribex.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into upper-case toneless pinyin ("张三" gives "ZHANGSAN", ü written V);
 * other characters are kept as they are. The favourites are ordered, sectioned and filtered on it.
 */
public class HanziToPinyin
{
	private static HanziToPinyin sInstance = null;
	private final HanyuPinyinOutputFormat mFormat;

	private HanziToPinyin()
	{
		mFormat = new HanyuPinyinOutputFormat();
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance()
	{
		if (sInstance == null)
			sInstance = new HanziToPinyin();
		return sInstance;
	}

	/**
	 * Null input gives an empty string.
	 */
	public String getPinyin(String input)
	{
		String s = StringUtil.parseNull(input);
		// Sized for about three letters per character to reduce regrowth.
		StringBuilder sb = new StringBuilder(s.length() * 3);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			String[] readings = null;
			try
			{
				// A format exception is swallowed; readings stays null and the character is kept.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			}
			catch (BadHanyuPinyinOutputFormatCombination e)
			{
			}
			// For a character with several readings, the first one returned is used.
			if (readings != null && readings.length > 0)
				sb.append(readings[0]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
