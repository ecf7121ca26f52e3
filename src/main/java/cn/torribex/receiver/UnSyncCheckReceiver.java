/*
 * Turns two service broadcasts into sync requests on the service's mshandler, one checking
 * unsynced SMS and one checking unsynced contacts. Each passes an all-sync flag from its intent
 * that defaults to false. Failures are logged with the action as tag and swallowed.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

public class UnSyncCheckReceiver extends ActionReceiver	{
	private static final String TAG = "UnSyncCheckReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mService = (TorribexService)context;
			if (intent.getAction().equals("torribexCheckUnSyncSms"))
			{
				// check unsynced SMS
				mService.mshandler.sync(ActionType.UNSYNC_SMS_CHECK, mService, intent.getBooleanExtra("SMSAllSync", false));
			}
			// This is not an else-if, but an action can equal only one of the two strings, so at
			// most one sync starts per broadcast.
			if (intent.getAction().equals("torribexCheckUnSyncContacts"))
			{
				// check unsynced contacts
				mService.mshandler.sync(ActionType.UNSYNC_CONTACT_CHECK, mService, intent.getBooleanExtra("ContactsAllSync", false));
			}
			
		} catch (Throwable t) 
		{
			ErrLog.getInstance().e(intent.getAction(), "onReceiver",t);
		}
	}
}
