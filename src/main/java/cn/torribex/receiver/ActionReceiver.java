package cn.torribex.receiver;

import android.content.BroadcastReceiver;

import cn.torribex.service.TorribexService;

/**
 * Receive Action Type
 * 
 */

public abstract class ActionReceiver extends BroadcastReceiver {
	/**
	 * A reference to TorribexService is needed by all the receivers
	 */
	protected TorribexService mService = null;
}
