/*
 * Decodes binary response packets and HTTP response headers into ContentValues maps. parse reads a
 * fixed header through the little-endian readers in Unpack: a 16-bit command number, a 32-bit
 * transaction id and a 32-bit body length. It then copies exactly that many body bytes into memory
 * and hands them to the body parser chosen by command number, merging the header keys into the
 * result. parseHttpHeader scans CRLF-terminated lines up to the blank line and keeps only the
 * content length and status code. parseFieldContent rewrites one contact field, already stored in
 * a map and keyed by two indexes, into typed entries.
 */
package cn.torribex.parser;

import android.content.ContentValues;
import android.util.Log;

import cn.torribex.builder.VcardPrimaryType;
import cn.torribex.error.log.ErrLog;
import cn.torribex.parser.bodyparser.BiBodyParser;
import cn.torribex.parser.bodyparser.BodyParserFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BinaryParser extends Unpack
{
	private static final String TAG = "BinaryParser";
	
	public static final String CONTENT_LENGTH = "Content-Length:";
	public static final String HTTP = "HTTP";
	
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	
	/**
	 * Returns null instead of throwing: any Throwable from the header read, the body read or the
	 * body parser is printed and logged. On success the map holds the header keys CmdNum, TransID
	 * and PDULen, plus the body keys when a parser exists. Because of putAll, header values
	 * override body keys of the same name.
	 */
	public ContentValues parse(BufferedInputStream bis)
	{
		try {
			ContentValues headerCV = parseHeader(bis);
			
			BiBodyParser bbp = BodyParserFactory.create(headerCV.getAsInteger("CmdNum"));
			if (bbp != null)
			{
				long pdulen = headerCV.getAsLong("PDULen");
				// PDULen comes from an unsigned 32-bit read, so it can exceed int range; this
				// check keeps the later int casts valid.
				if (pdulen < 0 || pdulen > Integer.MAX_VALUE)
				{
					throw new IOException("PDU length out of range: " + pdulen);
				}
				// Initial capacity is capped at 8192, so a large declared length does not allocate
				// everything up front; the buffer grows as data arrives.
				ByteArrayOutputStream content = new ByteArrayOutputStream((int)Math.min(pdulen, DEFAULT_BUFFER_SIZE));
				byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
				
				long offset = 0;
				while (offset < pdulen)
				{
					// read may return fewer bytes than asked, so the loop counts bytes until
					// exactly pdulen are taken and never reads past this body into the next
					// packet. For pdulen 20000 the reads ask for 8192, 8192, then 3616.
					int number = bis.read(chunk, 0, (int)Math.min(chunk.length, pdulen - offset));
					if (number < 0)
					{
						throw new IOException("Unexpected end of stream after " + offset + " of " + pdulen + " bytes");
					}
					content.write(chunk, 0, number);
					offset += number;
				}
				byte[] contentByteArray = content.toByteArray();

				// The body parser works on an in-memory copy, so it cannot consume bytes beyond
				// this packet from the shared stream.
				BufferedInputStream contentStream = new BufferedInputStream(new ByteArrayInputStream(contentByteArray));
				ContentValues bodyCV = bbp.parseBody(contentStream);
				bodyCV.putAll(headerCV);
				// Leftover bytes mean the body parser read less than PDULen declared; they are
				// only logged and then dropped.
				if (contentStream.available() > 0) {
					Log.w(TAG, "Additional response exist for cmd " + headerCV.getAsInteger("CmdNum") + 
							" pdulen " + pdulen + " available() " + contentStream.available());
				}
				contentStream.close();
				contentByteArray = null;
				return bodyCV;
			}
			// No body parser for this command: only the header is returned
			return headerCV;
		} catch (Throwable e) {
			e.printStackTrace();
			ErrLog.getInstance().e(TAG, "parse", e);
		}
		return null;
	}
	
	/**
	 * Reads one byte at a time so that no byte past the header's blank line is consumed from rd. A
	 * line ends at CR LF and is decoded without those two bytes, using the platform default
	 * charset. End of stream returns whatever has been collected. Lines other than Content-Length
	 * and the HTTP status line are ignored, and prefixes match without regard to case. A malformed
	 * number throws NumberFormatException.
	 */
	public ContentValues parseHttpHeader(BufferedInputStream rd, String tag) throws NumberFormatException, IOException
	{
		ContentValues res = new ContentValues();
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    int current = 0;
	    int previous = 0;
	    String  line;
	    while (true)
	    {
	        current = rd.read();
	        if (current == -1)
	        {
	        	return res;
	        }
	        stream.write(current);
	        if (previous == 0x0d && current == 0x0a)
	        {
	        	line = new String(stream.toByteArray(), 0, stream.toByteArray().length - 2);
	        	stream.reset();
	        	// An empty line is the blank line that separates the headers from the body.
	        	if (line.length() == 0) {
	        		return res;
	        	}
	        	
	        	if (prefixExist(line, CONTENT_LENGTH)) {
	        		res.put("ContentLength", parseContentLength(line));
	        	} else if (prefixExist(line, HTTP)) {
	        		res.put("StatusCode", parseStatusCode(line));
	        	}
	        }
	        previous = current;
	    }
	}
	
	private boolean prefixExist(String line, String label)
	{
		if (line == null || label == null)
		{
			return false;
		}
		if (line.length() < label.length())
		{
			return false;
		}
		
		return line.substring(0, label.length()).equalsIgnoreCase(label);
	}
	
	private ContentValues parseHeader(BufferedInputStream bis)
	{
		ContentValues CV = new ContentValues();
		
		int cmd = readInt16(bis);
		long transId = readInt32(bis);
		long pduLen = readInt32(bis);
		
		CV.put("CmdNum", cmd);
		CV.put("TransID", transId);
		CV.put("PDULen", pduLen);
		
		return CV;		
	}
	
	/**
	 * Looks up the primary type under ctaIndex-indexFldTypeVal0 and the raw bytes under
	 * ctaIndex-FldContentindex; for ctaIndex 2 and index 5 these are "2-5FldTypeVal0" and
	 * "2-FldContent5". The type's ordinal selects the layout. Structured types are read as
	 * consecutive fields, each a 16-bit little-endian byte count followed by that many bytes of
	 * UTF-16LE text, and stored under new keys beside the raw bytes.
	 */
	public void parseFieldContent(ContentValues res, int ctaIndex, int index)
	{
		int ptype = res.getAsInteger(ctaIndex + "-" + index + "FldTypeVal" + 0);
		byte[] contentArr = res.getAsByteArray(ctaIndex + "-" + "FldContent" + index);
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(contentArr), DEFAULT_BUFFER_SIZE);
		String pobox, extension, street, zip, city, state, country;
		int imtype;
		String account;
		String company, title;
		switch (VcardPrimaryType.values()[ptype])
		{
		// Seven length-prefixed strings in fixed order: PO box, extension, street, zip, city,
		// state, country.
		case VPT_ADR:
			int poboxLen = readInt16(bis);
			pobox = readString(bis, poboxLen);
			
			int extenLen = readInt16(bis);
			extension = readString(bis, extenLen);
			
			int streetLen = readInt16(bis);
			street = readString(bis, streetLen);
			
			int zipLen = readInt16(bis);
			zip = readString(bis, zipLen);
			
			int cityLen = readInt16(bis);
			city = readString(bis, cityLen);
			
			int stateLen = readInt16(bis);
			state = readString(bis, stateLen);
			
			int countryLen = readInt16(bis);
			country = readString(bis, countryLen);

			res.put(ctaIndex + "-" + "Pobox" + index, pobox);
			res.put(ctaIndex + "-" + "Extension" + index, extension);
			res.put(ctaIndex + "-" + "Street" + index, street);
			res.put(ctaIndex + "-" + "Zip" + index, zip);
			res.put(ctaIndex + "-" + "City" + index, city);
			res.put(ctaIndex + "-" + "State" + index, state);
			res.put(ctaIndex + "-" + "Country" + index, country);
			break;
		case VPT_IM_ADDR:
			// The IM type is a bare 16-bit number with no string after it; the length-prefixed
			// account follows it.
			imtype = readInt16(bis);
			int accountLen = readInt16(bis);
			account = readString(bis, accountLen);
			res.put(ctaIndex + "-" + "IMType" + index, imtype);
			res.put(ctaIndex + "-" + "IMAccount" + index, account);
			break;
		case VPT_ORG_TITLE:
			int companyLen = readInt16(bis);
			company = readString(bis, companyLen);
			int titleLen = readInt16(bis);
			title = readString(bis, titleLen);
			res.put(ctaIndex + "-" + "Company" + index, company);
			res.put(ctaIndex + "-" + "Title" + index, title);
			break;
		default:
			// A plain field is the whole byte array read as UTF-16LE, and the text replaces the
			// bytes under the same key.
			String content = "";
			try {
				content = new String(contentArr, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			res.remove(ctaIndex + "-" + "FldContent" + index);
			res.put(ctaIndex + "-" + "FldContent" + index, content);
			break;
		}
	}
	
	public int parseContentLength(String line)
	{
		// "Content-Length: 512" gives 512: the label is skipped by its length and the surrounding
		// spaces are trimmed.
		return Integer.valueOf(line.substring(CONTENT_LENGTH.length()).trim());
	}
	
	/**
	 * For "HTTP/1.1 200 OK", the text after the first space is "200 OK", and the code before the
	 * next space is 200; "HTTP/1.0 200" with no reason phrase gives 200 too.
	 */
	public int parseStatusCode(String line)
	{
		int end = line.indexOf(' ');
		// substring keeps the leading space, which trim then removes.
		String strCode = line.substring(end).trim();
		end = strCode.indexOf(' ');
		if (end < 0)
			end = strCode.length();
		return Integer.valueOf(strCode.substring(0, end).trim());
	}
}
