/*
 * Shared base for sync tasks. It holds the service and a Time in zone "Z", and offers
 * updateContactTime, which subclasses use to read or stamp a contact's last update time in the
 * system contacts provider.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.format.Time;

import cn.torribex.service.TorribexService;

/**
 * Base for sync tasks; the Context passed in must be the TorribexService, or the cast throws
 * ClassCastException.
 */
public abstract class SyncRunnable implements Runnable
{
	protected TorribexService mService = null;
	protected Time mTime = null;

	public SyncRunnable(final Context ct)
	{
		mService = (TorribexService) ct;
		mTime = new Time("Z");
	}
	
	@Override
	public abstract void run();

	/**
	 * Returns the stored last_update_time of the people row with this id. If the row exists but
	 * the field is null, it writes the first 16 characters of the current Time string and returns
	 * that value; if no row matches, it returns null.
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
				// The counter is raised before the write and lowered again if the provider reports
				// that no row changed.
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
