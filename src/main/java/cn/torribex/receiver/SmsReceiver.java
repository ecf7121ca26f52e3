/*
 * On each broadcast, loads the PerfUserInfo and PerfStatus preferences into instance fields and
 * reads the FavoritesNumber string and the intent extras, keeping neither result.
 */
package cn.torribex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SmsReceiver extends BroadcastReceiver {
	private static final String TAG = "SmsReceiver";
	
    SharedPreferences mUserInfo = null;
    SharedPreferences mPrefs = null;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Mode 0 is Context.MODE_PRIVATE; both fields are reassigned on every broadcast from the
		// context passed in.
		mUserInfo=context.getSharedPreferences("PerfUserInfo", 0);
		mPrefs=context.getSharedPreferences("PerfStatus", 0);
		mUserInfo.getString("FavoritesNumber", "");
		intent.getExtras();
	}			
}
