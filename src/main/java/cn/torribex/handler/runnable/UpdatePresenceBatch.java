/*
 * Writes a batch of presence updates into the favorites table inside one transaction and
 * broadcasts once afterwards. Each entry i reads FavoritesNumber_i, UserStatus_i and
 * UserStatusText_i.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.error.log.ErrLog;

public class UpdatePresenceBatch extends UpdateRunnable implements Runnable 
{
	private static final String TAG = "UpdatePresenceBatch";

	public UpdatePresenceBatch(int cmd, ContentValues res, Context ct)
	{
		super(ct, res);
	}

	@Override
	public void run() 
	{
		try
		{
			mService.getAllTables().db.beginTransaction();
			final int count = mResult.getAsInteger("Count");
			
			for (int i = 0; i < count; i++)
			{
				final String number = mResult.getAsString("FavoritesNumber_" + i);
				final int status = mResult.getAsInteger("UserStatus_" + i);
				final String statustext = mResult.getAsString("UserStatusText_" + i);
				
				// Entries without a number are skipped; with Count 3 and an empty
				// FavoritesNumber_1, only entries 0 and 2 are written.
				if (number==null || number.length()==0)
				{
					continue;
				}
				
				ContentValues cv = new ContentValues();
				cv.put("status", status);
				cv.put("statustext", statustext);
				
				Cursor cur = mService.getAllTables().weiFavsTable.query(
										new String[]{"nick"}, 
										"weiboid=?", new String[]{number},
										null);
				
				// An unknown number gets a new row with friend set to 0; for a known number only
				// status and statustext are replaced.
				if (cur.getCount()==0)
				{
					cv.put("friend", 0);
					cv.put("weiboid", number);
					mService.getAllTables().weiFavsTable.insert(cv);
					Log.d(TAG, "Insert Status notify number " + number + " status " + status);
				}
				else
				{
					mService.getAllTables().weiFavsTable.update(cv, "weiboid=?",
							new String[]{number});
					Log.d(TAG, "Update Status notify number " + number + " status " + status);
				}
				cur.close();
			}
			
			mService.getAllTables().db.setTransactionSuccessful();
		}
		catch (Throwable t)
		{
			ErrLog.getInstance().e(TAG, "run", t);
			// Any failure leaves the transaction unmarked, so endTransaction in the finally block
			// rolls back the whole batch, and this return skips the broadcast.
			return;
		}
		finally
		{
			mService.getAllTables().db.endTransaction();
		}
		
		Intent intent = new Intent("torribexFavoriteStatusChange");
		// Sent after commit, so a receiver querying straight away sees the new rows.
		mService.sendBroadcast(intent);
	}
}
