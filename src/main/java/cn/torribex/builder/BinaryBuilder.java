/*
 * Serializes a command held in a ContentValues into one byte stream: a body from the builder
 * picked by the command number, preceded by a header of command, session id, transaction id and
 * body length. Anything thrown out of the steps in build is logged and makes it return null, but
 * an IOException inside buildHeader is only printed.
 */
package cn.torribex.builder;

import android.content.ContentValues;
import android.util.Log;

import cn.torribex.builder.bodybuilder.BodyBuilder;
import cn.torribex.builder.bodybuilder.BodyBuilderFactory;
import cn.torribex.error.log.ErrLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryBuilder extends Pack {
	private static final String TAG = "BinaryBuilder";

	public ByteArrayOutputStream build(ContentValues par)
	{
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();

			// First Body, then Header, because PDULen is known, after built the body.
			BodyBuilder bb = BodyBuilderFactory.create(par.getAsInteger(Key.CMDNAME));
			byte[] body = bb.buildBodyArray(par);

			// Writes into the caller's map, replacing any PDULEN it already held.
			par.put(Key.PDULEN, body.length);

			buildHeader(par, baos);

			baos.write(body);
		} catch (Throwable t) {
			Log.e(TAG, "build(): " + t.getMessage());
			ErrLog.getInstance().e(TAG, "build", t);
			baos = null;
		}

		return baos;
	}
	
	private void buildHeader(ContentValues par
			, ByteArrayOutputStream baos)
	{
		try {
			int cmd = par.getAsInteger(Key.CMDNAME);
			String sessId = par.getAsString(Key.SESSID);
			
			if (sessId == null)
			{
				throw new RuntimeException(String.format("buildHeader(): SessionId null with cmd %1$#04x", cmd));
			}
			
			baos.write(packInt32To16Bit(cmd));
			// No length prefix is written, so an 8-byte id makes the header 2+8+4+4 = 18 bytes.
			baos.write(sessId.getBytes(ENCODE_UTF_8));

			baos.write(packLong32To32Bit(par.getAsLong(Key.TRANID)));
			baos.write(packLong32To32Bit(par.getAsLong(Key.PDULEN)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
