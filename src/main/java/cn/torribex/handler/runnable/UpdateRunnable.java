/*
 * Shared base for handlers of server responses. It keeps the service, the response values and a
 * Time in zone "Z", and provides updateContactTime for subclasses that touch the system contacts
 * provider.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.format.Time;
import android.util.Log;

import cn.torribex.service.TorribexService;

/**
 * Base for server-response handlers; the Context must be the TorribexService, and mResult holds the
 * response fields.
 */
public abstract class UpdateRunnable implements Runnable
{
	private static final String TAG = "UpdateRunnable";
	protected TorribexService mService = null;
	protected ContentValues mResult = null;
	protected Time mTime = null;
	
	protected UpdateRunnable(final Context ct, final ContentValues res)
	{
		mService = (TorribexService)ct;
		mResult = res;
		mTime = new Time("Z");
	}

	@Override
	public abstract void run();

	/**
	 * Reads last_update_time for the people row with the given id. An empty result returns null,
	 * and a stored value is returned as it is. A null value is replaced by the first 16 characters
	 * of the current Time string, which is written and also returned even when the write changes
	 * no row.
	 */
	protected String updateContactTime(long localId)
	{
		final String selection1 = "people._id=" + localId;
		final String[] projection1 = new String[]{"last_update_time"};
		Cursor aCur = null;
		aCur = mService.getContentResolver().query(Contacts.People.CONTENT_URI, projection1, selection1, 
																	null, null);
		
		String lasttime = null;
		
		if (aCur.moveToFirst() && aCur.getCount() > 0)
		{
			lasttime = aCur.getString(0);
			if ( null == lasttime )
			{
				final Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(localId));
				ContentValues values = new ContentValues();
				mTime.set(System.currentTimeMillis());
				values.put("last_update_time", mTime.toString().substring(0, 16));
				Log.d(TAG, "updateContactTime: " + "update contact " + localId);
				// The counter goes up before the provider write and back down when that write
				// changes no row, so a write that fails leaves it unchanged.
				mService.addContactsShieldNum(1);
		
				// try to update
		    	if (mService.getContentResolver().update(uri, values, selection1, null)<=0)
		    	{
		    		mService.addContactsShieldNum(-1);
		    	}
		    	lasttime = mTime.toString().substring(0, 16);
			}
		}
		
		aCur.close();
		return lasttime;
	}
}
