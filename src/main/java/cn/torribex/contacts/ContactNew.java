/*
 * Merges one contact's rows from the local contacts provider, read through cursors, with the same
 * contact's external copy, given as ContentValues keyed by a global ContactsId, and then writes
 * the result back. A caller builds it from either side, passes further raw contacts and data rows
 * through merge and mergeField, then calls flushPeople to queue the raw contact insert or update
 * into a shared MergeContactsNewApi, and flushTables to apply the data-row batch and record sync
 * state. mFields holds each kept data row with a flag under the key fdflg. That flag decides
 * whether flushTables inserts, updates, deletes or skips the row.
 */
package cn.torribex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.torribex.builder.VcardSecondaryType;
import cn.torribex.handler.runnable.MergeContactsNewApi;
import cn.torribex.service.TorribexService;
import cn.torribex.table.DBConst;
import cn.torribex.utils.StringUtil;

import java.util.ArrayList;

public class ContactNew {
	/**
	 * These per-contact and per-field states are also stored under fdflg in each mFields entry,
	 * where they pick the provider operation.
	 */
	public static final int UNCHANGED = 0;
	public static final int NEW = 1;
	public static final int UPDATED = 2;
	public static final int DELETED = 3;

	/**
	 * Only local raw contacts whose account name equals this, ignoring whitespace, are taken into
	 * a merge.
	 */
	public static final String ACCOUNT_NAME = "pcsc";

	public static final String DISPLAY_NAME_PRIMARY = ContactsContract.Contacts.DISPLAY_NAME;

	private static final String TAG = "ContactNew";

	/**
	 * Written to RawContacts.DIRTY after each write so that the provider's edit flag ends cleared.
	 */
	public static final int NOTDIRTY = 0;
	public static final int DIRTY = 1;

	/**
	 * NEW when built from ContentValues and UNCHANGED when built from a cursor; merge(Cursor,
	 * String) turns NEW into UNCHANGED once a matching local raw contact is found.
	 */
	private int mContactFlag = UNCHANGED;
	/**
	 * Local raw contact id; 0 means none yet, which makes flushPeople queue an insert instead of
	 * an update.
	 */
	private long mLocalId = 0;
	private long mGlobalId = 0;
	private String mName = null;

	/**
	 * Global ids after the first; once the batch succeeds, each is recorded as a deleted new
	 * contact.
	 */
	private ArrayList<Long> mNewConToDel = new ArrayList<Long>();
	/**
	 * Further local raw contacts of the same account; flushTables deletes them in its batch.
	 */
	private ArrayList<Long> mOldConToDel = new ArrayList<Long>();
	private ArrayList<ContentValues> mFields = new ArrayList<ContentValues>(10);

	/**
	 * Rises for each local phone, email or note row not yet in mFields and falls for each incoming
	 * one that matches; above zero, flushTables records the contact as needing sync.
	 */
	private int mLocalNewFieldNum = 0;
	/**
	 * Set when a NEW contact receives an incoming row that is already present.
	 */
	private boolean mRemoteNeedUpdate = false;

	private static final String FIELD_FLG = "fdflg";
	private TorribexService mService = null;
	/**
	 * ContactsId must be present: getAsLong returns null for a missing key, and unboxing that null
	 * into a long throws.
	 */
	public ContactNew(ContentValues cv, TorribexService ser) {
		mContactFlag = NEW;
		mGlobalId = cv.getAsLong("ContactsId");
		mName = cv.getAsString(DISPLAY_NAME_PRIMARY);
		if (mName == null) {
			mName = "";
		}
		mService = ser;
	}

