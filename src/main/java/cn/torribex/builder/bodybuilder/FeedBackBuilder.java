/*
 * Builds the feedback body: the SmsBody text preceded by its doubled char count.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FeedBackBuilder extends BodyBuilder {
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        String body = par.getAsString("SmsBody");

        // The length goes through packLong32To32Bit rather than a 16-bit pack; for example, 100
        // chars writes 200.
        arros.write(packLong32To32Bit(body.length()*2));
        arros.write(packString(body));

        return arros.toByteArray() ;
    }
}
