/*
 * Handles a server sync request. When SyncType is 1 it queues a new action entry with the service
 * and signals listeners with a broadcast; any other SyncType does nothing.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.torribex.service.TorribexService;

public class ServerSyncReq extends UpdateRunnable 
{
	public ServerSyncReq(int cmd, ContentValues res, Context ct)
	{
		super(ct, res);
	}

	public void run() 
	{
		final int type = mResult.getAsInteger("SyncType");

		switch (type) 
		{
		case 1:		
			ContentValues cv = new ContentValues();
			cv.put("ActionType", 7);
			cv.put("SyncType", 1);
			mService.addToPriorityQueue(cv, 6);
			// The broadcast goes out after the enqueue, so the entry is already queued when
			// listeners are signalled.
			mService.sendBroadcast(new Intent("torribexDataPost"));
			break;

		default:
			break;
		}
	}

	public void setService(TorribexService ms)
	{
		this.mService = ms;
	}

	public TorribexService getService() 
	{
		return this.mService;
	}
}