	/**
	 * accountName is not used here; the id and the trimmed display name come from the cursor's
	 * current row.
	 */
	public ContactNew(Cursor ctaCur, String accountName, TorribexService ser) {
		mContactFlag = UNCHANGED;
		mLocalId = ctaCur.getLong(ctaCur
				.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
		mName = ctaCur.getString(ctaCur
				.getColumnIndex(StructuredName.DISPLAY_NAME));
		if (mName == null) {
			mName = "";
		} else {
			mName = mName.trim();
		}
		mService = ser;
	}

	/**
	 * The first matching raw contact becomes the local one, even on a NEW contact; later matches
	 * are queued for deletion, and other accounts are ignored.
	 */
	public void merge(Cursor ctaCur, String accountName) {
		long lid = ctaCur.getLong(ctaCur
				.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
		if (StringUtil.equalsIgnoreWS(accountName, ACCOUNT_NAME)) {
			if (mLocalId == 0) {
				mContactFlag = UNCHANGED;
				mLocalId = lid;
			} else {
				mOldConToDel.add(lid);
			}
		}
	}

	/**
	 * Rows with no MIME type and name rows are dropped; flushTables adds a name row only for NEW
	 * contacts.
	 */
	public void mergeField(Cursor fldCur) {
		long lid = fldCur.getLong(fldCur
				.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
		String mimeType = fldCur.getString(fldCur
				.getColumnIndex(ContactsContract.Data.MIMETYPE));
		if (mimeType == null
				|| mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
			return;
		}

		ContentValues fcv = new ContentValues();
		fcv.put(ContactsContract.Data._ID, fldCur.getLong(fldCur
				.getColumnIndex(ContactsContract.Data._ID)));
		fcv.put(ContactsContract.Data.MIMETYPE, mimeType);
		// These five types copy only data1 to data3; every other type copies data1 to data14, so
		// the cursor must include those columns.
		if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Email.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Note.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Event.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
			fcv.put(ContactsContract.Data.DATA1, fldCur.getString(fldCur
					.getColumnIndex(ContactsContract.Data.DATA1)));
			fcv.put(ContactsContract.Data.DATA2, fldCur.getString(fldCur
					.getColumnIndex(ContactsContract.Data.DATA2)));
			fcv.put(ContactsContract.Data.DATA3, fldCur.getString(fldCur
					.getColumnIndex(ContactsContract.Data.DATA3)));
		} else {
			for (int i = 1; i <= 14; ++i) {
				String s = "data" + i;
				fcv.put(s, fldCur.getString(fldCur.getColumnIndex(s)));
			}
		}

		// The duplicate test runs before this row is added, so it compares only against rows
		// merged earlier.
		boolean exist = isInFieldsArray(fcv);
		if (typeValid(mimeType) && !exist) {
			mLocalNewFieldNum++;
		}

		switch (mContactFlag) {
		// A NEW contact inserts each non-duplicate row afresh, so the old _ID is dropped; a
		// duplicate gets no flag, and flushTables skips it.
		case NEW:
			if (!exist) {
				fcv.put(FIELD_FLG, NEW);
				fcv.remove(ContactsContract.Data._ID);
			}
			break;

		// A duplicate is deleted by _ID, a row from another raw contact is moved onto mLocalId,
		// and a row already on mLocalId is left alone.
		case UNCHANGED:
			if (exist) {
				fcv.put(FIELD_FLG, DELETED);
			} else {
				if (lid == mLocalId) {
					fcv.put(FIELD_FLG, UNCHANGED);
				} else {
					fcv.put(FIELD_FLG, UPDATED);
					fcv.put(Data.RAW_CONTACT_ID, mLocalId);
				}
			}
			break;

		// Any other flag leaves the row out of mFields.
		default:
			Log.e(TAG, "mergeField - you should't see me!");
			return;
		}

		mFields.add(fcv);
	}

	/**
	 * Rows match when the MIME types are equal and data1 agrees ignoring whitespace, and phone and
	 * email rows also need the same data2 type; organization and all other types never match.
	 */
	private boolean isInFieldsArray(ContentValues fcv) {
		boolean exist = false;
		String mime2 = fcv.getAsString(Data.MIMETYPE);
		for (ContentValues elem : mFields) {
			String mime1 = elem.getAsString(Data.MIMETYPE);
			if (!mime1.equals(mime2)) {
				continue;
			}
			if (mime1.equals(Phone.CONTENT_ITEM_TYPE)) {
				if (StringUtil.equalsIgnoreWS(elem.getAsString(Data.DATA1),
						fcv.getAsString(Data.DATA1))) {
					if (elem.getAsInteger(Data.DATA2) == fcv
							.getAsInteger(Data.DATA2)) {
						exist = true;
						break;
					}
				}
			} else if (mime1.equals(Email.CONTENT_ITEM_TYPE)) {
				if (StringUtil.equalsIgnoreWS(elem.getAsString(Data.DATA1),
						fcv.getAsString(Data.DATA1))) {
					if (elem.getAsInteger(Data.DATA2) == fcv
							.getAsInteger(Data.DATA2)) {
						exist = true;
						break;
					}
				}
			} else if (mime1.equals(Note.CONTENT_ITEM_TYPE)) {
				if (StringUtil.equalsIgnoreWS(elem.getAsString(Data.DATA1),
						fcv.getAsString(Data.DATA1))) {
					exist = true;
					break;
				}
			} else if (mime1.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				if (StringUtil.equalsIgnoreWS(elem.getAsString(Data.DATA1),
						fcv.getAsString(Data.DATA1))) {
					exist = true;
					break;
				}
			} else if (mime1.equals(Organization.CONTENT_ITEM_TYPE)) {

			}
		}
		return exist;
	}

	/**
	 * The first global id is kept; each later one is queued in mNewConToDel.
	 */
	public void merge(ContentValues cv) {
		long gid = cv.getAsLong("ContactsId");
		if (mGlobalId == 0) {
			mGlobalId = gid;
		} else {
			mNewConToDel.add(gid);
		}
	}

	/**
	 * Adds one entry to mc.ctaArr and one to mc.ctaOps, so the positions in the two lists line up;
	 * without a local id it inserts a raw contact under the display account, otherwise it clears
	 * DIRTY on mLocalId.
	 */
	public void flushPeople(final MergeContactsNewApi mc) {
		if (mLocalId == 0) { // only global id, insert
			mc.ctaArr.add(this);
			mc.ctaOps
					.add(ContentProviderOperation
							.newInsert(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_NAME,
									DBConst.DisplayAccountName)
							.withValue(RawContacts.ACCOUNT_TYPE,
									DBConst.DisplayAccountType)
							.withValue(RawContacts.DIRTY, NOTDIRTY).build());
		} else { // update
			mc.ctaArr.add(this);
			mc.ctaOps
					.add(ContentProviderOperation
							.newUpdate(
									Uri.withAppendedPath(
											ContactsContract.RawContacts.CONTENT_URI,
											Long.toString(mLocalId)))
							.withValue(RawContacts.DIRTY, NOTDIRTY).build());
		}
	}

	/**
	 * Index 0 is skipped, and each later entry is a VcardSecondaryType ordinal, so an out-of-range
	 * value throws ArrayIndexOutOfBoundsException; home, work, fax, cell and pager add 1, 2, 4, 8
	 * and 16, while car, video, radio or assistant return -1 at once.
	 */
	public static int getPhoneType(int[] fldType) {
		int type = 0;
		for (int i = 1; i < fldType.length; i++) {
			switch (VcardSecondaryType.values()[fldType[i]]) {
			case VST_HOME:
				type += 1;
				break;
			case VST_WORK:
				type += 2;
				break;
			case VST_FAX:
				type += 4;
				break;
			case VST_CELL:
				type += 8;
				break;
			case VST_PAGER:
				type += 16;
				break;
			case VST_CAR:
			case VST_VIDEO:
			case VST_RADIO:
			case VST_ASSISTANT:
				return -1;
			default:
				break;
			}
		}

		// Pager wins over cell, cell over fax, and fax over plain work, home and other; for
		// example HOME plus FAX gives 5, which has the fax and home bits but no work bit, so
		// TYPE_FAX_HOME, while FAX alone gives TYPE_FAX_WORK.
		int fType;
		if ((type & 0x10) == 0x10)
			fType = Phone.TYPE_PAGER;
		else {
			if ((type & 0x8) == 0x8) {
				fType = Phone.TYPE_MOBILE;
			} else {
				if ((type & 0x4) == 0x4) {
					if ((type & 0x2) == 0x2) {
						fType = Phone.TYPE_FAX_WORK;
					} else {
						if ((type & 0x1) == 0x1) {
							fType = Phone.TYPE_FAX_HOME;
						} else {
							fType = Phone.TYPE_FAX_WORK;
						}
					}
				} else {
					if ((type & 0x2) == 0x2) {
						fType = Phone.TYPE_WORK;
					} else {
						if ((type & 0x1) == 0x1) {
							fType = Phone.TYPE_HOME;
						} else {
							fType = Phone.TYPE_OTHER;
						}
					}
				}
			}
		}
		return fType;
	}

	/**
	 * Only index 1 is read; a shorter array, or any type other than home or work, gives
	 * TYPE_OTHER.
	 */
	public static int getEmailType(int[] fldType) {
		int fType;
		if (fldType.length >= 2) {
			switch (VcardSecondaryType.values()[fldType[1]]) {
			case VST_HOME:
				fType = Email.TYPE_HOME;
				break;
			case VST_WORK:
				fType = Email.TYPE_WORK;
				break;
			default:
				fType = Email.TYPE_OTHER;
				break;
			}
		} else {
			fType = Email.TYPE_OTHER;
		}
		return fType;
	}

	/**
	 * cv itself is stored and given an fdflg key; a row that does not match is queued for insert,
	 * while a match lowers mLocalNewFieldNum for phone, email and note rows and, on a NEW contact,
	 * sets mRemoteNeedUpdate.
	 */
	public void mergeField(ContentValues cv) {
		boolean exist = isInFieldsArray(cv);
		String type = cv.getAsString(Data.MIMETYPE);
		if (typeValid(type) && exist) {
			mLocalNewFieldNum--;
		}

		switch (mContactFlag) {
		case ContactNew.NEW:
			if (!exist) {
				cv.put(FIELD_FLG, ContactNew.NEW);
				mFields.add(cv);
			} else {
				mRemoteNeedUpdate = true;
			}
			break;

		default:
			if (!exist) {
				cv.put(FIELD_FLG, ContactNew.NEW);
				mFields.add(cv);
			}

			break;
		}
	}

	/**
	 * type must not be null, because equals is called on it.
	 */
	private boolean typeValid(String type) {
		return type.equals(Phone.CONTENT_ITEM_TYPE)
				|| type.equals(Email.CONTENT_ITEM_TYPE)
				|| type.equals(Note.CONTENT_ITEM_TYPE);
	}

	/**
	 * Asks the content resolver for the MIME type of the data row named by the cursor's _id
	 * column.
	 */
	public static String getMIMETypeString(Cursor cur, TorribexService ser) {
		Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI,
				cur.getString(cur.getColumnIndex(ContactsContract.Data._ID)));
		return ser.getContentResolver().getType(uri);
	}

	/**
	 * flushTables writes every row against mLocalId, which stays 0 for a contact built from
	 * ContentValues until it is set here or by merge.
	 */
	public void setLocalId(long lid) {
		mLocalId = lid;
	}

	/**
	 * Order matters: the name row (NEW only), field inserts and updates, the DIRTY reset, then
	 * deletion of duplicate raw contacts, all in one batch. DELETED rows go into mc.fldOps instead
	 * of this batch. A failed batch is rethrown, so the bookkeeping below runs only once the
	 * batch is written.
	 */
	public void flushTables(MergeContactsNewApi mc) {
		ContentProviderOperation.Builder op;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (mContactFlag == NEW) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(Data.RAW_CONTACT_ID, mLocalId)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(Data.DATA1, mName).build());
		}

