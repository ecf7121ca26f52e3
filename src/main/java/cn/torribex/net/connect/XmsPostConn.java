/*
 * Worker thread that drains the service's priority queue. run waits on this object until a packet
 * is available, reads its ActionType, adds CmdNum and per-action flags, and postData then adds
 * session and transaction ids, builds and sends the request, and parses the reply. A non-null
 * result goes to the processor RespProcesserFactory picks for the action type. Any Throwable
 * cancels all long-poll tasks, clears the contacts-sync flag and the loop resumes. startSendData
 * starts or wakes the thread.
 */
package cn.torribex.net.connect;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.resprocesser.RespProcesserFactory;
import cn.torribex.net.resprocesser.ResponseProcesser;
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

import java.io.ByteArrayOutputStream;

public class XmsPostConn extends XmsConn {
	private ContentValues mPostValue = null;
	private ContentValues mResult = null;
	private Object mContactLock = new Object();
	/**
	 * Volatile so isSyncContactsLock, which reads without taking mContactLock, sees the latest
	 * value.
	 */
	private volatile boolean mSyncContactsLockMark = false;
	private ResponseProcesser mResProcesser = null;

	public int MAX_RETRY_TIMES = 5;
	private Integer mActionType;

	private static final String TAG = "XmsPostConn";

	public XmsPostConn(TorribexService service) {
		super(service);
		initial();
		super.TAG = "XmsPostConn";
	}

	@Override
	public String buildHttpHeader(int buflength) {
		String HttpHeader = "POST " + SERVER_URL + " HTTP/1.0\r\n";
		HttpHeader += "User-Agent: Xms Client\r\n";
		HttpHeader += "Host: " + HOST + "\r\n";

		HttpHeader += "Content-Length: " + buflength + "\r\n";
		HttpHeader += "Content-Type: application/octet-stream\r\n";
		HttpHeader += "Accept: */*\r\n";

		HttpHeader += "Enc: UTF-16LE\r\n";
		// Asks the server to close after replying, so each post uses its own connection.
		HttpHeader += "Connection: close \r\n";
		HttpHeader += "\r\n";

		return HttpHeader;
	}

