/*
 * Packs Imsi, Imei and Model from the values, in that order, each written as a length followed by
 * the string.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveMsgBuilder extends BodyBuilder{



    public  byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        String imsi = par.getAsString("Imsi");
        String imei = par.getAsString("Imei");
        String model = par.getAsString("Model");
        // Each length is the string's char count doubled; for example, a 15-char IMEI writes 30. A
        // null string throws NullPointerException at length(). Model's length alone uses
        // packInt32To16Bit.
        arros.write(packInt32To8Bit((imsi.length()*2)));
        arros.write(packString(imsi));
        arros.write(packInt32To8Bit(imei.length()*2));
        arros.write(packString(imei));
        arros.write(packInt32To16Bit((model.length()*2)));
        arros.write(packString(model));

        return arros.toByteArray() ;
    }
}
