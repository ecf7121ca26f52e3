package cn.torribex.net.resprocesser;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.torribex.service.TorribexService;

/**
 * The reply to a server-asked sync (65, DO_SYNC_RESP): for SyncType 1 its pairs are the own
 * profile, stored in PerfUserInfo under their names (UserGender as an int, FavoritesId as a long,
 * the rest as strings); SettingView then shows it again.
 */
public class ServerSyncProcesser extends ResponseProcesser {

	public ServerSyncProcesser(TorribexService service) {
		mService = service;
	}

	@Override
	public void process(ContentValues result) {
		try {
			mService.pollFromPriorityQueue();
			if (result.getAsInteger("SyncType") == 1) {
				SharedPreferences.Editor editor = mService.mUserInfo.edit();
				for (String key : result.keySet()) {
					if (key.equals("UserGender")) {
						editor.putInt(key, result.getAsInteger(key));
					} else if (key.equals("FavoritesId")) {
						editor.putLong(key, result.getAsLong(key));
					} else if (!key.equals("SyncType")) {
						editor.putString(key, result.getAsString(key));
					}
				}
				editor.commit();
				mService.sendBroadcast(new Intent("torribexActionProfileAvatarChange"));
			}
		} finally {
			mService.getShortPost().releaseSyncContactsLock();
		}
	}
}
