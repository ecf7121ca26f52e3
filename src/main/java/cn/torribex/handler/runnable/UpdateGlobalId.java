/*
 * Records the server-assigned global id and MID on a local message row, matched by local id and
 * address.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;

public class UpdateGlobalId extends UpdateRunnable implements Runnable
{
	private static final String TAG = "UpdateGlobalId";
	
	private int mCmd = 0;
	 
	public UpdateGlobalId(int cmd, ContentValues res, Context ct) 
	{
		super(ct, res);
		mCmd = cmd;
	} 

	@Override
	public void run() 
	{
		try
		{
			final String jid = mResult.getAsString("SmsAddress");
			final long lid = mResult.getAsLong("SmsId");
			final long gid = mResult.getAsLong("GlobalId");
			final String mid = mResult.getAsString("MID");
			
			// store mapping
			ContentValues cv = new ContentValues();
			cv.put("global_id", gid);
			cv.put("mid", mid);

			String whereClause ="";
			// Received messages are matched on rawId and sent ones on _id. A received result gives
			// "rawId=? AND address=?" with the arguments SmsId and then SmsAddress.
			if (mCmd==Xms.CMD_MSG_GLOBAL_ID_RECEIVED)
			{
				whereClause += "rawId=?";
			}
			else
			{
				whereClause += "_id=?";
			}
			whereClause += " AND " +
						   "address=?";
			final int updateCount = 
					mService.getAllTables().weiSmsTable.update(cv, whereClause, 
							new String[]{Long.toString(lid), jid});	
			Log.d(TAG, "updateCount " + updateCount + " for " + jid + " lid " + lid);
		}
		catch (Throwable t)
		{
			// Missing fields unbox null and throw; like update errors, they are only logged.
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
