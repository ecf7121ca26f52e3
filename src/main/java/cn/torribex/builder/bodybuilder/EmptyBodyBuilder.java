/*
 * Gives payload-free commands a new zero-length body, ignoring the values passed in.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

public class EmptyBodyBuilder extends BodyBuilder {

    public  byte[] buildBodyArray(ContentValues pValues) {

        return new byte[0];
    }

}
