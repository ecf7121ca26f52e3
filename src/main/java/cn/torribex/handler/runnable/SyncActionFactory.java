/*
 * Maps a sync action type to its Runnable and passes the type, context and ifAll flag through;
 * unknown types, and any exception thrown while building the Runnable, yield null, so callers must
 * check.
 */
package cn.torribex.handler.runnable;

import android.content.Context;
import android.util.Log;

import cn.torribex.error.log.ErrLog;

public class SyncActionFactory 
{
	private static final String TAG = "SyncActionFactory";
	
	public static Runnable create(final int type, final Context ct, final boolean ifAll)
	{
		try
		{
			switch (type) 
			{
				case 7:
					return GetUnSyncContacts.getInstance(type, ct, ifAll);
		
				case 8:
					return new CheckUnSyncSms(type, ct, ifAll);
					
				default:
					Log.e(TAG, "SyncActionFactory - create(): unsolved sync action!");
					break;
				}
		}
		catch (Throwable t)
		{
			ErrLog.getInstance().e(TAG, "create", t);
		}
		
		return null;
	}
}
