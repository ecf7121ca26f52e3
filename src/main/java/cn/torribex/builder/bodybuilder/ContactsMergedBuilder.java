/*
 * Builds a body that holds only the merged-contact count from ContactsNum, passed through
 * packInt32To16Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ContactsMergedBuilder extends BodyBuilder{


    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        int  contactSyncCnt =  par.getAsInteger("ContactsNum");


            arros.write(packInt32To16Bit(contactSyncCnt));


        return arros.toByteArray() ;

    }
}
