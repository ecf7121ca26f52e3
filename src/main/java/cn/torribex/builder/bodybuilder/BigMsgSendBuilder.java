/*
 * Serialises a large message in one body: id, address, protocol, subject, file name, size,
 * duration, raw checksum, first and last offsets, then a length-prefixed chunk of body bytes. The
 * write order is the wire layout, so reordering the writes changes the format.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BigMsgSendBuilder extends BodyBuilder {


    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        long smsid =  par.getAsLong("SmsId");
        String number =  par.getAsString("SmsAddress");
        String subject =  par.getAsString("SmsSubject");

        String filename =  par.getAsString("SmsFileName");
        int size =  par.getAsInteger("ContentSize");
        int protocol =  par.getAsInteger("SmsProtocol");
        int duration =  par.getAsInteger("Duration");
        // The checksum is written with no length before it, so its size on the wire is whatever
        // array the caller put in CheckSum.
        byte[] checksum =  par.getAsByteArray("CheckSum");

        int first =  par.getAsInteger("OffsetFirst");
        int last =  par.getAsInteger("OffsetLast");

        byte[] body =  par.getAsByteArray("SmsBody");
        arros.write(this.packLong32To32Bit(smsid));
        arros.write(this.packInt32To16Bit((number.length()*2)));
        arros.write(this.packString(number));

        arros.write(this.packInt32To8Bit(protocol));
        arros.write(this.packInt32To16Bit((subject.length()*2)));
        arros.write(this.packString(subject));

        // Unlike the address and subject, the file name's doubled length goes through
        // packInt32To8Bit.
        arros.write(packInt32To8Bit((filename.length()*2)));
        arros.write(this.packString(filename));
        // size, first and last are ints widened to long for packLong32To32Bit.
        arros.write(packLong32To32Bit(size));

        arros.write(this.packInt32To16Bit(duration));
        arros.write(checksum);
        arros.write(packLong32To32Bit(first));
        arros.write(this.packLong32To32Bit(last));
        // This is a byte count, not a doubled char count; for example, a 1000-byte chunk writes
        // 1000.
        arros.write(this.packInt32To16Bit(body.length));
        arros.write(body);

        return arros.toByteArray();
    }
}
