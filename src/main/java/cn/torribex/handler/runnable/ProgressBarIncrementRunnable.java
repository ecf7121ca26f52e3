package cn.torribex.handler.runnable;

import android.os.Handler;
import android.os.Message;

/**
 * Moves the import progress bar forward by incr in steps of step: each message's arg1 is the
 * amount the handler adds, and the last one carries what is left.
 */
public class ProgressBarIncrementRunnable implements Runnable {
	private static final long STEP_DELAY_MS = 50;

	private Handler mHandler;
	private int mIncr;
	private int mStep;

	public ProgressBarIncrementRunnable(Handler handler, int incr, int step) {
		mHandler = handler;
		mIncr = incr;
		mStep = step > 0 ? step : incr;
	}

	@Override
	public void run() {
		int left = mIncr;
		while (left > 0) {
			Message msg = mHandler.obtainMessage();
			msg.arg1 = Math.min(mStep, left);
			left -= msg.arg1;
			mHandler.sendMessage(msg);
			try {
				Thread.sleep(STEP_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
