/*
 * Reconciles the device's SMS store with two local tables: lastSyncSmsTable, a snapshot of
 * messages already handled, and unSyncSmsTable, the queue waiting to be sent. All three are read
 * in ascending _id order and walked as a sorted merge. New and resent messages are queued and
 * copied into the snapshot. Messages gone from the device are queued as deletions and dropped from
 * the snapshot and the id map. After that, the status view is refreshed. A bind check then wakes
 * the long-poll thread. Otherwise, a non-empty queue triggers a torribexPackSms broadcast while
 * online. mPriority carries the priority returned by each successful queue insert.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.table.DBConst;
import cn.torribex.table.Priority;

public class CheckUnSyncSms extends SyncRunnable{

	private static final String TAG = "CheckUnSyncSms";
	private int mPriority = 0;
	private boolean mIsBindCheck = false;
	
	public CheckUnSyncSms(int action, Context ct, boolean bindCheck){
		super(ct);
		mIsBindCheck = bindCheck;
		// Priority 3 applies only to a check that is not a bind check while the connection is
		// online; every other case uses 6.
		mPriority = !bindCheck && mService.getConnectionController().isOnLine() ? 3 : 6;
	}

	@Override
	public void run() {
		Cursor allSmsCur = null, lastSyncCur = null, unSyncCur = null;
		try{
			Log.d(TAG, "CheckUnSyncSms - run()");
			String orderBy = "_id ASC ";
			allSmsCur = mService.getContentResolver().query(Sms.CONTENT_URI, null, null, null, orderBy);
			lastSyncCur = mService.getAllTables().lastSyncSmsTable.query(null, null, null, orderBy);
			// Restricts the pending rows to ids below this bound.
			String unSyncSelect = "_id" + "<" + 0xffffffffL;
			unSyncCur = mService.getAllTables().unSyncSmsTable.query(null, unSyncSelect, null, orderBy);
			// With no messages on the device, every pending row is flagged deleted. Every snapshot
			// row is reported as deleted and then removed.
			if(allSmsCur.getCount() == 0){
			   if(unSyncCur.getCount() == 0){}
			   else if(unSyncCur.moveToFirst()){
				   mService.getAllTables().unSyncSmsTable.changeAllFlgToDel(unSyncCur);
				}
				if(lastSyncCur.getCount() == 0){ }
				else if(lastSyncCur.moveToFirst()){
				   String logStr = "allSmsCur is empty and delete all lastSyncCur!\r\n";
				   logStr += "allSmsCur count() is " +  allSmsCur.getCount() + " ";
				   ErrLog.getInstance().d(TAG, logStr);
				   do {
					   syncDeletedSms(lastSyncCur);
				   } while (lastSyncCur.moveToNext());
				   // The loop leaves the cursor past the last row, so it is rewound before
				   // deleteAllRow reads it.
				   lastSyncCur.moveToFirst();
				   mService.getAllTables().lastSyncSmsTable.deleteAllRow(lastSyncCur);
				}
			}
			else{ 
				// Both cursors must sit on their first row before the merge starts.
				if(unSyncCur.getCount() != 0  && allSmsCur.moveToFirst() && unSyncCur.moveToFirst())
					unsyncDiff(allSmsCur, unSyncCur);
				// With an empty snapshot, every device message is queued and copied in a single
				// transaction.
				if (lastSyncCur.getCount() == 0) {
					Log.d(TAG, "lastSync table is empty");
					if(allSmsCur.moveToFirst()){ 
						try{
						  mService.getAllTables().db.beginTransaction();
						  int prio;
						  do {
							prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(allSmsCur, mPriority);
							// A return of -1 means the row was not queued. The snapshot is then
							// left without it, so a later run meets it again as new.
							if (prio != -1) {
							  mPriority = prio;
							  mService.getAllTables().lastSyncSmsTable.copyRowFromSms(allSmsCur);
							}
						  } while (allSmsCur.moveToNext());
						  mService.getAllTables().db.setTransactionSuccessful();
						} finally{
						  mService.getAllTables().db.endTransaction();	
						}
					}
			    } else if(lastSyncCur.getCount() > 0 && allSmsCur.moveToFirst() && lastSyncCur.moveToFirst()) {
				  syncdiff(allSmsCur, lastSyncCur);
				} 
			}
			mService.refreshStatusView();
			if (mIsBindCheck) {
			  // notify requires holding the object's monitor; without the synchronized block it
			  // throws IllegalMonitorStateException.
			  synchronized (mService.getLongPoll()) {
				mService.getLongPoll().notify();
			  }
			} else if (mService.getAllTables().unSyncSmsTable.getRowCount() == 0){
			  Log.w(TAG, "No new sms need to be sync!");
			} else if (mService.getConnectionController().isOnLine()) {
			  Intent packIntent = new Intent("torribexPackSms");
			  packIntent.putExtra("priority", mPriority);
			  // send intent
			  mService.sendBroadcast(packIntent);
			} else {
			  Log.w(TAG, "PC client is off line!");
			  ErrLog.getInstance().d(TAG, "PC client is off line!");
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		} finally {
			if (allSmsCur != null)
				allSmsCur.close();
			if (lastSyncCur != null)
				lastSyncCur.close();
			if (unSyncCur != null)
				unSyncCur.close();
		}
	}
	
	/**
	 * Merges device ids with pending ids and flags pending rows that no longer exist on the
	 * device. For example, device ids 1 and 3 against pending ids 2 and 3 go like this: 1 < 2
	 * advances the device cursor, 3 > 2 flags 2, and 3 = 3 advances both.
	 */
	private void unsyncDiff(Cursor aCur, Cursor unSyncCur){
		Cursor bCur = unSyncCur;
		Boolean aExist = true, bExist = true;
		while(aExist || bExist){ 
			if(!aExist && bExist){ 

				// The device cursor ran out, so the pending rows from the current position on are
				// handed over to be flagged.
				mService.getAllTables().unSyncSmsTable.changeAllFlgToDel(bCur);
				return;
			}
			else if(aExist && !bExist){ 
				return;
			}

			long aId = aCur.getLong(aCur.getColumnIndex("_id"));
			long bId = bCur.getLong(bCur.getColumnIndex("_id"));

			if(aId > bId)
			{ 
				//if aId > bId, it should be deleted
				mService.getAllTables().unSyncSmsTable.changeRowFlagToDel(bId); 
				bExist = bCur.moveToNext();

			}
			else if(aId < bId){ 
				aExist = aCur.moveToNext();
			}
			else{ 
				aExist = aCur.moveToNext();
				bExist = bCur.moveToNext();
			}
			if(!aExist && !bExist)
				break;
		}
	}

	/**
	 * Merges device messages against the snapshot. A lower device id is a new message. A lower
	 * snapshot id is a deleted message. Equal ids with different dates are a resent message. For
	 * example, device ids 5 and 7 against snapshot ids 5 and 6 go like this: 5 matches, 6 is
	 * reported deleted, and 7 is queued by the tail branch.
	 */
	private void syncdiff(Cursor aCur, Cursor bCur){
		Boolean aExist = true, bExist = true;

		if(aCur.moveToFirst() && bCur.moveToFirst()){ 
			do{
				if(!aExist && !bExist)
					break;
				// The device cursor is exhausted, so every remaining snapshot row is treated as
				// deleted.
				if(!aExist && bExist){ 
					String logStr = "aExist is false, and bExist is true!\r\n";
					logStr += "aCur count " + aCur.getCount() + " bCur count " + bCur.getCount() + " \r\n";
					ErrLog.getInstance().d(TAG, logStr);
					do{ 
						syncDeletedSms(bCur);
						mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
						mService.getAllTables().smsIdMap.removePair(bCur.getLong(bCur.getColumnIndex("_id")));
					} while(bCur.moveToNext());
					break;
				}
				else if(aExist && !bExist){ 
					try{
						  mService.getAllTables().db.beginTransaction();
						  int prio;
						  do {
							prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
							if (prio != -1) {
							  mPriority = prio;
							  mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
						    }
					      } while (aCur.moveToNext());
					      mService.getAllTables().db.setTransactionSuccessful();
					} finally{
					  mService.getAllTables().db.endTransaction();
					}
					break;
				}
				long aId = aCur.getLong(aCur.getColumnIndex("_id"));
				long bId = bCur.getLong(bCur.getColumnIndex("_id"));
				if(aId < bId){ 
					//new sms need to be uploaded
					int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
					if (prio != -1) {
						mPriority = prio;
						mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
					}
					aExist = aCur.moveToNext(); 
				}
				else if(aId > bId){ 
					syncDeletedSms(bCur);
					mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
					mService.getAllTables().smsIdMap.removePair(bId);
					bExist = bCur.moveToNext(); 
				}
				else{ 
					// Dates are compared as strings, so any difference in the stored text counts
					// as a resend.
					String aDate = aCur.getString(aCur.getColumnIndex("date"));
					String bDate = bCur.getString(bCur.getColumnIndex("date"));
					if(!aDate.equals(bDate)){ 
						//the sms is resend
						int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
						if (prio != -1) {
							mPriority = prio;
							// The old snapshot row and its id mapping are dropped before the new
							// copy is taken, so the resent message gets a fresh mapping.
							mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
							mService.getAllTables().smsIdMap.removePair(bId);
							mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
						}
					}
					aExist = aCur.moveToNext(); 
					bExist = bCur.moveToNext(); 
				}
			}while(aExist || bExist); 
		}
		return;
	}

	/**
	 * A synced message gone from the device is queued as deleted (flag 4), while the server knows
	 * it by a global id.
	 */
	private void syncDeletedSms(Cursor bCur) {
		long lId = bCur.getLong(bCur.getColumnIndex("_id"));
		if (mService.getAllTables().smsIdMap.getGlobalId(lId) != -1) {
			ContentValues cv = new ContentValues();
			cv.put("_id", lId);
			cv.put("address", bCur.getString(bCur.getColumnIndex("address")));
			cv.put("sender", bCur.getString(bCur.getColumnIndex("sender")));
			cv.put("date", bCur.getLong(bCur.getColumnIndex("date")));
			cv.put("body", bCur.getString(bCur.getColumnIndex("body")));
			cv.put("flag", Xms.FLAG_MSG_DEL);
			cv.put("is_pack", DBConst.NO_PACK);
			cv.put("priority", Priority.PR_SYNC_SMS);
			mService.getAllTables().unSyncSmsTable.insert(cv);
		}
	}
}
