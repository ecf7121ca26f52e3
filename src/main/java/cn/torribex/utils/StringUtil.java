/*
 * Holds string helpers: null defaults, white space handling including U+3000, file reading with
 * MD5 digests as hex, a weighted length limit, and emoticon rendering. The emoticon code works
 * from the two parallel arrays, which getEmoticonMap turns once into a code-to-drawable map.
 * splitEmoticons cuts text into pieces using that map. translateToEditable lays image spans over
 * the code pieces. translateToEditableWithMaxWidth measures the same pieces to cut the text before
 * rendering.
 */
package cn.torribex.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import cn.torribex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StringUtil
{
	/**
	 * Its measured width is kept free at the end of a cut text.
	 */
	private static final String ELLIPSIS = "...";

	/**
	 * The emoticon faces, in the order of the picker grid; EMOTICON_TEXT[i] is the code that
	 * stands for EMOTICON_DRAW[i] in a message body.
	 */
	public static final int[] EMOTICON_DRAW = new int[] {
			R.drawable.aini, R.drawable.aixin, R.drawable.aixinchuandi, R.drawable.aoteman,
			R.drawable.baibai, R.drawable.beishang, R.drawable.bigun, R.drawable.bishi,
			R.drawable.bizui, R.drawable.buyao, R.drawable.chanzui, R.drawable.chijin,
			R.drawable.dahaqi, R.drawable.dangao, R.drawable.dianying, R.drawable.ding,
			R.drawable.feiji, R.drawable.fengshan, R.drawable.fuyun, R.drawable.ganbei,
			R.drawable.ganmao, R.drawable.geili, R.drawable.good, R.drawable.guzhang,
			R.drawable.haha, R.drawable.haixiu, R.drawable.han, R.drawable.hehe, R.drawable.heixian,
			R.drawable.heng, R.drawable.hongsidai, R.drawable.hua, R.drawable.huatong,
			R.drawable.huaxin, R.drawable.hufeng, R.drawable.jiong, R.drawable.kaifei,
			R.drawable.keai, R.drawable.kelian, R.drawable.ku, R.drawable.kun, R.drawable.lai,
			R.drawable.landelini, R.drawable.lazhu, R.drawable.lei, R.drawable.liwu,
			R.drawable.luoye, R.drawable.lvsidai, R.drawable.maozi, R.drawable.meng,
			R.drawable.nanhai, R.drawable.nu, R.drawable.numa, R.drawable.nvhai, R.drawable.ok,
			R.drawable.qian, R.drawable.qiche, R.drawable.qinqin, R.drawable.quantou, R.drawable.ruo,
			R.drawable.shachenbao, R.drawable.shangxin, R.drawable.shengbing, R.drawable.shenma,
			R.drawable.shiwang, R.drawable.shixi, R.drawable.shouji, R.drawable.shoutao,
			R.drawable.shuai, R.drawable.shuai4, R.drawable.shudaizi, R.drawable.shuijiao,
			R.drawable.sikao, R.drawable.taikaixin, R.drawable.taiyang, R.drawable.touxiao,
			R.drawable.tu, R.drawable.tuzi, R.drawable.wabishi, R.drawable.wangqiu,
			R.drawable.weifeng, R.drawable.weiguan, R.drawable.weiqu, R.drawable.weiwu,
			R.drawable.wennuanmaozi, R.drawable.woshou, R.drawable.xi, R.drawable.xiayu,
			R.drawable.xigua, R.drawable.xiongmao, R.drawable.xixi, R.drawable.xu, R.drawable.xuehua,
			R.drawable.xueren, R.drawable.ye, R.drawable.yinyue, R.drawable.yiwen,
			R.drawable.youhengheng, R.drawable.yueliang, R.drawable.yun, R.drawable.zan,
			R.drawable.zhaoxiangji, R.drawable.zhi, R.drawable.zhong, R.drawable.zhouma,
			R.drawable.zhuakuang, R.drawable.zhutou, R.drawable.zixingche, R.drawable.zuicha,
			R.drawable.zuoguilian, R.drawable.zuohengheng, R.drawable.zuqiu
	};

	/**
	 * Must have as many entries as EMOTICON_DRAW. getEmoticonMap reads EMOTICON_DRAW[i] for each
	 * index of this array, so an extra code here throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] EMOTICON_TEXT = new String[] {
			"[aini]", "[aixin]", "[aixinchuandi]", "[aoteman]", "[baibai]", "[beishang]", "[bigun]",
			"[bishi]", "[bizui]", "[buyao]", "[chanzui]", "[chijin]", "[dahaqi]", "[dangao]",
			"[dianying]", "[ding]", "[feiji]", "[fengshan]", "[fuyun]", "[ganbei]", "[ganmao]",
			"[geili]", "[good]", "[guzhang]", "[haha]", "[haixiu]", "[han]", "[hehe]", "[heixian]",
			"[heng]", "[hongsidai]", "[hua]", "[huatong]", "[huaxin]", "[hufeng]", "[jiong]",
			"[kaifei]", "[keai]", "[kelian]", "[ku]", "[kun]", "[lai]", "[landelini]", "[lazhu]",
			"[lei]", "[liwu]", "[luoye]", "[lvsidai]", "[maozi]", "[meng]", "[nanhai]", "[nu]",
			"[numa]", "[nvhai]", "[ok]", "[qian]", "[qiche]", "[qinqin]", "[quantou]", "[ruo]",
			"[shachenbao]", "[shangxin]", "[shengbing]", "[shenma]", "[shiwang]", "[shixi]",
			"[shouji]", "[shoutao]", "[shuai]", "[shuai4]", "[shudaizi]", "[shuijiao]", "[sikao]",
			"[taikaixin]", "[taiyang]", "[touxiao]", "[tu]", "[tuzi]", "[wabishi]", "[wangqiu]",
			"[weifeng]", "[weiguan]", "[weiqu]", "[weiwu]", "[wennuanmaozi]", "[woshou]", "[xi]",
			"[xiayu]", "[xigua]", "[xiongmao]", "[xixi]", "[xu]", "[xuehua]", "[xueren]", "[ye]",
			"[yinyue]", "[yiwen]", "[youhengheng]", "[yueliang]", "[yun]", "[zan]", "[zhaoxiangji]",
			"[zhi]", "[zhong]", "[zhouma]", "[zhuakuang]", "[zhutou]", "[zixingche]", "[zuicha]",
			"[zuoguilian]", "[zuohengheng]", "[zuqiu]"
	};

	/**
	 * Built on first use by getEmoticonMap, under the class lock.
	 */
	private static HashMap<String, Integer> sEmoticonMap = null;

	public static String parseNull(String s)
	{
		return s == null ? "" : s;
	}

	public static Long parseNull(Long l)
	{
		return l == null ? Long.valueOf(0) : l;
	}

	public static Integer parseNull(Integer i)
	{
		return i == null ? Integer.valueOf(0) : i;
	}

	/**
	 * String.trim removes only characters up to U+0020. A string made only of U+3000 therefore
	 * counts as not blank here, while customTrim would empty it.
	 */
	public static boolean isNotBlank(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Trims white space at both ends, the ideographic space U+3000 included.
	 */
	public static String customTrim(String s)
	{
		int start = 0;
		int end = s.length();
		while (start < end && isWhite(s.charAt(start)))
			start++;
		// end > start stops the second scan at the first, so an all-white string gives "".
		while (end > start && isWhite(s.charAt(end - 1)))
			end--;
		return s.substring(start, end);
	}

	private static boolean isWhite(char c)
	{
		// isSpaceChar adds the Unicode space separators, such as U+3000 and the no-break space,
		// which isWhitespace leaves out.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	/**
	 * Null counts as empty, and white space anywhere is ignored: "138 0000" equals "1380000".
	 */
	public static boolean equalsIgnoreWS(String a, String b)
	{
		return removeWS(parseNull(a)).equals(removeWS(parseNull(b)));
	}

	private static String removeWS(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			if (!isWhite(s.charAt(i)))
				sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * As with Arrays.copyOfRange, a to beyond the array's length pads the result with zeros.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to)
	{
		return Arrays.copyOfRange(original, from, to);
	}

	/**
	 * Returns the whole file, or null when it cannot be read.
	 */
	public static byte[] readByteArrayFromFile(String path)
	{
		File file = new File(path);
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// Sized from the file length at open time.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			// Reads until the array is full or read returns -1 at end of stream. If the file grew
			// after the size was taken, only that many bytes are returned.
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			// A file that turned out shorter than its length is returned at the bytes actually
			// read.
			return off == data.length ? data : copyOfRange(data, 0, off);
		}
		catch (IOException e)
		{
			// A missing file raises FileNotFoundException, an IOException, and so also gives null.
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * The 16-byte MD5 digest of data.
	 */
	public static byte[] getByteArrayMD5(byte[] data)
	{
		try
		{
			// A returned null flows on to toHex, which passes it through.
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * The MD5 digest of the file's content, or null when the file cannot be read.
	 */
	public static byte[] getByteArrayMD5(String path)
	{
		byte[] content = readByteArrayFromFile(path);
		return content == null ? null : getByteArrayMD5(content);
	}

	/**
	 * The MD5 digest of data as 32 lower-case hex digits.
	 */
	public static String getByteArrayMD5String(byte[] data)
	{
		return toHex(getByteArrayMD5(data));
	}

	/**
	 * The MD5 digest of the file's content as 32 lower-case hex digits.
	 */
	public static String getByteArrayMD5String(String path)
	{
		return toHex(getByteArrayMD5(path));
	}

	private static String toHex(byte[] b)
	{
		// Null passes through, so an unreadable file gives a null hex string.
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			// The & 0xf removes the sign extension of negative bytes. For example, 0xAB (-85) >> 4
			// is -6, and & 0xf gives 10, written 'a'; the low nibble 0xB gives 'b'.
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * Counts the text against max, an ASCII character as 1 and any other as 2 (both as 1 when
	 * noDiff is set). Returns the offset of the first character that goes past max, where the
	 * text is to be cut, or -1 when the text fits.
	 */
	public static int isEditableTextExceedsMax(Editable content, int max, boolean noDiff)
	{
		// For example, with max 5 and "ab中文", the counts are 1, 2, 4, 6. The limit is first passed
		// at index 3, so the text is cut before 文.
		int count = 0;
		for (int i = 0; i < content.length(); i++)
		{
			char c = content.charAt(i);
			count += (noDiff || c < 0x80) ? 1 : 2;
			if (count > max)
				return Character.isLowSurrogate(c) ? i - 1 : i;
		}
		return -1;
	}

	private static synchronized HashMap<String, Integer> getEmoticonMap()
	{
		if (sEmoticonMap == null)
		{
			sEmoticonMap = new HashMap<String, Integer>();
			for (int i = 0; i < EMOTICON_TEXT.length; i++)
				sEmoticonMap.put(EMOTICON_TEXT[i], Integer.valueOf(EMOTICON_DRAW[i]));
		}
		return sEmoticonMap;
	}

	/**
	 * Splits text into pieces: an emoticon code is one piece, any other character is one piece.
	 */
	private static List<String> splitEmoticons(String text)
	{
		// For example, "x[ok]y" gives "x", "[ok]", "y". For "[[ok]", the first '[' reaches
		// "[[ok]", which is no code, so "[" stands alone and "[ok]" follows.
		HashMap<String, Integer> map = getEmoticonMap();
		List<String> pieces = new ArrayList<String>();
		int i = 0;
		while (i < text.length())
		{
			int end = i + 1;
			if (text.charAt(i) == '[')
			{
				int close = text.indexOf(']', i);
				// An unknown bracketed text such as "[abc]" is not grouped. Its '[' becomes one
				// piece and scanning resumes at the next char.
				if (close > 0 && map.containsKey(text.substring(i, close + 1)))
					end = close + 1;
			}
			pieces.add(text.substring(i, end));
			i = end;
		}
		return pieces;
	}

	/**
	 * Shows each emoticon code of text as its face, emoticonDp wide and high.
	 */
	public static Editable translateToEditable(String text, Context context, float emoticonDp)
	{
		String s = parseNull(text);
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		HashMap<String, Integer> map = getEmoticonMap();
		int size = UIUtil.getPixel(emoticonDp, context);
		// The pieces join back into s, so pos is each piece's offset in the builder.
		int pos = 0;
		for (String piece : splitEmoticons(s))
		{
			Integer id = map.get(piece);
			if (id != null)
			{
				Drawable d = context.getResources().getDrawable(id.intValue());
				d.setBounds(0, 0, size, size);
				// The span only covers the code, so the Editable still holds the code's text under
				// the image.
				ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), pos, pos + piece.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			pos += piece.length();
		}
		return ssb;
	}

	/**
	 * As translateToEditable, cut with "..." so that it fits in maxWidth pixels of the TextView.
	 */
	public static Editable translateToEditableWithMaxWidth(String text, Context context, float emoticonDp,
			int maxWidth, TextView tv)
	{
		String s = parseNull(text);
		Paint paint = tv.getPaint();
		HashMap<String, Integer> map = getEmoticonMap();
		int size = UIUtil.getPixel(emoticonDp, context);
		List<String> pieces = splitEmoticons(s);
		float[] widths = new float[pieces.size()];
		float total = 0;
		for (int i = 0; i < widths.length; i++)
		{
			String piece = pieces.get(i);
			// An emoticon counts as its square size in pixels; any other piece is measured with
			// the view's paint.
			widths[i] = map.containsKey(piece) ? size : paint.measureText(piece);
			total += widths[i];
		}
		if (total <= maxWidth)
			return translateToEditable(s, context, emoticonDp);

		float room = maxWidth - paint.measureText(ELLIPSIS);
		StringBuilder sb = new StringBuilder();
		float used = 0;
		// Stops at the first piece that does not fit, so an emoticon is never split. For example,
		// with maxWidth 100, an ellipsis of 12 and pieces of 30 each, the room is 88 and two
		// pieces fit (60); a third would make 90.
		for (int i = 0; i < widths.length && used + widths[i] <= room; i++)
		{
			used += widths[i];
			sb.append(pieces.get(i));
		}
		return translateToEditable(sb.append(ELLIPSIS).toString(), context, emoticonDp);
	}
}
