/*
 * Checks the binary protocol against fixed bytes. BinaryBuilder turns a ContentValues request into
 * a header followed by a body. BinaryParser reads an HTTP header and then the framed reply that
 * follows it on the same stream.
 */
package cn.torribex.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import cn.torribex.builder.BinaryBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private static final String SESSION = "00000000-0000-0000-0000-000000000000";

	@Test
	public void loginRequestIsHeaderThenBody() {
		ContentValues cv = new ContentValues();
		cv.put("CmdNum", 7);
		cv.put("SessionID", SESSION);
		cv.put("TransID", 5L);
		cv.put("LoginType", 1);
		cv.put("Imei", "1");
		cv.put("UserText", "ab");
		cv.put("PassText", "");
		// Header: CmdNum 7 as two little-endian bytes, the session id's text bytes, then TransID 5
		// and the body length 13, four bytes each.
		byte[] pdu = new BinaryBuilder().build(cv).toByteArray();

		ByteArrayOutputStream want = new ByteArrayOutputStream();
		want.write(new byte[] {7, 0}, 0, 2);
		byte[] sess = SESSION.getBytes(StandardCharsets.UTF_8);
		want.write(sess, 0, sess.length);
		want.write(new byte[] {5, 0, 0, 0, 13, 0, 0, 0}, 0, 8);
		// Body: LoginType as one byte, then each string as a two-byte byte length followed by
		// UTF-16LE characters, so "1" takes 4 bytes, "ab" 6 and "" 2, and 1+4+6+2 = 13.
		want.write(new byte[] {1, 2, 0, '1', 0, 4, 0, 'a', 0, 'b', 0, 0, 0}, 0, 13);
		assertArrayEquals(want.toByteArray(), pdu);

		// Without a session id the builder gives no request at all.
		cv.remove("SessionID");
		assertNull(new BinaryBuilder().build(cv));
	}

	@Test
	public void loginReplyIsReadAfterItsHttpHeader() throws Exception {
		byte[] body = {0, 4, 0, 'o', 0, 'k', 0, 4, '4', 0, '2', 0};
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Content-Length counts the 10-byte frame header plus the 12-byte body, 22 in all.
		reply.write(("HTTP/1.0 200 OK\r\nContent-Length: " + (10 + body.length) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		// Frame header: command bytes 0x01 0x10, read as 0x1001, then TransID 9 and the body
		// length, each little-endian.
		reply.write(new byte[] {0x01, 0x10, 9, 0, 0, 0, (byte) body.length, 0, 0, 0});
		reply.write(body);
		// A second frame declares the same body length, but only two body bytes follow before the
		// stream ends.
		reply.write(new byte[] {0x01, 0x10, 9, 0, 0, 0, (byte) body.length, 0, 0, 0, 0, 4});
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(reply.toByteArray()));

		BinaryParser parser = new BinaryParser();
		ContentValues http = parser.parseHttpHeader(in, "test");
		assertEquals(200, (int) http.getAsInteger("StatusCode"));
		assertEquals(10 + body.length, (int) http.getAsInteger("ContentLength"));

		ContentValues res = parser.parse(in);
		assertEquals(0x1001, (int) res.getAsInteger("CmdNum"));
		assertEquals(9L, (long) res.getAsLong("TransID"));
		assertEquals(0, (int) res.getAsInteger("RespCode"));
		assertEquals("ok", res.getAsString("RespTxt"));
		assertEquals("42", res.getAsString("UserWeiboId"));
		// A body cut short of its PDULen yields no result.
		assertNull(parser.parse(in));
		// So does a connection that fails after the command's two bytes.
		InputStream failing = new InputStream() {
			private int sent = 0;

			@Override
			public int read() throws IOException {
				if (sent == 2)
					throw new IOException("Connection reset");
				return sent++ == 0 ? 0x01 : 0x10;
			}
		};
		assertNull(parser.parse(new BufferedInputStream(failing)));
	}
}
