/*
 * Handles a version-check response: the update URL, MD5, size and version numbers from mResult are
 * stored in PollParameters' static fields, and when RespCode is 1 the user is told an update
 * exists. If StatusUIInFront is above 1 the tab view gets status 46; otherwise a notification
 * opens TabMainFrame through the intent built by chooseIntent.
 */
package cn.torribex.handler.runnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.R;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.view.TabMainFrame;

public class NewVersionUpdate extends UpdateRunnable{
	private final static String TAG = "NewVersionUpdate";

	public NewVersionUpdate(int cmd, ContentValues result, Context ctx) {
		super(ctx, result);
	}

	@Override
	public void run() {
		// Any failure, such as a missing RespCode unboxed to int, is logged and the response is
		// dropped.
		try{
			PollParameters.sUpdateURL = mResult.getAsString("URL");
			PollParameters.sMD5 = mResult.getAsByteArray("MD5");
			PollParameters.sLatestSize = mResult.getAsLong("ContentSize");
			PollParameters.sLatestMajorVersion = mResult.getAsInteger("VersMajor");
			PollParameters.sLatestMinorVersion = mResult.getAsInteger("VersMinor");
			PollParameters.sLatestBuildVersion = mResult.getAsInteger("VersBuild");
			// Formats the version as major.minor.build, e.g. 2.1.7, for logging.
			String version = String.valueOf(PollParameters.sLatestMajorVersion)+"."+PollParameters.sLatestMinorVersion+"."+PollParameters.sLatestBuildVersion;
			Log.d(TAG,"Latest Version "+version);
			Log.d(TAG, "run() - sUpdateURL "+PollParameters.sUpdateURL);
			final int code = mResult.getAsInteger("RespCode");
			if(code == 1) {
				int status = mService.mPrefs.getInt("StatusUIInFront", 0);
				if(status > 1) {
					mService.getRefresher().sendStatus2TabView(46);				
				} else {
					Notification notification = new Notification(R.drawable.torribex_logo , mService.getString(R.string.update_exist), System.currentTimeMillis());
					Intent notificationIntent = new Intent();
					notificationIntent = chooseIntent(notificationIntent);
					notificationIntent.putExtra("RespCode", code);
	
					// The PendingIntent to launch our activity if the user selects
					// this notification
					PendingIntent contentIntent = PendingIntent.getActivity(
							mService.getApplicationContext(), 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier
					// pending intent, so a repeated notification carries the latest RespCode.
					notification.setLatestEventInfo(mService.getApplicationContext(),
							mService.getString(R.string.update_exist), String.format(mService.getString(R.string.short_update_to),
									PollParameters.sLatestMajorVersion, PollParameters.sLatestMinorVersion, PollParameters.sLatestBuildVersion), contentIntent);
					// Lights only; auto-cancel removes the notification once tapped, and id 2
					// makes a later update replace it.
					notification.defaults= Notification.DEFAULT_LIGHTS;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					mService.nm.notify(2, notification);
				}
			} else {
				Log.d(TAG,"Current Software is updated!");
			}
		}catch(Throwable e){
			ErrLog.getInstance().e(TAG, "run", e);
		}
	}
	
	/**
	 * Reorder-to-front and the status extra apply only when status is 1; NEW_TASK and CLEAR_TOP
	 * are always added, and the given intent's extras are copied last so they override State on a
	 * clash.
	 */
	private Intent chooseIntent(Intent notificationIntent) {
		int status = mService.mPrefs.getInt("StatusUIInFront", 0);
		final Intent intent = new Intent(mService.getApplication().getBaseContext(), TabMainFrame.class);
		if(status == 1){
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("StatusUIInFront", status);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("State", 27);
		intent.putExtras(notificationIntent);

		return intent;
	}
}
