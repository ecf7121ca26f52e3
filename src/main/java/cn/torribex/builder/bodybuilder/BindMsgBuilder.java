/*
 * Builds the bind body: platform, major, minor and build version, connection type, then Model with
 * its doubled length. BodyBuilderFactory uses it for both CMD_BIND and CMD_BIND_INITIAL, so the
 * two share this layout.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BindMsgBuilder extends  BodyBuilder{

    private static final String TAG = "BindMsgBuilder";
    public byte[] buildBodyArray(ContentValues par) throws IOException{

        ByteArrayOutputStream arros = new ByteArrayOutputStream();


        int majorVers =  par.getAsInteger("VersMajor");
        int minorVers =  par.getAsInteger("VersMinor");
        int buildVers =  par.getAsInteger("VersBuild");


        arros.write(packInt32To8Bit(par.getAsInteger("Platform")));
        arros.write(packInt32To8Bit(majorVers));
        arros.write(packInt32To8Bit(minorVers));
        // Only the build number uses packInt32To16Bit; the other version parts go through
        // packInt32To8Bit.
        arros.write(packInt32To16Bit(buildVers));
        arros.write(packInt32To8Bit(par.getAsInteger("ConnType")));

        String model = par.getAsString("Model");
        arros.write(packInt32To16Bit((model.length()*2)));
        arros.write(this.packString(model));

        return arros.toByteArray();

    }
}
