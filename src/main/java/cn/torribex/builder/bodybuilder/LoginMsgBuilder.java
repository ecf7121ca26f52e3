/*
 * Builds the login body: login type, then IMEI, user text and password text, each string preceded
 * by its char count doubled through packInt32To16Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LoginMsgBuilder extends BodyBuilder{


   public byte[] buildBodyArray(ContentValues par)  throws IOException{

       ByteArrayOutputStream arros = new ByteArrayOutputStream();
       String userText = par.getAsString("UserText");
       // A missing string is null and throws NullPointerException at length(), and a missing
       // LoginType fails on unboxing, so all four keys must be present.
       String passText = par.getAsString("PassText");
       String imei = par.getAsString("Imei");
       int loginType = par.getAsInteger("LoginType");
       arros.write(packInt32To8Bit(loginType));
       arros.write(packInt32To16Bit(imei.length()*2));
       arros.write(packString(imei));
       arros.write(packInt32To16Bit(userText.length()*2));
       arros.write(packString(userText));
       arros.write(packInt32To16Bit(passText.length()*2));
       arros.write(packString(passText));

       return arros.toByteArray();

    }
}
