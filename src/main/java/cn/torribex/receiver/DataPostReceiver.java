package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

/**
 * Triggers the service's short-post sender on ACTION_DATA_POST.
 */
public class DataPostReceiver extends ActionReceiver {

	private static final String TAG = "DataPostReceiver";

	/**
	 * Start sending the pending data.
	 * 
	 * @param context
	 * @param intent
	 *            name = ACTION_DATA_POST
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Requires registration on TorribexService. A wrong context only logs, through the catch
			// below.
			mService = (TorribexService) context;
			if (intent.getAction().equals(ActionType.ACTION_DATA_POST)) {
				mService.getShortPost().startSendData();
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "onReceive", t);
		}
	}
}
