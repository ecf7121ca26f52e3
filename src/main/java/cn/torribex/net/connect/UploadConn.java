package cn.torribex.net.connect;

import android.content.ContentValues;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;
import cn.torribex.table.PriorityComparator;

import java.util.PriorityQueue;

/**
 * Transfer thread with its own priority queue: uploads, downloads and the HTTP requests of the
 * chat, favourites and settings screens, dispatched by ActionType.
 */
public class UploadConn extends Thread {
	private static final String TAG = "UploadConn";

	/** A file's download link is this prefix followed by the file's id. */
	public static String DM_GET_FILE_URL = "";

	private TorribexService mService = null;
	private PriorityQueue<ContentValues> mPrioQueue = new PriorityQueue<ContentValues>(20, new PriorityComparator());

	public UploadConn(TorribexService service) {
		mService = service;
	}

	public synchronized boolean addToPriorityQueue(ContentValues cv, int prio) {
		cv.put("priority", prio);
		cv.put("IsProcessing", 0);
		cv.put("EnqueueTimeStamp", System.currentTimeMillis());
		return mPrioQueue.offer(cv);
	}

	/**
	 * A new thread is started; one that is waiting on the queue is woken. The run loop checks the
	 * queue under the same lock before it waits, so no entry is missed.
	 */
	public void startSendData() {
		synchronized (this) {
			switch (getState()) {
			case NEW:
				start();
				break;
			case WAITING:
				notify();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				ContentValues cv;
				synchronized (this) {
					while (mPrioQueue.isEmpty())
						wait();
					cv = mPrioQueue.poll();
				}
				int actionType = cv.getAsInteger("ActionType");
				switch (actionType) {
				default:
					Log.w(TAG, "run(): unsolved action type " + actionType + ", dropped");
					break;
				}
			} catch (Throwable t) {
				ErrLog.getInstance().e(TAG, "run", t);
			}
		}
	}
}
