/*
 * Builds the same flat ContentValues contact record as UnsyncContactNew, but from the older
 * people-style tables. The constructor takes the people cursor and the contact cursor, sets
 * ContactFlag and GlobalId, and for flags 1 and 2 also stores notes and full name. insertPhones,
 * insertEmails and insertOrgs are then called per related row, each appending one numbered field,
 * and endInsert writes FieldCount. mFieldCount is the index shared by every field key, so notes,
 * when present, always take field 0. Flags 0 and 4 carry only the flag and the id.
 */
package cn.torribex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.builder.BinaryBuilder;
import cn.torribex.builder.VcardPrimaryType;
import cn.torribex.builder.VcardSecondaryType;
import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects a contact's data from the people and related tables into content;
 * use insert*() to add data read from the related tables.
 */
public class UnsyncContactOld {

	private static final String TAG = "UnsyncContact";
	
	public ContentValues content = new ContentValues();
	private TorribexService mService = null;
	private long mLocalId = 0;
	private int mFlag = 0;
	/**
	 * Index of the next field across notes, phones, emails, addresses, IMs and organizations; each
	 * insert increments it only after all keys for that index are written.
	 */
	private int mFieldCount = 0;
	/**
	 * Counts stored organizations; it is incremented alongside mFieldCount in insertOrgs.
	 */
	private int mOrgCount = 0;
	
