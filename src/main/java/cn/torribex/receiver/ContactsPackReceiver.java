package cn.torribex.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

/**
 * Turns ACTION_CONTACT_PACK broadcasts into a handleUpdate call on the service.
 */
public class ContactsPackReceiver extends ActionReceiver {

	private static final String TAG = "ContactsPackReceiver";

	/**
	 * Receive an intent of contacts package and post.
	 * 
	 * @param context
	 * @param intent
	 *            name = ACTION_CONTACT_PACK
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The cast assumes registration on a TorribexService, as ReceiverCollection does. Any
			// other context throws, and the catch below logs it.
			mService = (TorribexService) context;
			if (intent.getAction().equals(ActionType.ACTION_CONTACT_PACK)) {
				ContentValues res = new ContentValues();
				// Defaults apply when the sender omits the extras: priority 6, packetSize 5.
				res.put("priority", intent.getIntExtra("priority", 6));
				res.put("packetSize", intent.getIntExtra("packetSize", 5));
				// 26 is passed as-is to handleUpdate.
				mService.muhandler.handleUpdate(26, mService, res);
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "onReceive", t);
		}
	}
}
