/*
 * Provides little-endian integer readers and a UTF-16LE string reader for decoding binary packets,
 * plus mappings from vCard field types, follow flags and gender letters to stored codes. Every
 * reader fills a fixed-size buffer through readBinaryResp and assembles the value starting from
 * the low byte. The type mappers take an int array whose first element is skipped and whose later
 * elements are ordinals of VcardSecondaryType.
 */
package cn.torribex.parser;

import cn.torribex.builder.Key;
import cn.torribex.builder.VcardSecondaryType;
import cn.torribex.builder.Xms;
import cn.torribex.table.DBConst;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class Unpack extends Key
{
	public static final int HEX_HLEN = "0x".length();
	public static final int SEP_LEN = 1;
	public static final int SES_CLEN = 36;
	public static final int XMS_FLAG_CLEN = 2;
	public static final int XMS_MSG_CLEN = 43;

	public static final String XMS_MSG_HEADER = "XMS:";
	
	/**
	 * Looks only at fldType[1]: home gives 1, work gives 2, and anything else or a shorter array
	 * gives 3.
	 */
	public static int getContactMethodsType(int[] fldType)
	{
		int type = 3;
		if (fldType.length >= 2) {
			switch (VcardSecondaryType.values()[fldType[1]]) {
			case VST_HOME:
				type = 1;
				break;
			case VST_WORK:
				type = 2;
				break;
			default:
				type = 3;
				break;
			}
		}
		return type;
	}
	
	/**
	 * Work in fldType[1] gives 1; any other value, or no second element, gives 2.
	 */
	public static int getOrganizationsType(int[] fldType) 
	{
		int type = 2;
		if (fldType.length >= 2) {
			switch(VcardSecondaryType.values()[fldType[1]]) {
			case VST_WORK:
				type = 1;
				break;
			default:
				type = 2;
				break;
			}
		}
		return type;
	}
	
	/**
	 * Returns -1 as soon as a car, video, radio or assistant type appears. Otherwise the priority
	 * is pager 6, then cell 2, then fax: fax with work or alone gives 4, fax with home gives 5.
	 * After that, work gives 3, home gives 1, and no flag at all gives 7. For example, fax and
	 * home give codeTemp 5 and type 5; cell and work give 10 and type 2.
	 */
	public static int getPhoneType(int[] fldType)
	{
		// Secondary types are collected as bit flags, then mapped to a single phone type
		int codeTemp = 0;
		for (int i = 1; i < fldType.length; i++)
		{
			switch (VcardSecondaryType.values()[fldType[i]])
			{
			case VST_HOME:
				codeTemp += 1;
				break;
			case VST_WORK:
				codeTemp += 2;
				break;
			case VST_FAX:
				codeTemp += 4;
				break;
			case VST_CELL:
				codeTemp += 8;
				break;
			case VST_PAGER:
				codeTemp += 16;
				break;
			case VST_CAR:
			case VST_VIDEO:
			case VST_RADIO:
			case VST_ASSISTANT:
				return -1;
			default:
				break;
			}
		}
		int type;
		if ((codeTemp & 16) == 16)
		{
			type = 6;
		} else if ((codeTemp & 8) == 8)
		{
			type = 2;
		} else if ((codeTemp & 4) == 4)
		{
			if ((codeTemp & 2) == 2)
			{
				type = 4;
			} else if ((codeTemp & 1) == 1)
			{
				type = 5;
			} else
			{
				type = 4;
			}
		} else if ((codeTemp & 2) == 2)
		{
			type = 3;
		} else if ((codeTemp & 1) == 1)
		{
			type = 1;
		} else
		{
			type = 7;
		}
		return type;
	}
	
	// Integers are stored little-endian
	public static long readInt64(BufferedInputStream bis)
	{
		byte[] buf = new byte[8];
		readBinaryResp(bis, buf);
		
		long res = 0;
		// Walks from the most significant byte at index 7 down, shifting the result left one byte
		// at each step.
		for (int i = 7; i >= 0; i--) 
		{
			res *= 256;
			res += buf[i] & 0xff;
		}
		return res;
	}
		
	/**
	 * The result is unsigned, 0 to 4294967295, held in a long; bytes 01 02 00 00 give 0x0201 =
	 * 513.
	 */
	public static long readInt32(BufferedInputStream bis)
	{
		byte[] buf = new byte[4];
		readBinaryResp(bis, buf);
		
		long res = 0;
		for (int i = 3; i >= 0; i--) 
		{
			res *= 256;
			res += buf[i] & 0xff;
		}
		return res;
	}
	
	public static int readInt16(BufferedInputStream bis)
	{
		byte[] buf = new byte[2];
		readBinaryResp(bis, buf);
		// Unsigned, 0 to 65535; bytes 34 12 give 0x1234 = 4660.
		return (buf[1] & 0xff) * 256 + (buf[0] & 0xff);
	}
	
	public static int readInt8(BufferedInputStream bis)
	{
		byte[] buf = new byte[1];
		readBinaryResp(bis, buf);
		return buf[0] & 0xff;
	}
	
	/**
	 * bytelen counts bytes, not characters: UTF-16LE uses two bytes per character, so 6 bytes give
	 * a three-character string. Zero returns an empty string without touching the stream.
	 */
	public static String readString(BufferedInputStream bis, int bytelen)
	{
		String res = "";
		if (bytelen == 0) {
			return res;
		} else {
			byte[] buf = new byte[bytelen];
			readBinaryResp(bis, buf);
			try {
				res = new String(buf, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return res;
		}
	}
	
	/**
	 * Stops at end of stream without an error, leaving the unread tail of buf as zeros. An
	 * IOException is rethrown unchecked, so the parse fails instead of going on with zeros.
	 */
	public static void readBinaryResp(BufferedInputStream bis, byte[] buf)
	{
		try {
			int offset = 0;
			while (offset < buf.length) 
			{
				int numRead = 0;
				// read may return fewer bytes than requested, so the loop continues from the new
				// offset until buf is full.
				numRead = bis.read(buf, offset, buf.length - offset);
				if (numRead <= 0) {
					break;
				} else {
					offset += numRead;
				}
			}
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both flags give friends, only following gives follows, only follow_me gives fans, and
	 * neither gives unknown.
	 */
	public static int getRelation(boolean following, boolean follow_me) 
	{
		int relation = -1;
		if (following) {
			if (follow_me) {
				relation = DBConst.RELATION_FRIENDS;
			} else {
				relation = DBConst.RELATION_FOLLOWS;
			}
		} else {
			if (follow_me) {
				relation = DBConst.RELATION_FANS;
			} else {
				relation = DBConst.RELATION_UNKNOW;
			}
		}
		return relation;
	}
	
	/**
	 * The match is exact and case-sensitive: only lowercase "f" and "m" are recognized, and
	 * everything else maps to unknown.
	 */
	public static int getGender(String gender)
	{
		int res = -1;
		if (gender.equals("f")) {
			res = Xms.GENDER_FEMALE;
		} else if (gender.equals("m")) {
			res = Xms.GENDER_MALE;
		} else {
			res = Xms.GENDER_UNKNOWN;
		}
		return res;
	}
}
