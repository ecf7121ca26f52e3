/*
 * Reacts inside TorribexService to system broadcasts for connectivity, airplane mode, battery and
 * storage-media changes. onReceive stores the intent in mIntent, and the private handlers read it
 * from there, so each handler relies on onReceive having just set it. A network coming up records
 * the network type, then may rebind the long-poll socket or log in again. Airplane mode switching
 * on reports failures to the tab view and cancels pending mobile work. Any exception, including a
 * failed cast or a missing extra, is logged through ErrLog and swallowed.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

public class SystemStatusChangedReceiver  extends ActionReceiver	{

	private static final String TAG = "SystemStatusChangedReceiver";
	private Intent mIntent = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mService = (TorribexService)context;
			mIntent = intent;
			String action = mIntent.getAction();
			Log.d(TAG,"System status changed "+action);
			if (mIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				connectivityChanged();
			}
			else
			if (mIntent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
			{
				airplaneModeChanged();
			}
			else
			if (mIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				batteryChanged();
			}
			else 
			if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action
							.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)
					|| action
							.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action
							.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) 
			{
				// Only the first media action is compared case-sensitively; the rest use
				// equalsIgnoreCase, and any match shows the SD-card-removed toast on the service.
				Log.d(TAG,"Media Changed "+action);
				Toast.makeText(mService, R.string.sdcard_removed,
						Toast.LENGTH_SHORT).show();
			}
			
			if (mIntent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				//screen state changed
			}
			
		} catch (Throwable t) 
		{
			ErrLog.getInstance().e(TAG, "onReceive",t);
		}
	}
	
	private void connectivityChanged()
	{
		// If the broadcast carries no network info, ni is null and getState throws, which the
		// catch in onReceive logs.
		NetworkInfo ni = (NetworkInfo)mIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		mService.cm.getActiveNetworkInfo();
		// Only CONNECTED acts; disconnection and other states leave the network type and long poll
		// untouched.
		switch (ni.getState())
		{
		case CONNECTED:
			mService.getConnectionController().setNetworkType(ni);
			checkForReBind();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Acts only when the state extra is true, meaning airplane mode was switched on, and the state
	 * machine is not in STA_OFFLINE.
	 */
	private void airplaneModeChanged()
	{
		boolean state = mIntent.getBooleanExtra("state", false);
		if (!state)
			return;
		// forced logout state
		if (mService.sm.getState() == StateMachine.STA_OFFLINE)
			return;
		
		switch (mService.sm.getViewState())
		{
		case StateMachine.STATE_IMPORTING:
		{
			mService.getRefresher().sendStatus2TabView(StateMachine.STATE_NETWORK_FAIL);
			// clear() removes every key in mPrefs, not just import data, and commit writes it
			// synchronously.
			mService.mPrefs.edit().clear().commit();
			break;
		}
		case StateMachine.STATE_IMPORTING_PROGRESS:
		{
			mService.getRefresher().sendStatus2TabView(StateMachine.STATE_IMPORT_FAILS);
			break;
		}
		default:
			break;
		}
		// These two calls run for every view state, including those that send no tab-view status.
		mService.getLongPoll().mobileCancelTasks();
		mService.getAllTables().resetSendingMsg();
		
	}
	
	private void batteryChanged()
	{
		// Missing level or status extras reach the long poll as 0.
		int level = mIntent.getIntExtra("level", 0);
		int status = mIntent.getIntExtra("status",0);
		mService.getLongPoll().setBatteryLevel(level, status);
	}
	/**
	 * Rebinds when the long-poll socket is in STA_POLLING, cancelling the poll task before binding
	 * again. Separately, when not online, with an Activate key in mPrefs and no login in progress,
	 * it starts a login.
	 */
	private void checkForReBind()
	{
		Log.d(TAG,"checkForReBind() - Long Poll socket state " + mService.getLongPoll().getSocketState());
		// socket closed
		if (mService.getLongPoll().getSocketState() == XmsConn.STA_POLLING)
		{
			mService.getLongPoll().cancelPollTask();
			mService.getLongPoll().mobileBind();
		}
		if (!mService.getConnectionController().isOnLine() &&
				mService.mPrefs.contains("Activate") && !TorribexService.isLogging())
		{
			Log.d(TAG,"Auto login in service");
			mService.getLongPoll().mobileLogin();
		}
	}
}
