package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

/**
 * Wipes the account's data: every table, messages and threads included, and the status, user
 * info and draft preferences. The running info (account name, weibo id) is kept.
 */
public class WipeDataReceiver extends ActionReceiver {

	private static final String TAG = "WipeDataReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mService = (TorribexService) context;
			mService.getAllTables().resetAllTables(false);
			mService.mPrefs.edit().clear().commit();
			mService.mUserInfo.edit().clear().commit();
			mService.mDraft.edit().clear().commit();
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "onReceive", t);
		}
	}
}
