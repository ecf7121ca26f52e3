/*
 * Takes the client offline when the server forces an exit. It marks the connection controller
 * offline, cancels the long-poll task and then broadcasts torribexActionForceExit. Errors are
 * logged and printed, not rethrown.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ForceExit extends UpdateRunnable implements Runnable {
	private static final String TAG = "ForceExit";
	public ForceExit(int cmd,ContentValues res,Context ct){
		super(ct,res);
	}
	@Override
	public void run() {
		try{
			this.mService.getConnectionController().setOnLine(false);
			this.mService.getLongPoll().cancelPollTask();
			this.mService.sendBroadcast(new Intent("torribexActionForceExit"));
			Log.d(TAG,"Client is forced offline!");
		}catch(Throwable t){
			Log.e(TAG,"run()",t);
			t.printStackTrace();
		}
	}

}
