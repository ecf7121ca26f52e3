package cn.torribex.net.connect;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;
import android.widget.RemoteViews;

import cn.torribex.R;
import cn.torribex.builder.Xms;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.UIUtil;
import cn.torribex.view.TabMainFrame;

/*
 * Owns the poll, post, update and upload connections and keeps the online state.
 */
public class ConnectionController 
{
	private static final String TAG = "ConnController";
	
	public XmsPollConn pollConn = null;
	public XmsPostConn postConn = null;
	public UpdateConn updConn = null;
	public UploadConn uploadConn = null;
	public UploadConn downloadConn = null;
	public UploadConn avatarConn = null;
	
	// The service object
	private TorribexService mService = null;
	private boolean mOnLine = false;
	private boolean mFirstFullSyncing = false;
	private boolean mIsForcedExit = false;
	private boolean mIsBack = false;
	private Object mOnLineLock = new Object();
	
	public ConnectionController(TorribexService wSyncService)
	{
		mService = wSyncService;
	}
	
	public void startSockets()
	{
		// Post connection is started before the poll connection; both fields are replaced on every
		// call, so calling twice leaves the earlier threads running unreferenced.
		postConn = new XmsPostConn(mService);
		postConn.start();
		
		pollConn = new XmsPollConn(mService);
		pollConn.start();
	}
	
	public boolean isOnLine()
	{
		return mOnLine;
	}
	
	public void setFirstFullSyncing(boolean isFullSyncing)
	{
		mFirstFullSyncing = isFullSyncing;
	}
	
	public boolean isFirstFullSyncing()
	{
		return mFirstFullSyncing;
	}
	
	/**
	 * Writes the merge marker before clearing the counters, so a crash in between still counts the
	 * full sync as done.
	 */
	public void reset1stFullSyncFlag()
	{
		// This means either the full sync is finished or doesn't need to be done
		mService.mPrefs.edit().putInt("MergeFinished", 1).commit();
		setFirstFullSyncing(false);
		mService.mPrefs.edit().remove("Count").commit();
		
		mService.mPrefs.edit().remove("Target").commit();
	}
	
	public void setOnLine(boolean online)
	{
		// This string is built but never used.
		String s = "set Online: " + online + "\n";
		s += "CallStack: \n" + XmsConn.getCallStack();
		
		// Only the write is locked; posting and the broadcast below take this call's own value, so
		// a concurrent change cannot split them.
		synchronized (mOnLineLock)
		{
			mOnLine = online;
		}
		
		if (mIsBack)
			showBackgroundNotification();

		// Enable or disable posting
		if (online)
			postConn.changeState(XmsConn.STA_ONLINE);
		else 
		{
			postConn.changeState(XmsConn.STA_NOT_CONNECT);
			pollConn.changeState(XmsConn.STA_NOT_CONNECT);
			
			// Set all items to offline status.
			if (mService.getAllTables() != null)
			{
				// A null selection updates every row, marking every favourite offline.
				ContentValues cv = new ContentValues();
				cv.put("status", Integer.valueOf(0));
				
				int updateCount = mService.getAllTables().weiFavsTable.update(cv, null, null);
				Log.d(TAG, "update offline count " + updateCount);
			}
		}
		
		// Send out the broadcast
		Intent intent = new Intent("torribexActionOnLine");
		intent.putExtra("IsOnLine", online);
		mService.sendBroadcast(intent);
	}
	
	public void launchUploader(ContentValues cv)
	{
		// The uploader thread is created lazily once and reused; yield gives the new thread a
		// chance to start before work is queued.
		if (this.uploadConn == null)
		{
			uploadConn = new UploadConn(mService);
			uploadConn.start();
			Thread.yield();
		}
		
		// All three transfer queues add items with priority 6.
		uploadConn.addToPriorityQueue(cv, 6);
		uploadConn.startSendData();
	}
	
	public void launchDownloader(ContentValues cv)
	{
		if (this.downloadConn == null)
		{
			downloadConn = new UploadConn(mService);
			downloadConn.start();
			Thread.yield();
		}
		
		downloadConn.addToPriorityQueue(cv, 6);
		downloadConn.startSendData();
	}
	
	public void launchAvatarDownloader(ContentValues cv)
	{
		if (this.avatarConn == null)
		{
			avatarConn = new UploadConn(mService);
			avatarConn.start();
			Thread.yield();
		}
		
		avatarConn.addToPriorityQueue(cv, 6);
		avatarConn.startSendData();
	}

	public void launchUpdater(String url, byte[] md5)
	{
		if (this.updConn == null)
		{
			updConn = new UpdateConn(mService); 
			updConn.start();
			Thread.yield();
		}
		
		// Set the update url
		updConn.setAddress(url, md5);
		// The updater thread waits on its own monitor; the address must be set before notify so
		// the woken thread sees it.
		synchronized (updConn) 
		{
			Log.d(TAG, "notify!");
			updConn.notify();
		}	
	}
	
	public void setTransId(long tid)
	{
		XmsConn.setTransId(tid);
	}

	public boolean isProxyExist()
	{
		String proxyHost = Proxy.getDefaultHost();
		// A proxy counts only when a default host exists and the connection type is 2, GPRS
		// through proxy.
		return ((proxyHost != null) && (pollConn.par.getConnType() == Xms.CT_GPRS_PROXY));
	}

