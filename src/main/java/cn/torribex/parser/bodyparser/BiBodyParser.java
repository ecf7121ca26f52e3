/*
 * Declares the contract each body parser fills: read one body from a stream into ContentValues.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import cn.torribex.parser.BinaryParser;

import java.io.BufferedInputStream;

public abstract class BiBodyParser extends BinaryParser {
	public abstract ContentValues parseBody(BufferedInputStream conn);
}
