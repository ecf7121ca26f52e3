package cn.torribex.net.resprocesser;

import android.content.ContentValues;
import android.util.Log;

import cn.torribex.receiver.ActionType;
import cn.torribex.service.TorribexService;

/**
 * Maps a posted request's ActionType to the processor of its reply. It never returns null.
 */
public class RespProcesserFactory {
	private static final String TAG = "RespProcesserFactory";

	public static ResponseProcesser create(int actionType, TorribexService service) {
		switch (actionType) {
		case ActionType.SMS_SEND:
		case ActionType.NOTIFY_SEND:
		case ActionType.USERINFO_UPLOAD:
		case ActionType.SEARCH_FAV_ID:
			return new SendAckProcesser(service);
		case ActionType.CONTACT_SYNC:
			return new SyncContactsProcesser(service);
		case ActionType.SMS_SYNC:
			return new SyncSmsProcesser(service);
		case 7:
			return new ServerSyncProcesser(service);
		default:
			return new RemoveHeadProcesser(service);
		}
	}

	/**
	 * Takes the request off the queue and only logs the reply's code; like SendAckProcesser it
	 * releases the sync-contacts lock.
	 */
	private static class RemoveHeadProcesser extends ResponseProcesser {
		RemoveHeadProcesser(TorribexService service) {
			mService = service;
		}

		@Override
		public void process(ContentValues result) {
			try {
				mService.pollFromPriorityQueue();
				Log.d(TAG, "Resp code " + result.getAsInteger("RespCode"));
			} finally {
				mService.getShortPost().releaseSyncContactsLock();
			}
		}
	}
}
