package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.error.log.ErrLog;

/**
 * Handles an error code from the server by cancelling every long-poll task.
 */
public class ServerError extends UpdateRunnable {
	private static final String TAG = "ServerError";
	private int mCmd=0;
	
	public ServerError(int cmdNum, ContentValues res, Context ct) {
		super(ct, res);
		mCmd = cmdNum;
	}
	
	public void run() {
		try {
			ErrLog.getInstance().d(TAG, "Error code is "+mCmd+ ". Cancel all tasks");
			mService.getLongPoll().mobileCancelTasks();
		}catch(Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