		// fdflg is removed before the values go to the provider; rows with no flag and UNCHANGED
		// rows produce no operation.
		for (ContentValues cv : mFields) {
			Integer flag = cv.getAsInteger(FIELD_FLG);
			cv.remove(FIELD_FLG);
			if (flag == null) {
				continue;
			}
			switch (flag) {
			case NEW:
				op = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				break;

			case UPDATED:
				op = ContentProviderOperation
						.newUpdate(Uri.withAppendedPath(
								ContactsContract.Data.CONTENT_URI, cv
										.getAsString(Data._ID)));
				break;

			case DELETED:
				op = ContentProviderOperation
						.newDelete(Uri.withAppendedPath(
								ContactsContract.Data.CONTENT_URI, cv
										.getAsString(Data._ID)));
				mc.fldOps.add(op.build());
				continue;

			default:
				continue;
			}

			// Each insert and update is attached to mLocalId, including UPDATED rows moved from
			// another raw contact.
			cv.put(Data.RAW_CONTACT_ID, mLocalId);
			op.withValues(cv);
			ops.add(op.build());
		}

		ops.add(ContentProviderOperation
				.newUpdate(
						Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
								Long.toString(mLocalId)))
				.withValue(RawContacts.DIRTY, NOTDIRTY).build());
		for (long lid : mOldConToDel) {
			Uri uri = Uri
					.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
							Long.toString(lid));
			ops.add(ContentProviderOperation.newDelete(uri).build());
		}

		try {
			mService.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					ops);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		for (int i = 0; i < mNewConToDel.size(); ++i) {
			mService.getAllTables().unSyncContactsTable.insertDeletedNewContact(
					mNewConToDel.get(i).longValue(), 6);
		}
		// The contact is recorded for sync when local rows went unmatched or mRemoteNeedUpdate was
		// set; with a global id it is recorded as updated, otherwise as new, and only when its
		// name is not empty.
		boolean localNewFieldExist = mLocalNewFieldNum > 0;
		if (localNewFieldExist || mRemoteNeedUpdate) {
			if (mGlobalId != 0) {
				mService.getAllTables().unSyncContactsTable.insertUpdatedContact(
						"", mLocalId, 6, 0);
			} else {
				if (mName.length() > 0) {
					mService.getAllTables().unSyncContactsTable.insertContact(
							mLocalId, 6, 0, "");
				}
			}
		}

		// Local and global ids are linked only when a global id is known.
		if (mGlobalId > 0) {
			mService.getAllTables().contactsIdMap.addNewPair(mLocalId, mGlobalId);
		}

		if (mLocalId > 0) {
			mService.getAllTables().lastSyncContactsTable.insertContact(mLocalId,
					6, 0, "");
		}
	}
}
