/*
 * Handler bound to a given Looper that turns a sync action code into a Runnable from
 * SyncActionFactory and posts it; a null Runnable is dropped.
 */
package cn.torribex.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.torribex.handler.runnable.SyncActionFactory;

public class MobileSyncHandler extends Handler{

	public MobileSyncHandler(Looper looper){
		super(looper);
	}
	
	public void sync(int action, Context ct, boolean ifAllNeedSync){
		Runnable sr = SyncActionFactory.create(action, ct, ifAllNeedSync);
		if(sr != null)
		  post(sr);
	}
}
