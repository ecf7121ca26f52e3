/*
 * Reads a batch of contacts, each with id, first and family names and a list of typed fields, into
 * one flat ContentValues. Every key starts with the contact index and a dash, and field keys also
 * carry the field index, so the nested lists flatten into one map.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ContactImportParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues result = new ContentValues();
		
		// packetSize is stored as read; the loop relies on the count and per-item lengths, not on
		// it.
		result.put("packetSize", readInt16(conn));
		int contactsCount = readInt16(conn);
		result.put("Count", contactsCount);

		for (int i = 0; i < contactsCount; i++) {
			// A leading byte per contact is read and dropped only to advance the stream; removing
			// it misaligns every later field.
			readInt8(conn);
			long gId = readInt32(conn);
			result.put(new StringBuilder().append(i).append("-").append("GlobalId").toString(), gId);
			// firstname
			int gnameLen = readInt16(conn);
			String name = readString(conn, gnameLen);
			result.put(new StringBuilder().append(i).append("-").append("firstname").toString(), (name != null ? name : ""));
			// familyname
			int fnameLen = readInt16(conn);
			String fname = readString(conn, fnameLen);
			result.put(new StringBuilder().append(i).append("-").append("familyname").toString(), (fname != null ? fname : ""));
			
			int cFldCount = readInt16(conn);
			result.put(new StringBuilder().append(i).append("-").append("FieldCount").toString(), cFldCount);
			for (int k = 0; k < cFldCount; k++) {
				// field position
				int fldPos = readInt16(conn);
				result.put(new StringBuilder().append(i).append("-").append("POS").append(k).toString(), fldPos);
				// field label(text)
				int fldDescLen = readInt16(conn);
				String fldDescTxt = readString(conn, fldDescLen);
				result.put(new StringBuilder().append(i).append("-").append("FldLabel").append(k).toString(), fldDescTxt);
				// content
				int fldConLen = readInt16(conn);
				byte fldCon[] = new byte[fldConLen];
				readBinaryResp(conn, fldCon);
				result.put(new StringBuilder().append(i).append("-").append("FldContent").append(k).toString(), fldCon);
				
				int fldTypeCount = readInt8(conn);
				result.put(new StringBuilder().append(i).append("-").append("FldTypeCount").append(k).toString(), fldTypeCount);
				int fldType[] = new int[fldTypeCount];
				for (int j = 0; j < fldTypeCount; j++) {
					fldType[j] = readInt8(conn);
					// Type keys put the field index right after the dash, so contact 0, field 1,
					// type 2 gives 0-1FldTypeVal2.
					result.put(new StringBuilder().append(i).append("-").append(k).append("FldTypeVal").append(j).toString(), fldType[j]);
				}
				
				// Called once per field, after its position, label, content and types are stored,
				// with the same contact and field indexes used in those keys.
				parseFieldContent(result, i, k);
			}
		}

		return result;
	}
}
