/*
 * Base type for command bodies: each subclass turns a ContentValues map into body bytes using
 * Pack's helpers.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import cn.torribex.builder.Pack;

import java.io.IOException;

public abstract class BodyBuilder extends Pack {
    public abstract byte[] buildBodyArray(ContentValues ar) throws IOException ;
}
