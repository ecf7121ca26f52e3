package cn.torribex.net.resprocesser;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.table.DBConst;
import cn.torribex.table.TableCollection;

/**
 * Handles the reply to a contact sync packet (ActionType 1): maps the new contacts' local ids to
 * the global ids the server gave, moves the packed rows from the unsynced table to the last-synced
 * one, then asks for the next packet. When nothing is left, a refresh ends as
 * GetUnSyncContactsNewApi ends one with nothing to sync.
 */
public class SyncContactsProcesser extends ResponseProcesser {
	private static final String TAG = "SyncContactsProcesser";

	public SyncContactsProcesser(TorribexService service) {
		mService = service;
	}

	@Override
	public void process(ContentValues result) {
		try {
			ContentValues request = mService.pollFromPriorityQueue();
			TableCollection tables = mService.getAllTables();
			int pairs = result.getAsInteger("IdPairCount");
			for (int i = 0; i < pairs; i++) {
				tables.contactsIdMap.addNewPair(result.getAsLong("LocalId" + i), result.getAsLong("GlobalId" + i));
			}
			Cursor cur = tables.unSyncContactsTable.query(null, DBConst.COLUMN_ISPACK + "=?",
					new String[] { Integer.toString(DBConst.IS_PACK) }, null);
			try {
				while (cur.moveToNext()) {
					long lid = cur.getLong(cur.getColumnIndex(DBConst.COLUMN_LOCAL_ID));
					int flag = cur.getInt(cur.getColumnIndex(DBConst.COLUMN_FLAG));
					tables.unSyncContactsTable.deleteContact(lid);
					if (flag == 0 || flag == DBConst.FLAG_NOT_DOWNLOAD) {
						tables.contactsIdMap.removePair(lid);
					} else {
						Cursor last = tables.lastSyncContactsTable.query(null, DBConst.COLUMN_LOCAL_ID + "=?",
								new String[] { Long.toString(lid) }, null);
						if (last.getCount() == 0) {
							tables.lastSyncContactsTable.insertContact(lid, request.getAsInteger("priority"), 0, "");
						}
						last.close();
					}
				}
			} finally {
				cur.close();
			}
			int remainder = tables.unSyncContactsTable.getUnpackRowCount();
			boolean importing = mService.sm.getViewState() == StateMachine.STATE_IMPORTING;
			if (importing) {
				showProgress(request.getAsInteger("Count"), remainder);
			}
			if (remainder > 0) {
				Intent pack = new Intent("torribexPackContacts");
				pack.putExtra("priority", request.getAsInteger("priority"));
				mService.sendBroadcast(pack);
				return;
			}
			Log.d(TAG, "all contacts synchronized");
			mService.getShortPost().releaseSyncContactsLock();
			if (importing) {
				mService.getConnectionController().reset1stFullSyncFlag();
				ContentValues packet = new ContentValues();
				packet.put("CmdNum", Xms.CMD_GET_FAVORITES);
				packet.put("ClearFavorites", true);
				packet.put("ActionType", ActionType.NOTIFY_SEND);
				mService.addToPriorityQueue(packet, 6);
				mService.sendBroadcast(new Intent("torribexDataPost"));
			}
		} catch (Throwable t) {
			mService.getShortPost().releaseSyncContactsLock();
			ErrLog.getInstance().e(TAG, "process", t);
		}
	}

	/**
	 * Moves the import screen's bar over the contacts of this packet. The bar counts, as the
	 * screen does, a fifth of the phone's contacts and numbers (at least 100) for reading them,
	 * then one step per contact.
	 */
	private void showProgress(int count, int remainder) {
		Cursor cur = mService.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				null, null, null);
		int total = cur.getCount();
		cur.close();
		cur = mService.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, Data.MIMETYPE + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null);
		int init = (total + cur.getCount()) / 5;
		cur.close();
		if (init == 0) {
			init = 100;
		}
		int done = Math.max(0, total - remainder);
		ContentValues cv = new ContentValues();
		cv.put("Count", init + Math.max(0, done - count));
		cv.put("Target", init + done);
		cv.put("Remainder", remainder);
		mService.getRefresher().sendData2TabView(StateMachine.STATE_IMPORTING_PROGRESS, cv);
	}
}
