/*
 * Reads a single contact update, its id, names and typed fields, in the same per-contact layout as
 * the import batch, but with id and names under plain keys and field keys prefixed by ctaIndex.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ContactUpdParser extends BiBodyParser {
	/**
	 * Fixed at 1 and never changed here, so every field key begins with 1-, as in 1-FldLabel0.
	 */
	private int ctaIndex = 1;
	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues result = new ContentValues();
		
		// Discarded byte that only advances the stream to the id.
		readInt8(conn);
		long gId = readInt32(conn);
		result.put("GlobalId", gId);
		//firstname
		int gnameLen = readInt16(conn);
		String name = readString(conn,gnameLen);
		result.put("firstname",(name != null ? name : ""));
		//familyname
		int fnameLen = readInt16(conn);
		String fname = readString(conn,fnameLen);
		result.put("familyname", (fname != null ? fname : ""));
		
		int cFldCount = readInt16(conn);
		result.put("FieldCount", cFldCount);
		for(int i = 0; i < cFldCount; i++){
			int fldPos = readInt16(conn);
			// Position is keyed FieldPos here, where the import parser uses POS.
			result.put(new StringBuilder().append(ctaIndex).append("-").append("FieldPos").append(i).toString(), fldPos);
			int fldDescLen = readInt16(conn);
			String fldDescTxt = readString(conn, fldDescLen);
			result.put(new StringBuilder().append(ctaIndex).append("-").append("FldLabel").append(i).toString(), fldDescTxt);
			int fldConLen = readInt16(conn);
			byte fldCon[] = new byte[fldConLen];
			readBinaryResp(conn, fldCon);
			result.put(new StringBuilder().append(ctaIndex).append("-").append("FldContent").append(i).toString(), fldCon);
			int fldTypeCount = readInt8(conn);
			result.put(new StringBuilder().append(ctaIndex).append("-").append("FldTypeCount").append(i).toString(), fldTypeCount);
			int fldType[] = new int[fldTypeCount];
			for (int j = 0; j < fldTypeCount; j++){
                fldType[j] = readInt8(conn);
                result.put(new StringBuilder().append(ctaIndex).append("-").append(i).append("FldTypeVal").append(j).toString(), fldType[j]);
            }
			
			// Runs once per field, after all of its keys are stored, with ctaIndex as the contact
			// index.
			parseFieldContent(result, ctaIndex, i);
		}
		
		return result;
	}
}
