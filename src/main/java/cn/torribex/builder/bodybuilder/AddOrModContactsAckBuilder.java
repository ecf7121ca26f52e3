/*
 * Builds an acknowledgement body: AckType, then GlobalId.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddOrModContactsAckBuilder extends BodyBuilder{


    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        int  ackType = par.getAsInteger("AckType");
        // getAsLong returns null for a missing key, and unboxing that null into long throws
        // NullPointerException.
        long  globalId = par.getAsLong("GlobalId");
        arros.write(packInt32To8Bit(ackType));
        arros.write(packLong32To32Bit(globalId));

        return arros.toByteArray() ;
    }
}
