package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;

/**
 * Reacts to a generic reply pushed on the poll: an auth error cancels every task and logs in
 * again; any other code is only logged.
 */
public class ReactResp extends UpdateRunnable {
	private static final String TAG = "ReactResp";

	public ReactResp(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			int code = mResult.getAsInteger("RespCode");
			ErrLog.getInstance().d(TAG, "Resp code is " + code);
			if (code == Xms.HRC_ERR_AUTH) {
				mService.getLongPoll().mobileCancelTasks();
				mService.getLongPoll().mobileLogin();
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
