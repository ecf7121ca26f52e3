/*
 * Long-poll connection on top of XmsConn. Login, bind, register and a repeating poll task share
 * one Timer, while a logout task gets its own timer plus a five-second supervisor that tears
 * everything down. trySend retries a send and, depending on the result code, resets or grows the
 * back-off sleep and grows or shrinks the server timeout, which only changes in STA_POLLING.
 * wakeup and startRetry notify the object returned by mService.getLongPoll(), and the interrupt
 * command is recorded first so the woken code can read it. mobileCancelTasks stops polling, drops
 * both timers, clears the service queue and marks the controller offline.
 */
package cn.torribex.net.connect;

import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.net.task.BindTask;
import cn.torribex.net.task.LoginTask;
import cn.torribex.net.task.LogoutTask;
import cn.torribex.net.task.PollTask;
import cn.torribex.net.task.RegisterTask;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class XmsPollConn extends XmsConn {
	private Timer mPollTimer = null;
	private Timer mLogOutTimer = null;
	private Timer mSupervisorTimer = null;
	private PollTask mPollTask = null;
	/**
	 * Only purged in wakeup, so it is created up front and never null.
	 */
	private Timer mRetryTimer = new Timer();
	private TimerTask mNotifyTimerTask = null;
	public PollParameters par = null;

	private static final String TAG = "XmsPollConn";
	public static final int RETRY_NOW = 1;
	public static final int CANCEL = 2;

	public int MAX_RETRY_TIMES = 10;
	/**
	 * Read through getInterruptCmd by the code woken in wakeup, and defaults to RETRY_NOW until
	 * wakeup sets something else.
	 */
	private int mInterruptCmd = RETRY_NOW;

	public XmsPollConn(TorribexService service) {
		super(service);
		super.TAG = "XmsPollConn";
		par = new PollParameters();
	}

	@Override
	public void run() {
		try {
			initial();
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}

	@Override
	public String buildHttpHeader(int bufLength) {
		String HttpHeader = "POST " + SERVER_URL + " HTTP/1.0\r\n";
		HttpHeader += "User-Agent: Xms Client\r\n";
		HttpHeader += "Host: " + HOST + "\r\n";

		HttpHeader += "Content-Length: " + bufLength + "\r\n";
		HttpHeader += "Content-Type: application/octet-stream\r\n";
		HttpHeader += "Accept: */*\r\n";

		HttpHeader += "Enc: UTF-16LE\r\n";

		// The empty line ends the header block, and the body bytes follow directly, so
		// Content-Length above must equal their count.
		HttpHeader += "\r\n";

		return HttpHeader;
	}

	@Override
	public int trySend(ByteArrayOutputStream buf) {
		if (buf != null) {
			for (int i = 0; i < MAX_RETRY_TIMES; i++) {
				int sendSuccess = super.send(buf.toByteArray());
				if (sendSuccess == SEND_SUCCESS) {
					setSleepTime(INITIAL_SLEEP_TIME);
					adjustTimeout(TIMEOUT_INC_FACTOR);
					return SEND_SUCCESS;
				}
				// Checked before the result switch so a cancellation wins over any failure code,
				// and the flag is cleared so the next send is not taken as cancelled too.
				if (isSocketCancelled()) {
					Log.d(TAG, "Socket cancel finished!");
					setSocketCancelled(false);
					return SOCKET_CANCELLED;
				}
				if (getSocketState() == STA_NOT_CONNECT) {
					setSleepTime(INITIAL_SLEEP_TIME);
					return SEND_FAILED;
				}
				switch (sendSuccess) {
				case CONNECT_FAILED:
					Log.d(TAG, "Connect failed!");
					// falls through
				case SEND_FAILED:
					Log.d(TAG, "Send failed!");
					try {
						Thread.yield();
						// Sleep time is in seconds and persists across calls until a success, a
						// not-connected state or loop exhaustion resets it. For example, with a
						// factor of 2, a 5 s wait becomes 10 s for the next failure.
						Thread.sleep(getSleepTime() * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setSleepTime(getSleepTime() * SLEEP_TIME_INC_FACTOR);
					closeSocket();
					adjustTimeout(TIMEOUT_DEC_FACTOR);
					// Only while binding does this loop itself retry, and every other state hands
					// the retry to the caller.
					if (getSocketState() != STA_BINDING)
						return UPPER_LAYER_RETRY;
					break;
				case SOCKET_CANCELLED:
					Log.d(TAG, "Socket cancel finished!");
					return SOCKET_CANCELLED;
				case SOCKET_CLOSED:
				case BAD_STATUS_CODE:
					closeSocket();
					if (getSocketState() != STA_BINDING) {
						// Shrink the server timeout while it stays above 30 seconds
						if (par.getServerTimeOut() * TIMEOUT_DEC_FACTOR > 30.0) {
							adjustTimeout(TIMEOUT_DEC_FACTOR);
							return UPPER_LAYER_RETRY;
						}
						Log.d(TAG, "Active query retry in 30 seconds!");
						par.setTimeOut(30);
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return ACTIVE_QUERY;
					}
					break;
				default:
					break;
				}
			}
			// Reached only after MAX_RETRY_TIMES rounds that ended in break, meaning binding
			// failures or unhandled codes.
			setSleepTime(INITIAL_SLEEP_TIME);
			return SEND_FAILED;
		} else {
			return BUILD_FAILED; // Send failed due to null data in
						// ByteArrayOutputStream
		}
	}

	/**
	 * Any state other than STA_POLLING ignores the factor.
	 */
	private void adjustTimeout(double timeOutFactor) {
		switch(getSocketState()) {
		case STA_POLLING:
			par.adjustServerTimeout(timeOutFactor);
		}
	}

	/**
	 * Records the command for the waiting poll loop, drops any scheduled notify task and wakes the
	 * long poll at once instead of waiting for it.
	 */
	public void wakeup(int cmd) {
		setInterruptCmd(cmd);
		// Only a notify task that has been set is dropped.
		if (mNotifyTimerTask != null)
			mNotifyTimerTask.cancel();
		// Removes cancelled tasks from the retry timer's queue.
		mRetryTimer.purge();
		startRetry();
	}

	public void startRetry() {
		// notify must be called while holding the monitor, otherwise Java throws
		// IllegalMonitorStateException.
		synchronized (mService.getLongPoll()) {
			mService.getLongPoll().notify();
		}
	}

	private void initial() {
		// MIN_TIMEOUT is converted from seconds to milliseconds, and run does only this before
		// returning.
		setSocketTimeOut(MIN_TIMEOUT * 1000);
	}

	public void checkAllUnSync() {
		checkAllSms();
		synchronized (this) {
			try {
				// Blocks until other code calls notify on this object, so the contacts check
				// starts only after the SMS check signals back.
				wait();
				Log.d(TAG, "checkAllUnSync(): Sms check finished!");
			} catch (Exception e) {
				Log.e(TAG, "checkAllUnSync(): wait for syncAllSms failed!" + e);
			}
		}

		checkAllContacts();
		synchronized (this) {
			try {
				wait();
				Log.d(TAG, "checkAllUnSync(): Contacts check finished!");
			} catch (Exception e) {
				Log.e(TAG, "checkAllUnSync(): wait for syncAllContacts failed!"
						+ e);
			}
		}

	}

	private void checkAllSms() {
		Intent syncIntent = new Intent("torribexCheckUnSyncSms");
		syncIntent.putExtra("SMSAllSync", true);
		mService.sendBroadcast(syncIntent);
	}

	private void checkAllContacts() {
		Intent syncIntent = new Intent("torribexCheckUnSyncContacts");
		syncIntent.putExtra("ContactsAllSync", true);
		mService.sendBroadcast(syncIntent);
	}

	/**
	 * If a login is already running, the connection is just marked online, and if already online,
	 * the view is told login succeeded, so a new LoginTask is scheduled only when offline.
	 */
	public synchronized void mobileLogin() {
		if (mService.getConnectionController().isForceExit()) {
			Log.w(TAG, "Client is Forced Exit!");
		}
		else if((TorribexService.isLogging())) {
			Log.w(TAG, "Client is logging already");
			mService.getConnectionController().setOnLine(true);
		}
		else {
			setSocketTimeOut(30000);
			if (mService.getConnectionController().isOnLine()) {
				mService.getRefresher().sendStatus2View(StateMachine.STA_LOGIN_SUCCESS);
				Log.d(TAG, "already online!");
			} else {
				LoginTask lTask = new LoginTask(mService);
				if (mPollTimer == null) {
					mPollTimer = new Timer();
				}
				mPollTimer.schedule(lTask, 0);
			}
		}
	}

	public synchronized void mobileBind() {
		setSocketTimeOut(30000);
		if (mPollTimer != null) {
			mPollTimer.purge();
		} else {
			mPollTimer = new Timer();
		}
		BindTask bTask = new BindTask(mService);
		mPollTimer.schedule(bTask, 0);
	}

	public synchronized void mobilePoll() {
		if (mPollTask != null)
			mPollTask.cancel();
		// Assumes mPollTimer was created by login, bind or register, and cancelling the old task
		// first keeps only one repeating poll.
		mPollTimer.purge();
		mPollTask = new PollTask(mService);
		// Period is the client timeout in seconds times 1000, with the first run immediate.
		mPollTimer.schedule(mPollTask, 0, par.getClientTimeOut() * 1000);
	}

	public synchronized void mobileWillLogOut(int peroid) {
		LogoutTask loutTask = new LogoutTask(mService);
		if (mLogOutTimer == null) {
			mLogOutTimer = new Timer();
		}
		if (mSupervisorTimer == null) {
			mSupervisorTimer = new Timer();
		}

		// The supervisor fires after 5 s whatever peroid is. Since it calls mobileCancelTasks,
		// which cancels the logout timer, a peroid of 10 means the logout task never runs.
		mSupervisorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "Supervisor force to log off");
				mobileCancelTasks();
			}
		}, 1000 * 5);

		mLogOutTimer.schedule(loutTask, peroid * 1000);

		if (mPollTask != null) {
			mPollTask.stop();
		}
	}

	public synchronized void mobileCancelTasks() {
		Log.d(TAG, "mobile Cancel Tasks!");
		String s = "mobile Cancel Tasks! \n";
		s += "timeout: " + getSocketTimeOut() + "\n";
		s += "state: " + getSocketState() + "\n";
		
		for(StackTraceElement e: getStackTrace()) {
			s += e.getFileName() + " " + e.getClassName() + " " +e.getMethodName() + " " + e.getLineNumber() + "\n";
		}
		if (mPollTask != null) {
			mPollTask.stop();
		}
		if (mPollTimer != null) {
			// A cancelled Timer cannot take new tasks, so the field is nulled and the next login,
			// bind or register builds a new one.
			mPollTimer.cancel();
			mPollTimer.purge();
			mPollTimer = null;
		}
		if (mLogOutTimer != null) {
			mLogOutTimer.cancel();
			mLogOutTimer.purge();
			mLogOutTimer = null;
		}

		mService.clearPQueue();
		if (mService.getAllTables() != null) {
			mService.getAllTables().resetUnsyncItems();
			mService.getAllTables().resetSendingMsg();
		}
		mService.getConnectionController().cancelAndCloseSockets();
		// Transaction id back to 0 and offline, so the next mobileLogin schedules a fresh
		// LoginTask.
		mService.getConnectionController().setTransId(0L);
		mService.getConnectionController().setOnLine(false);
	}

	public synchronized void mobileResume() {
		if (mLogOutTimer != null) {
			mLogOutTimer.purge();
			mLogOutTimer.cancel();
			mLogOutTimer = null;
		}
	}

	public void setSignalStrength(double ASU) {
		// Scales ASU against 31 as a percentage: 15.5 gives 50. Values above 31 exceed 100, and
		// the mask keeps the low 8 bits, so 40 gives 129.
		int level = (int) (ASU / 31 * 100);
		level = level & 0xFF;
		par.setSignalStrength(level);
	}

	public void setBatteryLevel(int batteryLevel, int status) {
		int level = 0;
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			// Bit 0x80 flags charging, so 60% while charging is sent as 188, and levels up to 100
			// fit the low 7 bits.
			level = 0x0080 | batteryLevel;
		} else {
			level = batteryLevel;
		}
		par.setBatteryLevel(level);
	}

	public void cancelPollTask() {
		if (mPollTask != null)
			mPollTask.stop();
		cancelSocket();
	}

	public synchronized void mobileRegister(String telno, String nick, String shastr) {
		setSocketTimeOut(30000);
		RegisterTask rTask = new RegisterTask(mService, telno, "", nick, shastr);
		if (mPollTimer == null) {
			mPollTimer = new Timer();
		}
		mPollTimer.schedule(rTask, 0);
	}

	public void setInterruptCmd(int mInterruptCmd) {
		this.mInterruptCmd = mInterruptCmd;
	}

	public int getInterruptCmd() {
		return mInterruptCmd;
	}
	
	public Timer getSupervisorTimer() {
		return mSupervisorTimer;
	}
	
	public void cancelSupervisorTimer() {
		if(mSupervisorTimer != null) {
			mSupervisorTimer.cancel();
			// Nulled because a cancelled Timer cannot be reused, so mobileWillLogOut creates a new
			// one.
			mSupervisorTimer = null;
		}
	}
}
