/*
 * Builds the active-change body: one value read from RespCode and passed through packInt32To8Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveChangeBuilder extends BodyBuilder {

    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        int  code = par.getAsInteger("RespCode");
        arros.write(packInt32To8Bit(code));
        return arros.toByteArray() ;
    }
}