	@Override
	public int trySend(ByteArrayOutputStream buf) {
		if (buf != null) {
			for (int i = 0; i < MAX_RETRY_TIMES; i++) {
				int sendSuccess = super.send(buf.toByteArray());
				// Unlike the poll connection, closed sockets and bad status codes share the
				// send-failed path, and only STA_ONLINE sleeps and closes the socket before the
				// next of up to five attempts, while other states retry at once.
				switch (sendSuccess) {
				case SEND_SUCCESS:
					setSleepTime(INITIAL_SLEEP_TIME);
					return SEND_SUCCESS;
				case CONNECT_FAILED:
					Log.d(TAG, "Connect failed!");
					// falls through
				case SEND_FAILED:
				case SOCKET_CLOSED:
				case BAD_STATUS_CODE:
					Log.d(TAG, "Send failed!");
					if (isSocketCancelled()) {
						setSocketCancelled(false);
						return SOCKET_CANCELLED;
					}
					switch (getSocketState()) {
					case STA_NOT_CONNECT:
						setSleepTime(INITIAL_SLEEP_TIME);
						return SEND_FAILED;
					case STA_ONLINE:
						try {
							Thread.yield();
							Thread.sleep(getSleepTime() * 1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						setSleepTime(getSleepTime() * SLEEP_TIME_INC_FACTOR);
						closeSocket();
						break;
					default:
						break;
					}
					if (i < MAX_RETRY_TIMES) {
						ErrLog.getInstance().d(TAG, "Retry for " + (i + 1) + " time!");
						Log.d(TAG, "Retry for " + (i + 1) + " time!");
					}
					break;
				case SOCKET_CANCELLED:
					Log.d(TAG, "Socket cancel finished!");
					ErrLog.getInstance().d(TAG, "Socket cancel finished!");
					return SOCKET_CANCELLED;
				default: // Innormal situation
					break;
				}
			}
			setSleepTime(INITIAL_SLEEP_TIME);
			return SEND_FAILED;
		} else {
			return BUILD_FAILED; // Send failed due to null data in
						// ByteArrayOutputStream
		}
	}

	private void initial() {
		setSocketTimeOut(20000);
	}

	@Override
	public void run() {
		// The outer loop keeps the thread alive after a Throwable, so later packets are still
		// handled.
		while (true) {
			try {
				while (true) {
					synchronized (this) {
						// Rechecked after every wakeup, so a spurious or early notify does not let
						// an empty queue through.
						while (mService.getPQueuePacketCount() == 0
								|| mService.getHeadOfPriorityQueue() == null)
							wait();
					}
					mPostValue = mService.getHeadOfPriorityQueue();
					mActionType = mPostValue
							.getAsInteger("ActionType");
					// mActionType is an Integer, so a packet without ActionType throws
					// NullPointerException on unboxing, which the outer catch turns into a full
					// task cancel.
					switch (mActionType) {
					case ActionType.SMS_SYNC:
						syncSms();
						break;
					case ActionType.MARK_SMS_READ:
						notifySmsRead();
						break;
					case ActionType.CONTACT_SYNC:
						syncContacts();
						break;
					case 7:
						serverSync();
						break;
					case ActionType.ACK_SEND:
						sendAck();
						break;
					case ActionType.SMS_SEND:
					case ActionType.NOTIFY_SEND:
					case ActionType.SEARCH_FAV_ID:
					case ActionType.SEARCH_FAV_NUMBER:
						sendNotify();
						break;
					case ActionType.USERINFO_UPLOAD:
						uploadUserInfo();
						break;
					default:
						Log.e(TAG, "XmsPostConn - run(): unsolved action type!");
						break;
					}
					if (mResult != null) {
						mResProcesser = RespProcesserFactory.create(mActionType, mService);
						mResProcesser.process(mResult);
						
					}
				}
			} catch (Throwable t) {
				Log.d(TAG, "Throwable is catched! Begin to cancel tasks");
				mService.getLongPoll().mobileCancelTasks();
				
				// Cleared here so a failure mid-sync cannot leave the contacts flag set.
				releaseSyncContactsLock();
				Log.e(TAG, "run(): ", t);
			}
		}
	}

	private void notifySmsRead() throws Exception {
		mPostValue.put("CmdNum", Xms.CMD_MSG_STATUS_UPDATE);
		postData();
	}

	private void uploadUserInfo() throws Exception {
		mPostValue.put("CmdNum", Xms.CMD_USERINFO_UPLOAD);
		postData();
	}

	public void setSyncContactsLock() {
		synchronized (mContactLock) {
			mSyncContactsLockMark = true;
		}
	}

	public void releaseSyncContactsLock() {
		synchronized (mContactLock) {
			mSyncContactsLockMark = false;
		}
	}

	public boolean isSyncContactsLock() {
		return mSyncContactsLockMark;
	}

	public void startSendData() {
		synchronized (this) {
			switch (getState()) {
			case NEW:
				start();
				break;
			case TERMINATED:
				start();
				break;
			// If the thread is busy rather than waiting, nothing is done, and run rechecks the
			// queue count before its next wait, so the packet is still picked up.
			case WAITING:
				synchronized (this) {
					notify();
				}
				break;
			default:
				break;
			}
		}
	}

	private void syncContacts() throws Exception {
		mPostValue.put("CmdNum", Xms.CMD_CONTACT_SYNC);
		mPostValue.put("IfSingleContact", false);
		postData();
	}

	private void serverSync() throws Exception {
		mPostValue.put("CmdNum", Xms.CMD_DO_SYNC);
		postData();
	}

	private void sendAck() throws Exception {
		// Get CmdNum
		int AckType = mPostValue.getAsInteger("AckFrom");
		int CmdNum = 0;
		// AckFrom 2 keeps CmdNum 0 and 8 maps to 50, while any other value logs an error and still
		// posts with 0.
		switch (AckType) {
		case 2:
			break;
		case 8:
			CmdNum = 50;
			break;
		default:
			CmdNum = 0;
			Log.e(TAG, "SendAck - addCmdNum(): unsolved ack command number!");
		}

		// Put CmdNum
		mPostValue.put("CmdNum", CmdNum);
		postData();
	}

	private void sendNotify() throws Exception {
		postData();
	}

	private void syncSms() throws Exception {
		// Put CmdNum
		switch (mPostValue.getAsInteger("priority")) {
		case 6:
			mPostValue.put("CmdNum", Xms.CMD_MSG_SYNC);
			break;
		}
		mPostValue.put("IfSingleSms", false);

		postData();
	}

	private void postData() throws Exception {
		// Put SessionId
		mPostValue.put("SessionID", getSessionId());

		// Put TransId
		mPostValue.put("TransID", Long.valueOf(getTransId()));

		if (trySend(mService.biBuilder.build(mPostValue)) == SEND_SUCCESS) {
			mResult = mService.biParser.parse(getBinaryResponse());
		} else {
			Log.e(TAG, "XmsPostConn - postData(): send failed");

			switch (mActionType) {
			case ActionType.SMS_SEND:
				// A failed SMS send gets a synthetic result with RespCode 1 and no exception, so
				// its processor still runs.
				mResult = new ContentValues();
				mResult.put("RespCode", 1);
				break;
			default:
				Log.d(TAG, "View State is " + mService.sm.getViewState());
				switch (mService.sm.getViewState()) {
				case StateMachine.STATE_IMPORTING:
				case StateMachine.STATE_IMPORTING_PROGRESS:
					// reset all the sharePrefs and status
					mService.getRefresher().sendStatus2TabView(StateMachine.STATE_NETWORK_FAIL);
					Log.w(TAG, "Clear all the settings and status!");
					// While importing, the tab view is told of the network failure and all shared
					// preferences are wiped.
					mService.mPrefs.edit().clear().commit();
					break;
				}

				Intent intent = new Intent("torribexActionNetworkFail");
				intent.putExtra("CmdNum",
						mPostValue.getAsInteger("CmdNum"));
				mService.sendBroadcast(intent);
				// Thrown to run, which cancels all long-poll tasks and clears the contacts-sync
				// flag.
				throw new Exception("Post data to the server failed!");
			}

		}
	}
}
