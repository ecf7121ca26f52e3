/*
 * Turns unpacked rows of the unsynced contacts table into one queued contact sync packet.
 * getInstance routes a contact export to MergeContacts and otherwise builds this packer. run reads
 * packetSize and priority from the request and walks unpacked rows. For each row it reads that raw
 * contact's name and phone rows, builds a body array and marks the row packed. The packet is then
 * queued at the request's priority and the poster is woken. When nothing is packed, or anything
 * fails, it releases the sync-contacts lock itself.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.builder.bodybuilder.ContactsSyncBuilder;
import cn.torribex.contacts.UnsyncContactNew;
import cn.torribex.error.log.ErrLog;
import cn.torribex.table.ContactsTable;
import cn.torribex.table.DBConst;

/**
 * Packs up to packetSize unpacked rows of the unsynced contacts table into one contact sync packet
 * (ContactItem0.., Count, Remainder) and queues it as ActionType 1. A contact export from the
 * server (35) is merged instead.
 */
public class PackUnSyncContacts extends UpdateRunnable {
	private static final String TAG = "PackUnSyncContacts";

	public static Runnable getInstance(int cmd, ContentValues res, Context ct) {
		if (cmd == Xms.CMD_CONTACT_EXPORT) {
			return MergeContacts.getInstance(cmd, res, ct);
		}
		return new PackUnSyncContacts(res, ct);
	}

	private PackUnSyncContacts(ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			// There is no default here: a packetSize of 0 or less packs nothing and ends in the
			// count == 0 branch.
			int packetSize = mResult.getAsInteger("packetSize");
			int priority = mResult.getAsInteger("priority");
			ContactsTable table = mService.getAllTables().unSyncContactsTable;
			ContentValues packet = new ContentValues();
			int count = 0;
			// Rows are read oldest local id first, so each packet continues where the previous one
			// stopped.
			Cursor cur = table.query(null, DBConst.COLUMN_ISPACK + "=?",
					new String[] { Integer.toString(DBConst.NO_PACK) }, DBConst.COLUMN_LOCAL_ID + " ASC");
			try {
				while (count < packetSize && cur.moveToNext()) {
					UnsyncContactNew contact = new UnsyncContactNew(cur, mService);
					// Only this raw contact's phone and structured-name rows are read, in _ID
					// order, so fields are inserted in a stable order.
					Cursor fldCur = mService.getContentResolver().query(Data.CONTENT_URI, null,
							Data.RAW_CONTACT_ID + "=? AND (" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)",
							new String[] { Long.toString(contact.getLocalId()), Phone.CONTENT_ITEM_TYPE,
									StructuredName.CONTENT_ITEM_TYPE }, Data._ID + " ASC");
					while (fldCur.moveToNext()) {
						contact.insertField(fldCur);
					}
					fldCur.close();
					// endInsert runs after the last field and before contact.content is built into
					// the body.
					contact.endInsert();
					packet.put("ContactItem" + count, new ContactsSyncBuilder().buildBodyArray(contact.content));
					ContentValues cv = new ContentValues();
					// Marking IS_PACK is what lets SyncContactsProcesser find exactly these rows
					// when the reply comes; it also stops them being packed again.
					cv.put(DBConst.COLUMN_ISPACK, DBConst.IS_PACK);
					table.update(cv, DBConst.COLUMN_LOCAL_ID + "=?", new String[] { Long.toString(contact.getLocalId()) });
					count++;
				}
			} finally {
				cur.close();
			}
			// With no packet queued, no reply processor will run to release the lock, so it is
			// released here.
			if (count == 0) {
				Log.d(TAG, "no contacts to pack!");
				mService.getShortPost().releaseSyncContactsLock();
				return;
			}
			packet.put("Count", count);
			// The remainder is counted after this packet's rows were marked; with 25 unpacked rows
			// and packetSize 20 this gives Count 20 and Remainder 5.
			packet.put("Remainder", table.getUnpackRowCount());
			packet.put("ActionType", 1);
			mService.addToPriorityQueue(packet, priority);
			mService.sendBroadcast(new Intent("torribexDataPost"));
		} catch (Throwable t) {
			// The lock is released on failure too, so a later sync is not left blocked.
			mService.getShortPost().releaseSyncContactsLock();
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
