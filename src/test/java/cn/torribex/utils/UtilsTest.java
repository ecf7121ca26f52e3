/*
 * Unit tests of the app's helpers. They cover MD5 digests and file reading, pinyin conversion and
 * initials matching, a length limit that weighs Chinese characters double, null-to-default
 * conversion, and the next 8 o'clock. One more test saves a picture that must come out under a
 * size bound into an image folder not yet made.
 */
package cn.torribex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void md5OfPathIsMd5OfContent() throws Exception {
		byte[] content = "hello".getBytes(StandardCharsets.US_ASCII);
		// The five bytes go to a temporary file, so the path-based helpers can be compared with
		// the array-based ones on the same content.
		File f = File.createTempFile("md5", ".bin");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();

		assertArrayEquals(content, StringUtil.readByteArrayFromFile(f.getPath()));
		// The digest text is 32 lowercase hex digits for the 16-byte digest, the same whether it
		// is taken from the path or from the bytes.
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
		// Initials and a leading prefix both match; the initials in the wrong order do not.
		assertTrue(util.match("ZHANGSAN", "ZS"));
		assertTrue(util.match("ZHANGSAN", "ZHANG"));
		assertFalse(util.match("ZHANGSAN", "SZ"));
	}

	@Test
	public void lengthLimitCountsChineseAsTwo() {
		SpannableStringBuilder nine = new SpannableStringBuilder("一二三四五六七八九");
		// Nine Chinese characters weigh 18 against a limit of 16: with false the result is 8, the
		// count of characters that fit, and with true it is -1.
		assertEquals(8, StringUtil.isEditableTextExceedsMax(nine, 16, false));
		assertEquals(-1, StringUtil.isEditableTextExceedsMax(nine, 16, true));
		// Seventeen letters go one past 16, giving 16; fourteen letters plus one Chinese character
		// weigh exactly 16, within the limit, so -1.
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
		// Whitespace anywhere is ignored, and null counts as equal to the empty string.
		assertTrue(StringUtil.equalsIgnoreWS(" 138 0000 ", "1380000"));
		assertTrue(StringUtil.equalsIgnoreWS(null, ""));
	}

	@Test
	public void next8amIsWithinADayAtEight() {
		long now = System.currentTimeMillis();
		long next = DateUtil.getNext8am();
		// The result must fall within the next 24 hours and at exactly 8:00 by hour and minute,
		// whatever the time is now.
		assertTrue(next > now && next <= now + 24L * 3600 * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(next);
		assertEquals(8, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal.get(Calendar.MINUTE));
	}

	/** JPEG's luminance quantization table, row by row. */
	private static final int[] LUMA = { 16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16,
			24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81,
			104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99 };

	/**
	 * A grey picture whose 8x8 blocks hold waves that JPEG keeps at quality 10 and drops at 9: its
	 * size jumps from about 5 KB to about 33 KB between those two qualities.
	 */
	private static Bitmap pictureJumpingPastTheWindow() {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Random random = new Random(5);
		// Each 8x8 block gets its own random set of waves, and the fixed seed makes every run draw
		// the same picture.
		for (int by = 0; by < 480; by += 8) {
			for (int bx = 0; bx < 640; bx += 8) {
				double[] grey = new double[64];
				// Starting at 1 leaves each block's mean at 128; only coefficients whose luminance
				// step is at most 24 are used, each with a chance of two in three.
				for (int i = 1; i < 64; i++) {
					if (LUMA[i] > 24 || random.nextInt(3) == 0) {
						continue;
					}
					// Between half the quantizer step of quality 10 and half that of quality 9.
					double amp = ((LUMA[i] * 500 + 50) / 100 + (LUMA[i] * 555 + 50) / 100) / 4.0 * (random.nextBoolean() ? 1 : -1);
					int u = i % 8, v = i / 8;
					for (int p = 0; p < 64; p++) {
						// Adds the inverse DCT basis of frequency u across and v down, scaled by
						// sqrt(0.5) for a zero frequency on either axis.
						grey[p] += amp / 4 * (u == 0 ? Math.sqrt(0.5) : 1) * (v == 0 ? Math.sqrt(0.5) : 1)
								* Math.cos((2 * (p % 8) + 1) * u * Math.PI / 16) * Math.cos((2 * (p / 8) + 1) * v * Math.PI / 16);
					}
				}
				for (int p = 0; p < 64; p++) {
					// Rounds around mid-grey 128 and clamps to 0..255, then writes an opaque pixel
					// with equal red, green and blue.
					int g = (int) Math.max(0, Math.min(255, Math.round(128 + grey[p])));
					picture.setPixel(bx + p % 8, by + p / 8, 0xff000000 | g << 16 | g << 8 | g);
				}
			}
		}
		return picture;
	}

	@Test
	public void aPictureSavesUnder30KbIntoTheImageFolderNotMadeYet() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "torribex/torribex image");
		// The image folder must not exist beforehand, so the save has to create it.
		assertFalse(folder.exists());
		Bitmap picture = pictureJumpingPastTheWindow();
		// The save runs on its own daemon thread and is awaited for at most 20 s, so a save that
		// never returns fails the test without keeping the JVM alive.
		FutureTask<String> save = new FutureTask<>(() -> UIUtil.saveImageToSDCard(picture, RuntimeEnvironment.getApplication(), false));
		Thread saver = new Thread(save);
		saver.setDaemon(true);
		saver.start();
		String path = save.get(20, TimeUnit.SECONDS);
		assertNotNull(path);
		File saved = new File(path);
		assertEquals(folder, saved.getParentFile());
		// The 20 KB bound lies between the picture's two sizes, so only a file that settles on the
		// smaller size passes.
		assertTrue(saved.length() > 0 && saved.length() < 20 * 1024);
	}
}
