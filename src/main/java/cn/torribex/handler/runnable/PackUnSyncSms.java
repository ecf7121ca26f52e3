/*
 * Turns unpacked rows of the unsynced SMS table into one queued SMS sync packet. run walks the
 * unpacked rows in local-id order and copies each row's columns into an item. Each item becomes a
 * body array, and the row is marked packed for SyncSmsProcesser to find. The packet is queued at a
 * fixed priority and a broadcast wakes the poster. Unlike the contacts packer, it holds no lock
 * and releases none.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.builder.bodybuilder.SmsSyncBuilder;
import cn.torribex.error.log.ErrLog;
import cn.torribex.table.DBConst;
import cn.torribex.table.Priority;
import cn.torribex.table.SmsTable;
import cn.torribex.utils.StringUtil;

/**
 * Packs up to packetSize unpacked rows of the unsynced SMS table (all of a default packet when the
 * request gives none) into one SMS sync packet (SmsItem0.., Count, Remainder), queued as
 * ActionType 5 at the priority that XmsPostConn sends as 25.
 */
public class PackUnSyncSms extends UpdateRunnable {
	private static final String TAG = "PackUnSyncSms";
	private static final int DEFAULT_PACKET_SIZE = 20;

	public PackUnSyncSms(ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			int packetSize = mResult.getAsInteger("packetSize");
			// A packetSize of 0 or less, for example 0, falls back to 20.
			if (packetSize <= 0) {
				packetSize = DEFAULT_PACKET_SIZE;
			}
			SmsTable table = mService.getAllTables().unSyncSmsTable;
			ContentValues packet = new ContentValues();
			int count = 0;
			// The oldest local id comes first, so packets follow each other in id order.
			Cursor cur = table.query(null, DBConst.COLUMN_ISPACK + "=?", new String[] { Integer.toString(DBConst.NO_PACK) },
					DBConst.COLUMN_LOCAL_ID + " ASC");
			try {
				while (count < packetSize && cur.moveToNext()) {
					long id = cur.getLong(cur.getColumnIndex(DBConst.COLUMN_LOCAL_ID));
					ContentValues item = new ContentValues();
					item.put("IfSingleSms", true);
					// A row marked deleted sits above MAX_SMS_ID and goes out as MAX_SMS_ID.
					item.put("SmsId", Math.min(id, SmsTable.MAX_SMS_ID));
					// The date column is divided by 1000, so 5500 becomes 5; whole seconds are
					// sent.
					item.put("TimeStamp", cur.getLong(cur.getColumnIndex("date")) / 1000);
					item.put("SmsFlag", cur.getInt(cur.getColumnIndex(DBConst.COLUMN_FLAG)));
					item.put("SmsBody", StringUtil.parseNull(cur.getString(cur.getColumnIndex("body"))));
					item.put("SmsSender", StringUtil.parseNull(cur.getString(cur.getColumnIndex(DBConst.COLUMN_SENDER))));
					item.put("SmsAddress", StringUtil.parseNull(cur.getString(cur.getColumnIndex("address"))));
					// Items are keyed SmsItem0, SmsItem1 and so on, up to Count - 1.
					packet.put("SmsItem" + count, new SmsSyncBuilder().buildBodyArray(item));
					ContentValues cv = new ContentValues();
					// Marked rows are the ones SyncSmsProcesser later moves out of this table.
					cv.put(DBConst.COLUMN_ISPACK, DBConst.IS_PACK);
					table.update(cv, DBConst.COLUMN_LOCAL_ID + "=?", new String[] { Long.toString(id) });
					count++;
				}
			} finally {
				cur.close();
			}
			if (count == 0) {
				Log.d(TAG, "no sms to pack!");
				// Nothing is queued, so no reply or broadcast follows.
				return;
			}
			packet.put("Count", count);
			packet.put("Remainder", table.getUnpackRowCount());
			packet.put("ActionType", 5);
			// The priority is fixed; any priority given in the request is not read here.
			mService.addToPriorityQueue(packet, Priority.PR_SYNC_SMS);
			mService.sendBroadcast(new Intent("torribexDataPost"));
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