	public UnsyncContactOld(Cursor peoCur, Cursor contactCursor, TorribexService service)
	{
		mService = service;
		
		mLocalId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
		mFlag = contactCursor.getInt(contactCursor.getColumnIndex("flag"));
		// Flag 0 is reported as ContactFlag 4, but mFlag stays 0, which still makes the insert
		// methods skip field data.
		if(mFlag == 0)
		{
			content.put("ContactFlag", 4);
		}
		else
		{
			content.put("ContactFlag", mFlag);
		}
		content.put("IfSingleContact", true);
		switch(mFlag)
		{
		// Case 1 falls through into case 0 after reading notes and name, so flags 0 and 1 both use
		// the local _id as GlobalId; case 2 likewise falls through into the id lookup of case 4.
		case 1:
		{
			insertNotes(peoCur);
			insertName(peoCur);
		}
		case 0:
		{ // use mLocalId as globalId
			content.put("GlobalId", mLocalId);
			break;
		}
		case 2:
		{
			insertNotes(peoCur);
			insertName(peoCur);
		}
		case 4:
		{// try to query globalId
			long globalId = mService.getAllTables().contactsIdMap.getGlobalId(mLocalId);
			// A value of -1 means the id map has no entry; a flag 2 contact then goes out as flag
			// 1 with its local _id, while flag 4 keeps its flag. Flags other than 0, 1, 2 and 4
			// set no GlobalId.
			if(globalId == -1)
			{
				if(mFlag == 2)
				{
					content.remove("ContactFlag");
					content.put("ContactFlag", 1);
				}
				// globalId = -1 if do not exist in android id map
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
	
	private void insertName(Cursor peoCur)
	{
		String name = peoCur.getString(peoCur.getColumnIndex("name"));
		content.put("ContactFullName", name);
	}
	
	private void insertNotes(Cursor peoCur)
	{
		String notes = peoCur.getString(peoCur.getColumnIndex("notes"));
		// A null note adds no field, but an empty note is still stored.
		if(notes == null)
		{
			return;
		}
		// Notes always has exactly one type value, VPT_NOTE in slot 0, so FldTypeCount is written
		// directly as 1.
		content.put("FldLabel" + mFieldCount, "Notes");
		content.put("FldContent" + mFieldCount, BinaryBuilder.packString(notes));
		content.put("FldTypeCount" + mFieldCount, 1);
		content.put(mFieldCount + "FldTypeVal" + "0"
				, VcardPrimaryType.VPT_NOTE.ordinal());
		mFieldCount += 1;
	}
	
	public void insertPhones(Cursor phoCur)
	{
		if(mFlag == 4
				|| mFlag == 0)
		{
			// No field data is collected for flags 0 and 4
			return;
		}
		String number = phoCur.getString(phoCur.getColumnIndex("number"));
		// Null or empty numbers are dropped before any key is written, which keeps field indices
		// contiguous.
		if(number == null || number.length() == 0)
		{
			return;
		}
		content.put("FldContent" + mFieldCount,
				BinaryBuilder.packString(phoCur.getString(phoCur.getColumnIndex("number"))));
		content.put("FldTypeCount" + mFieldCount,
				addPhoneType(content, mFieldCount, phoCur.getInt(phoCur.getColumnIndex("type"))));
		++mFieldCount;
	}
	
	public void insertEmails(Cursor emaCur)
	{
		if(mFlag == 4
				|| mFlag == 0)
		{
			// No field data is collected for flags 0 and 4
			return;
		}
		// kind selects the field: 1 stores an email, 2 a postal address and 3 an IM address; other
		// kinds add nothing. A null data becomes an empty string so that lengths can be taken.
		int kind = emaCur.getInt(emaCur.getColumnIndex("kind"));
		String data = emaCur.getString(emaCur.getColumnIndex("data"));
		if(data == null)
			data = "";
		
		ByteArrayOutputStream bos;
		byte[] bytes;
		
		switch(kind)
			{
			case 1:
			{
				content.put("FldContent" + mFieldCount, 
						BinaryBuilder.packString(data));

				content.put("FldTypeCount" + mFieldCount, 
						addContactMethodsType(content, mFieldCount, 
								emaCur.getInt(emaCur.getColumnIndex("type")), 
								VcardPrimaryType.VPT_EMAIL.ordinal()));
				++mFieldCount;
				break;
			}
			case 2:
			{
				bytes = getDetailAddress(data);
				content.put("FldContent" + mFieldCount, bytes);	
				content.put("FldTypeCount" + mFieldCount, 
						addContactMethodsType(content, mFieldCount, 
					    emaCur.getInt(emaCur.getColumnIndex("type")),
					    VcardPrimaryType.VPT_ADR.ordinal()));
				++mFieldCount;
		    	break;
			}
			case 3:
			{//format: (kind(16: 2byte),string length(16: 2byte),string(variable) ) 
				// IM content is a 16-bit IM type, then a 16-bit length equal to the character
				// count times two, then the packed string; for example, 5 characters give a length
				// of 10.
				int imtype = emaCur.getInt(emaCur.getColumnIndex("type"));
				bos = new ByteArrayOutputStream();
				try {
					bos.write(BinaryBuilder.packInt32To16Bit(imtype));//pack type
					bos.write(BinaryBuilder.packInt32To16Bit(data.length() * 2)); 
					bos.write(BinaryBuilder.packString(data));
				} catch (IOException e) {
					e.printStackTrace();
				}
				content.put("FldContent" + mFieldCount, bos.toByteArray());
				// The same type column drives both the IM type packed into the content and the
				// secondary type chosen by addContactMethodsType.
				content.put("FldTypeCount" + mFieldCount, 
						       addContactMethodsType(content, mFieldCount, 
								emaCur.getInt(emaCur.getColumnIndex("type")),
								VcardPrimaryType.VPT_IM_ADDR.ordinal()));
				++mFieldCount;
				break;
			}
			default:
				break;
		}
	}
	
	private byte[] getDetailAddress(String data)
	{
		// TODO: need analyze address later, for now put all data in street
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Each part is a 16-bit length (characters times two) followed by the packed string, in
		// the order pobox, extension, street, zip, city, state, country; the whole address goes
		// into street, so the other six lengths are 0.
		String pobox = "", extension = "", zip = "", city = "", state = "", country = "", street = data;
		try {
			bos.write(BinaryBuilder.packInt32To16Bit(pobox.length() * 2));
			bos.write(BinaryBuilder.packString(pobox));
			bos.write(BinaryBuilder.packInt32To16Bit(extension.length() * 2));
			bos.write(BinaryBuilder.packString(extension));
			bos.write(BinaryBuilder.packInt32To16Bit(street.length() * 2));
			bos.write(BinaryBuilder.packString(street));
			bos.write(BinaryBuilder.packInt32To16Bit(zip.length() * 2));
			bos.write(BinaryBuilder.packString(zip));
			bos.write(BinaryBuilder.packInt32To16Bit(city.length() * 2));
			bos.write(BinaryBuilder.packString(city));
			bos.write(BinaryBuilder.packInt32To16Bit(state.length() * 2));
			bos.write(BinaryBuilder.packString(state));
			bos.write(BinaryBuilder.packInt32To16Bit(country.length() * 2));
			bos.write(BinaryBuilder.packString(country));
		} catch (IOException ioe) {
			// On a write error, the bytes written so far are still returned.
			ErrLog.getInstance().e(TAG, "getDetailAddress", ioe);
		}
		return bos.toByteArray();
	}
	
	/**
	 * Insert Organizations detail info, such as company & title;
	 * @param orgCur
	 */
	public void insertOrgs(Cursor orgCur)
	{
		if(mFlag == 4
				|| mFlag == 0)
		{
			// No field data is collected for flags 0 and 4
			return;
		}
		// A null company or title becomes empty so that the length prefixes can be computed.
		String company = orgCur.getString(orgCur.getColumnIndex("company"));
		if(company == null)
			company = "";
		String title = orgCur.getString(orgCur.getColumnIndex("title"));
		if(title == null)
			title = "";
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Content is company followed by title, each behind a 16-bit length of characters
			// times two.
			bos.write(BinaryBuilder.packInt32To16Bit(company.length() * 2));
			bos.write(BinaryBuilder.packString(company));
			bos.write(BinaryBuilder.packInt32To16Bit(title.length() * 2));
			bos.write(BinaryBuilder.packString(title));
			
			content.put("FldContent" + mFieldCount, bos.toByteArray());
			
			// addOrgsType reads mFieldCount for its keys, so it must run before the increment
			// below. If a write throws, no key for this field is stored and the counters stay
			// unchanged.
			content.put("FldTypeCount" + mFieldCount,
					addOrgsType(orgCur.getInt(orgCur.getColumnIndex("type"))));
			++mFieldCount;
			++mOrgCount;
			bos.close();
		} catch (IOException ioe) {
			ErrLog.getInstance().e(TAG, "insertOrgs", ioe);
		}
	}
	
	private int addOrgsType(int type)
	{
		// Slot 0 is VPT_ORG_TITLE; only type 1 adds VST_WORK and returns 2, while types 0, 2 and
		// unknown types return 1, and unknown types get an empty label and a warning.
		int typeCount = 0;
		content.put(mFieldCount + "FldTypeVal" + (typeCount++)
				, VcardPrimaryType.VPT_ORG_TITLE.ordinal());
		switch(type)
		{
		case 0:
		{
			content.put("FldLabel" + mFieldCount, "Custom");
			break;
		}
		case 1:
		{
			content.put(mFieldCount + "FldTypeVal" + (typeCount++)
					, VcardSecondaryType.VST_WORK.ordinal());
			content.put("FldLabel" + mFieldCount, "Work");
			break;
		}
		case 2:
		{
			content.put("FldLabel" + mFieldCount, "Others");
			break;
		}
		default:
		{
			content.put("FldLabel" + mFieldCount, "");
			Log.w(TAG, "addOrgsType(): unsolved organization type " + type);
			break;
		}
		}
		return typeCount;
	}
	
	/**
	 * Store the phone type ID and return the new typeCount.
	 */
	private int addPhoneType(ContentValues cv, int index, int type)
	{
		int typeCount = 0;
		// Slot 0 holds VPT_TEL; types 1 to 3 add one secondary type and return 2, types 4 and 5
		// add fax plus work or home and return 3, and other types only get label Others and return
		// 1. For example, a mobile number at index 2 writes 2FldTypeVal0 and
		// 2FldTypeVal1=VST_CELL.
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
	
	private int addContactMethodsType(ContentValues cv, int index, int type, int primaryType)
	{
		int typeCount = 0;
		// primaryType fills slot 0 (VPT_EMAIL, VPT_ADR or VPT_IM_ADDR from insertEmails); type 1
		// adds VST_HOME and type 2 adds VST_WORK, each returning 2, while types 0, 3 and unknown
		// types return 1.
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
	
	public int getFlag()
	{
		return mFlag;
	}
	
	public long getLocalId() {
		return mLocalId;
	}

	public void endInsert() {
		// Call after the last insert; FieldCount tells readers how many indexed fields, 0 to
		// FieldCount-1, are present.
		content.put("FieldCount", mFieldCount);
	}
	
}
