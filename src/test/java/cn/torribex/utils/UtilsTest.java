package cn.torribex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void md5OfPathIsMd5OfContent() throws Exception {
		byte[] content = "hello".getBytes(StandardCharsets.US_ASCII);
		File f = File.createTempFile("md5", ".bin");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();

		assertArrayEquals(content, StringUtil.readByteArrayFromFile(f.getPath()));
		assertEquals("5d41402abc4b2a76b9719d911017c592", StringUtil.getByteArrayMD5String(f.getPath()));
		assertEquals(StringUtil.getByteArrayMD5String(content), StringUtil.getByteArrayMD5String(f.getPath()));
		assertEquals(16, StringUtil.getByteArrayMD5(f.getPath()).length);
		assertArrayEquals(StringUtil.getByteArrayMD5(content), StringUtil.getByteArrayMD5(f.getPath()));
	}

	@Test
	public void pinyinOfChineseNameAndMatch() {
		assertEquals("ZHANGSAN", HanziToPinyin.getInstance().getPinyin("张三"));
		assertEquals("Tom LV", HanziToPinyin.getInstance().getPinyin("Tom 吕"));

		PinYinUtil util = new PinYinUtil();
		assertTrue(util.match("ZHANGSAN", "ZS"));
		assertTrue(util.match("ZHANGSAN", "ZHANG"));
		assertFalse(util.match("ZHANGSAN", "SZ"));
	}

	@Test
	public void lengthLimitCountsChineseAsTwo() {
		SpannableStringBuilder nine = new SpannableStringBuilder("一二三四五六七八九");
		assertEquals(8, StringUtil.isEditableTextExceedsMax(nine, 16, false));
		assertEquals(-1, StringUtil.isEditableTextExceedsMax(nine, 16, true));
		assertEquals(16, StringUtil.isEditableTextExceedsMax(new SpannableStringBuilder("abcdefghijklmnopq"), 16, false));
		assertEquals(-1, StringUtil.isEditableTextExceedsMax(new SpannableStringBuilder("abcdefghijklmn一"), 16, false));
	}

	@Test
	public void parseNullGivesEmptyOrZero() {
		assertEquals("", StringUtil.parseNull((String) null));
		assertEquals(Long.valueOf(0), StringUtil.parseNull((Long) null));
		assertEquals(Integer.valueOf(0), StringUtil.parseNull((Integer) null));
		long l = StringUtil.parseNull(5L);
		int i = StringUtil.parseNull(7);
		assertEquals(5L, l);
		assertEquals(7, i);
		assertTrue(StringUtil.equalsIgnoreWS(" 138 0000 ", "1380000"));
		assertTrue(StringUtil.equalsIgnoreWS(null, ""));
	}

	@Test
	public void next8amIsWithinADayAtEight() {
		long now = System.currentTimeMillis();
		long next = DateUtil.getNext8am();
		assertTrue(next > now && next <= now + 24L * 3600 * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(next);
		assertEquals(8, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal.get(Calendar.MINUTE));
	}
}
