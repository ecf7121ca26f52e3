/*
 * Builds the update-check body from the platform and the three version parts, with the same
 * leading fields and order as BindMsgBuilder but without the connection type or model.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CheckUpdateBuilder extends BodyBuilder {

    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        int  platform = par.getAsInteger("Platform");
        int  versMajor = par.getAsInteger("VersMajor");
        int  versminor = par.getAsInteger("VersMinor");
        int  versbuild = par.getAsInteger("VersBuild");
        arros.write(packInt32To8Bit(platform));
        arros.write(packInt32To8Bit(versMajor));
        arros.write(packInt32To8Bit(versminor));
        // The build number uses packInt32To16Bit while the other three use packInt32To8Bit.
        arros.write(packInt32To16Bit(versbuild));
        return arros.toByteArray() ;

    }
}
