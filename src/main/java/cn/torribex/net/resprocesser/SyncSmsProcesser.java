package cn.torribex.net.resprocesser;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;
import cn.torribex.table.DBConst;
import cn.torribex.table.TableCollection;

/**
 * Handles the reply to an SMS sync packet (ActionType 5): maps the messages' local ids to the
 * global ids the server gave, moves the packed rows from the unsynced table to the last-synced
 * one (a deleted message leaves its mapping), then asks for the next packet.
 */
public class SyncSmsProcesser extends ResponseProcesser {
	private static final String TAG = "SyncSmsProcesser";

	public SyncSmsProcesser(TorribexService service) {
		mService = service;
	}

	@Override
	public void process(ContentValues result) {
		try {
			ContentValues request = mService.pollFromPriorityQueue();
			TableCollection tables = mService.getAllTables();
			int pairs = result.getAsInteger("IdPairCount");
			for (int i = 0; i < pairs; i++) {
				tables.smsIdMap.addNewPair(result.getAsLong("LocalId" + i), result.getAsLong("GlobalId" + i));
			}
			Cursor cur = tables.unSyncSmsTable.query(null, DBConst.COLUMN_ISPACK + "=?",
					new String[] { Integer.toString(DBConst.IS_PACK) }, null);
			try {
				while (cur.moveToNext()) {
					long lid = cur.getLong(cur.getColumnIndex(DBConst.COLUMN_LOCAL_ID));
					tables.unSyncSmsTable.delete(DBConst.COLUMN_LOCAL_ID + "=?", new String[] { Long.toString(lid) });
					// 4 marks a deleted message
					if ((cur.getInt(cur.getColumnIndex(DBConst.COLUMN_FLAG)) & 4) != 0) {
						tables.smsIdMap.removePair(lid);
						continue;
					}
					Cursor last = tables.lastSyncSmsTable.query(null, DBConst.COLUMN_LOCAL_ID + "=?",
							new String[] { Long.toString(lid) }, null);
					if (last.getCount() == 0) {
						tables.lastSyncSmsTable.copyRowFromSms(cur);
					}
					last.close();
				}
			} finally {
				cur.close();
			}
			if (tables.unSyncSmsTable.getUnpackRowCount() > 0) {
				Intent pack = new Intent("torribexPackSms");
				pack.putExtra("priority", request.getAsInteger("priority"));
				mService.sendBroadcast(pack);
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "process", t);
		}
	}
}
