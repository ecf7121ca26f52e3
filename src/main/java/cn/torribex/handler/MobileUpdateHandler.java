/*
 * Handler that turns an update command and its ContentValues into a Runnable from
 * UpdateActionFactory and posts it. The no-argument constructor binds to the calling thread's
 * looper.
 */
package cn.torribex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.torribex.handler.runnable.UpdateActionFactory;

public class MobileUpdateHandler extends Handler {

	public MobileUpdateHandler(Looper looper) {
		super(looper);
	}

	public MobileUpdateHandler() {
		super();
	}
	
	public void handleUpdate(int cmd, Context ct, ContentValues res) {
		Runnable ur = UpdateActionFactory.create(cmd, ct, res);
		if(ur != null)
		  post(ur);
	}
}
