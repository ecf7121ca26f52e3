package cn.torribex.net.task;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.net.connect.PollParameters;
import cn.torribex.net.connect.XmsPollConn;
import cn.torribex.service.TorribexService;

import java.util.TimerTask;

/**
 * Base of the tasks run on the long-poll timers; the Context must be the TorribexService.
 */
public abstract class AbstractTimerTask extends TimerTask {
	protected TorribexService mService = null;
	protected XmsPollConn mPollConnection = null;
	protected PollParameters mPar = null;
	protected ContentValues mResult = null;

	protected AbstractTimerTask(Context ct) {
		mService = (TorribexService) ct;
		mPollConnection = mService.getLongPoll();
		mPar = mPollConnection.par;
	}
}