	public boolean isNetworkTypeWifi()
	{
		return (pollConn.par.getConnType() == Xms.CT_WLAN) ? true : false;
	}

	public void setNetworkType(NetworkInfo ni)
	{
		// Connection types: 1 = GPRS direct, 2 = GPRS through proxy, 3 = Wifi
		switch (ni.getType()) 
		{
		case ConnectivityManager.TYPE_MOBILE:
		{
			// The mobile extra info, such as the access point name, becomes the connection method.
			PollParameters.sConnectionMethod = ni.getExtraInfo();
			Log.d(TAG, "Set GPRS Connect Method: " + PollParameters.sConnectionMethod);
			
			if (Proxy.getDefaultHost() != null)
			{
				pollConn.par.setConnType(Xms.CT_GPRS_PROXY);
			}
			else
			{
				pollConn.par.setConnType(Xms.CT_GPRS);
			}
		}
		break;
		case ConnectivityManager.TYPE_WIFI:
		{
			// On Wifi the SSID is used as the connection method.
			String ssid = mService.wm.getConnectionInfo().getSSID();
			PollParameters.sConnectionMethod = ssid;
			Log.d(TAG, "Set Wifi Connect Method: " + PollParameters.sConnectionMethod);

			pollConn.par.setConnType(Xms.CT_WLAN);
		}
		break;
		default:
			break;
		}
	}

	public void cancelAndCloseSockets() 
	{
		// Close all sockets
		pollConn.cancelSocket();
		postConn.closeSocket();
		
		// If there are tasks running
		if (updConn != null)
		{
			// Cancel the download
			updConn.cancelDownloading();
		}
	}
	
	public void resetMarks() 
	{
		pollConn.setSocketCancelled(false);
		postConn.setSocketCancelled(false);
	}
	
	public void cancelUpdateDownloading()
	{
		if (updConn != null)
			updConn.cancelDownloading();
	}
	
	/**
	 * Cancel the tasks of the poll connection.
	 */
	public void closeConnections()
	{
		pollConn.mobileCancelTasks();
	}
	
	/**
	 * Set the force-exit flag.
	 * 
	 * @param b set forced exit
	 */
	public void setForceExitFlag(boolean b) 
	{
		mIsForcedExit = b;		
	}
	
	/**
	 * Whether the system should force exit or not.
	 * 
	 * @return is force exit
	 */
	public boolean isForceExit() 
	{
		return mIsForcedExit;
	}
	
	/**
	 * The back flag shows whether the application is in background running mode
	 * or the user use interface mode.
	 * 
	 * While it is set to true, online state changes show the notification.
	 * 
	 * @param isBackground set background or not
	 */
	public void setBack(boolean isBackground)
	{
		mIsBack = isBackground;
	}
	
	/** 
	 * Judge wether the application enters background model.
	 * 
	 * @return is background
	 */
	public boolean isBack() 
	{
		return mIsBack;
	}
	
	private Intent showNewActivity()
	{
		Log.d(TAG, "show New Activity()");
		int status = mService.mPrefs.getInt("StatusUIInFront", 0);
		Intent intent = new Intent(mService.getApplication().getBaseContext(), TabMainFrame.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("StatusUIInFront", status);
		
		return intent;
	}
	
	public void showBackgroundNotification() 
	{
		// View state 13 suppresses the notification.
		if (mService.sm.getViewState() != StateMachine.STATE_REGISTER) 
		{	
			Notification notification = 
				new Notification(R.drawable.status_bar_icon, 
						mService.getString(R.string.app_name), 
						System.currentTimeMillis());

			Intent notificationIntent = new Intent();
			notificationIntent = showNewActivity();
			PendingIntent contentIntent = PendingIntent.getActivity(
					mService.getApplicationContext(), 0,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews contentView;  
			contentView = new RemoteViews(mService.getPackageName(), R.layout.custom_online_notification);
			contentView.setImageViewResource(R.id.image, R.drawable.status_bar_icon);
			
			int px;
			Bitmap avatarBp = UIUtil.getAvatarBitmap(mService.mUserInfo.getString("UserAvatarPath", ""), 
					mService, mService.mUserInfo.getInt("UserGender", 0));
			// The avatar is scaled to 36 density independent pixels; for example on a 1.5 density
			// screen that is 54 pixels square.
			px = UIUtil.getPixel(36.0F, mService);
			avatarBp = UIUtil.scaleImage(avatarBp, px, px);
			
			BitmapDrawable bd = new BitmapDrawable(mService.getResources(), avatarBp);
			boolean online = mService.getConnectionController().isOnLine();
			// Set icon
			contentView.setImageViewBitmap(R.id.image, UIUtil.setGrayColorFilter(bd, online ? 1 : 0));
			contentView.setTextViewText(R.id.title, mService.getString(R.string.app_name) + " (" 
					+ mService.mUserInfo.getString("UserNick", "") + ")");
			contentView.setTextViewText(R.id.text, mService.getString(online ? 
					R.string.status_online : R.string.status_offline));
			
			notification.contentIntent = contentIntent;  
			notification.contentView = contentView;
			
			notification.defaults = Notification.DEFAULT_LIGHTS; 
			// Ongoing keeps the notification in place; id 3 means each call replaces the previous
			// one rather than stacking.
			notification.flags = Notification.FLAG_ONGOING_EVENT 
				| Notification.FLAG_AUTO_CANCEL;
			
			mService.nm.notify(3, notification);
		}
	}
}
