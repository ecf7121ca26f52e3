/*
 * Builds a one-field body holding SyncType through packInt32To8Bit; the only sync type listed in
 * Xms, SYNC_TYPE_PROFILE, is 1.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DoSyncBuilder  extends BodyBuilder{
    public  byte[] buildBodyArray(ContentValues par) throws IOException{

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        arros.write(packInt32To8Bit(par.getAsInteger("SyncType")));

        return arros.toByteArray();
    }
}
