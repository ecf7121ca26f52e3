/*
 * Turns one contact row and its data rows into a flat ContentValues record holding contact flag,
 * global id, full name and numbered phone fields. The constructor reads the contact's _id and flag
 * and picks the GlobalId. insertField is then called once per data row, and endInsert writes
 * FieldCount last. mFieldCount is the index shared by all per-field keys: field i is stored under
 * FldContent<i>, FldTypeCount<i>, FldLabel<i> and <i>FldTypeVal<j>.
 */
package cn.torribex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.builder.BinaryBuilder;
import cn.torribex.builder.VcardPrimaryType;
import cn.torribex.builder.VcardSecondaryType;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.StringUtil;

public class UnsyncContactNew {

	private static final String TAG = "UnsyncContactNew";
	private long mLocalId = 0;
	private int mFlag = 0;
	
	public ContentValues content = new ContentValues();
	private TorribexService mService = null;
	/**
	 * Index of the next phone field; it grows only after a phone row is fully stored, so field
	 * keys run from 0 to FieldCount-1 without gaps.
	 */
	private int mFieldCount = 0;
	
	// Reads _id and flag from the contact cursor and fills ContactFlag,
	// IfSingleContact and GlobalId.
	public UnsyncContactNew(Cursor contactCursor, TorribexService service)
	{
		mService = service;
		mLocalId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
		mFlag = contactCursor.getInt(contactCursor.getColumnIndex("flag"));
		// A flag of 0 is reported as ContactFlag 4, while mFlag keeps 0, so insertField still
		// skips field data for it.
		if(mFlag == 0)
		{
			content.put("ContactFlag", 4);
		}
		else
		{
			content.put("ContactFlag", mFlag);
		}
		content.put("IfSingleContact", true);
		// Flags other than 0, 1, 2 and 4 leave GlobalId unset.
		switch(mFlag)
		{
		case 0:
		case 1:
		{
			// GLOBALID as local _ID
			content.put("GlobalId", mLocalId);
			break;
		}
		case 2:
		case 4:
		{
			// A result of -1 means the id map has no entry; a flag 2 contact without one is then
			// sent as flag 1 and, like flags 0 and 1, uses its local _id as GlobalId.
			long globalId = mService.getAllTables().contactsIdMap.getGlobalId(mLocalId);
			if(globalId == -1) // no mapped global id
			{
				if(mFlag == 2)
				{
					content.remove("ContactFlag");
					content.put("ContactFlag", 1);
				}
				// GLOBALID as local _ID
				content.put("GlobalId", mLocalId);
			}
			else
			{
				content.put("GlobalId", globalId);
			}
			break;
		}
		default:
			break;
		}
	}
	
	public void insertField(Cursor fldCur)
	{
		if(mFlag == 4
				|| mFlag == 0)
		{
			// No field data is collected for flags 0 and 4
			return;
		}
		
		String mimeType = StringUtil.parseNull(
				ContactNew.getMIMETypeString(fldCur, mService));
		
		// Only name and phone rows are recorded; a later name row overwrites ContactFullName, and
		// rows of any other MIME type are ignored.
		if(mimeType.equals("vnd.android.cursor.item/name"))
		{
			String name = fldCur.getString(fldCur.getColumnIndex("data1"));
			content.put("ContactFullName", name);
		}
		else if(mimeType.equals("vnd.android.cursor.item/phone_v2"))
		{
			String number = fldCur.getString(fldCur.getColumnIndex("data1"));
			// Null or empty numbers return before mFieldCount changes, so no half-filled field
			// index is left behind.
			if(number == null || number.length() == 0)
			{
				return;
			}
			content.put("FldContent" + mFieldCount,
					BinaryBuilder.packString(fldCur.getString(fldCur.getColumnIndex("data1"))));
			// addPhoneType writes the type values and the label for this same index, and
			// FldTypeCount takes its return value; for example, a home phone gives VPT_TEL and
			// VST_HOME, so 2.
			content.put("FldTypeCount" + mFieldCount,
					addPhoneType(content, mFieldCount, fldCur.getInt(fldCur.getColumnIndex("data2"))));
			++mFieldCount;
		}
	}
	
	public void endInsert()
	{
		// Call after the last insertField; FieldCount is the number of phone fields, stored at
		// indices 0 to FieldCount-1.
		content.put("FieldCount", mFieldCount);
	}
	
	public long getLocalId()
	{
		return mLocalId;
	}
	
	public int getFlag()
	{
		return mFlag;
	}
	
	/**
	 * Store the phone type IDs and return the new typeCount.
	 */
	private int addPhoneType(ContentValues cv, int index, int type)
	{
		// Slot 0 always holds VPT_TEL, and known types add one or two secondary types; type 4 at
		// index 1 writes 1FldTypeVal0=VPT_TEL, 1FldTypeVal1=VST_FAX, 1FldTypeVal2=VST_WORK with
		// label Work Fax and returns 3, while an unknown type returns 1 with label Others.
		int typeCount = 0;
		cv.put(index + "FldTypeVal" + (typeCount++)
				, VcardPrimaryType.VPT_TEL.ordinal());
		switch(type)
		{
		case 1:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_HOME.ordinal());
			cv.put("FldLabel" + index, "Home Phone");
			break;
		}
		case 2:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_CELL.ordinal());
			cv.put("FldLabel" + index, "Mobile");
			break;
		}
		case 3:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_WORK.ordinal());
			cv.put("FldLabel" + index, "Work Phone");
			break;
		}
		case 4:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_FAX.ordinal());
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_WORK.ordinal());
			cv.put("FldLabel" + index, "Work Fax");
			break;
		}
		case 5:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_FAX.ordinal());
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_HOME.ordinal());
			cv.put("FldLabel" + index, "Home Fax");
			break;
		}
		default:
		{
			cv.put("FldLabel" + index, "Others");
			Log.w(TAG, "addPhoneType(): unsolved phone type " + type);
			break;
		}
		}
		return typeCount;
	}
	
	// UNUSED NOW
	private int addContactMethodsType(ContentValues cv, int index, int type, int primaryType)
	{
		// Same key layout as addPhoneType but with a caller-supplied primary type in slot 0; types
		// 0 and 3 add no secondary type and return 1, and unknown types get an empty label.
		int typeCount = 0;
		cv.put(index + "FldTypeVal" + (typeCount++)
				, primaryType);
		switch(type)
		{
		case 0:
		{
			cv.put("FldLabel" + index, "Custom");
			break;
		}
		case 1:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_HOME.ordinal());
			cv.put("FldLabel" + index, "Home");
			break;
		}
		case 2:
		{
			cv.put(index + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_WORK.ordinal());
			cv.put("FldLabel" + index, "Work");
			break;
		}
		case 3:
		{
			cv.put("FldLabel" + index, "Others");
			break;
		}
		default:
		{
			cv.put("FldLabel" + index, "");
			Log.w(TAG, "addEmailType(): unsolved email type " + type);
			break;
		}
		}
		return typeCount;
	}
}
