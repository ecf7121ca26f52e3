package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.error.log.ErrLog;

/**
 * Saves the new relation value for the contact whose weiboid matches the given global id, then
 * tells favourites views to reload.
 */
public class RemoveBuddy extends UpdateRunnable implements Runnable {
	private static final String TAG = "RemoveBuddy"; 
	public RemoveBuddy(int cmdNum, ContentValues res, Context ct) {
		super(ct, res);
	}

	public void run() {
		try {
			String jid = mResult.getAsString("GlobalId");
			int relation = mResult.getAsInteger("UserRelation");
			ContentValues cv = new ContentValues();
			cv.put("friend", relation);
			int updateResult = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[]{jid});
			Log.d(TAG, "Remove Buddy for "+jid + " relation " + relation + " updateResult " + updateResult);
			Intent intent = new Intent("torribexActionFavContentUpdate");
			mService.sendBroadcast(intent);
		}catch(Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
