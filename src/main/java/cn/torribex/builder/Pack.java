/*
 * Static helpers turn numbers and text into the byte forms BinaryBuilder writes: fixed-width
 * little-endian unsigned integers and UTF-16LE strings. Each integer packer throws a
 * RuntimeException for values outside its width.
 */
package cn.torribex.builder;

import java.io.UnsupportedEncodingException;

public class Pack {
	
	public static final String ENCODE_UTF_8 = "UTF8";
	public static final String ENCODE_UTF_16LE = "UTF-16LE";
	
	public static byte[] packInt32To16Bit(Integer int32) {
    	if (int32 > 0xffff || int32 < 0)
    		throw new RuntimeException("packInt32To16Bit(): input not in 0 ~ 65535");
    	
    	byte[] byteArr = new byte[2];
    	
    	// Low byte first: 0x1234 gives {0x34, 0x12}; a null Integer fails on unboxing with a
    	// NullPointerException.
    	byteArr[0] = (byte)(int32 & 0xff);
    	byteArr[1] = (byte)(int32 >>> 8 & 0xff);
    	
    	return byteArr;
    }
    
    public static byte[] packLong32To32Bit(long long32) {
    	if (long32 > 0xffffffffL || long32 < 0)
    		throw new RuntimeException("packInt32To32Bit(): input not in 0 ~ 4294967295");
    	
    	byte[] byteArr = new byte[4];

    	for (int i = 0; i < byteArr.length; i ++) {
    		// Byte i takes bits 8i to 8i+7, so 258 gives {0x02, 0x01, 0x00, 0x00}.
    		byteArr[i] = (byte)(long32 >>> i*8 & 0xff);
    	}
    	
    	return byteArr;
    }
	
	public static byte[] packString(String str)
	{
		byte[] byteArr = null;
		
		try {
			// Null gives null, and UTF-16LE adds no byte-order mark or terminator.
			byteArr = str == null ? null : str.getBytes(ENCODE_UTF_16LE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return byteArr;
	}
	
	public static byte[] packInt32To8Bit(Integer int32) {
		if (int32 > 0xff || int32 < 0)
    		throw new RuntimeException("packInt32To8Bit(): input not in 0 ~ 255");
		
		byte[] byteArr = new byte[1];

		byteArr[0] = (byte)(int32 & 0xff);
		
		return byteArr;
	}
}
