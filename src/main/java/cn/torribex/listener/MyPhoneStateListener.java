package cn.torribex.listener;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.TorribexService;

/**
 * Listens to phone state changes: passes the signal strength to the long poll
 * connection and wakes the sockets up when the data connection comes back.
 */
public class MyPhoneStateListener extends PhoneStateListener 
{
	private static final String TAG = "MyPhoneStateListener";
	private TorribexService mService = null;
	
	public MyPhoneStateListener(TorribexService wSyncService)
	{
		super();
		this.mService = wSyncService;
	}
	
	// This method is not used for now
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
	}
	
	/** Callback invoked when device call state changes. */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) 
	{
		Log.d(TAG, "MyPhoneStateListener - call state is: " + state);
		ErrLog.getInstance().d(TAG, "MyPhoneStateListener - call state is: " + state);
	}
	
	@Override
	public void onSignalStrengthChanged(int asu) 
	{
		// Forwards the legacy asu value to the long poll parameters on every change.
		mService.getLongPoll().setSignalStrength(asu);
	}
	
	@Override
	public void onDataConnectionStateChanged(int state) 
	{
			Log.d(TAG, "Data Connection State is: " + state);
			ErrLog.getInstance().d(TAG, "Data Connection State is " + state);
			switch(state)
			{
			case TelephonyManager.DATA_CONNECTED:
				// Wake up the sockets waiting in socket state 2
				switch (mService.getLongPoll().getSocketState())
				{
				case XmsConn.STA_WAIT_FOR_CALL:
				{
					synchronized (mService.getLongPoll())
					{
						mService.getLongPoll().notify();
					}
				}
				break;
				default:
					break;
				}
				
				// The post connection is woken the same way and independently of the poll
				// connection.
				switch (mService.getShortPost().getSocketState())
				{
				case XmsConn.STA_WAIT_FOR_CALL:
				{
					synchronized (mService.getShortPost()) 
					{
						mService.getShortPost().notify();
					}
				}
				break;
				default:
					break;
				}
				
				// Auto login runs only when offline, the account has been activated and no login
				// is already in progress, so reconnects do not start duplicate logins.
				if (!mService.getConnectionController().isOnLine()
						&& mService.mPrefs
						.contains("Activate")
						&& !TorribexService.isLogging()) 
				{
					Log.d(TAG, "Auto login in service");
					mService.getLongPoll().mobileLogin();
				}
				break;
			default:
				break;
			}
	}
}
