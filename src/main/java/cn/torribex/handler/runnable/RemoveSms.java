package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

/**
 * Deletes the messages whose server global ids are listed under GlobalId0..GlobalId(n-1), along
 * with their id mappings and sync records.
 */
public class RemoveSms extends UpdateRunnable  {
	private static final String TAG = "RemoveSms";
	private String mWhere = "";
	private String[] mSelectionArgs = null;
	private String[] mTmpArgs = null;
	private String mColumn = "_id=?";
	private int mItemCount = 0;
	private int mRmCount = 0;
	
	public RemoveSms(int cmdNum, ContentValues res, Context ct) {
		super(ct, res);
		// ItemCount must be present, or the constructor fails before run is ever called.
		mItemCount = mResult.getAsInteger("ItemCount");
		mTmpArgs = new String[mItemCount];
	}

	public void run() {
		try {
			for(int i = 0; i < mItemCount; i++) {
				// Global ids with no local mapping are skipped, so mRmCount can end up below
				// mItemCount.
				long globalId = mResult.getAsLong("GlobalId"+i);
				long localId = getService().getAllTables().smsIdMap.getLocalId(globalId);
				if(localId != -1){
					insertIntoDeleteClause(mRmCount, localId);
					mRmCount++;
				}
			}//end for
			if(mRmCount == 0){
				return;
			}
			
			// Copies only the filled slots, because the number of "?" in mWhere has to equal the
			// argument count.
			mSelectionArgs = new String[mRmCount];
			for(int i = 0; i < mRmCount; i ++) {
				mSelectionArgs[i] = mTmpArgs[i];
			}
			int smsInc = 0 ;
			try {
				Log.d(TAG, "----addSmsShieldNum 1-------");
				// Raises the shield counter for this deletion, and lowers it again by the returned
				// amount when nothing was deleted or the delete throws.
				smsInc = getService().addSmsShieldNum(1);
				int count = getService().getContentResolver().delete(Sms.CONTENT_URI, mWhere, mSelectionArgs);
				if(count < 1) {
					getService().addSmsShieldNum(-smsInc);
				}
			}catch(Throwable t) {
				getService().addSmsShieldNum(-smsInc);
				throw t;
			}
			Log.d(TAG, "delete mapping");
			getService().getAllTables().smsIdMap.delete(mWhere, mSelectionArgs);

			Log.d(TAG, "delete from lastSyncSmsTable!");
			getService().getAllTables().lastSyncSmsTable.delete(mWhere, mSelectionArgs);

			Log.d(TAG, "RemoveSms: finish to remove "+mRmCount+" SMS");
			ErrLog.getInstance().d(TAG, "RemoveSms: finish to remove "+mRmCount+" SMS");
		}
		catch(Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
	
	private void insertIntoDeleteClause(int index, long localId) {
		// Runs before mRmCount is incremented, so the first term has no leading " OR ".
		if(mRmCount == 0) {
			mWhere += mColumn;
		}else {
			mWhere += " OR "+mColumn;
		}

		mTmpArgs[index] = Long.toString(localId);		
	}

	public void setService(TorribexService service) { mService = service; }
	public TorribexService getService() { return mService; }
}
