/*
 * Background Android service that owns the app's shared runtime objects and exposes them through
 * public fields and getters. onCreate builds them in order: preference files, a HandlerThread
 * carrying the sync and update handlers, UIRefresher and StateMachine, content observers on
 * contacts and SMS, the tables, version numbers, receivers, phone listeners and the socket
 * controller. onDestroy tears them down. onStart resends the current view state to the UI and
 * starts a login when the first sync is done but the connection is offline. Outgoing packets wait
 * in a synchronized priority queue, and shield counters mute a given number of upcoming
 * content-change notifications.
 */
package cn.torribex.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import cn.torribex.builder.BinaryBuilder;
import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.handler.MobileSyncHandler;
import cn.torribex.handler.MobileUpdateHandler;
import cn.torribex.handler.runnable.ReceiveSms;
import cn.torribex.listener.MyPhoneStateListener;
import cn.torribex.net.connect.ConnectionController;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.net.connect.XmsPollConn;
import cn.torribex.net.connect.XmsPostConn;
import cn.torribex.parser.BinaryParser;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverCollection;
import cn.torribex.table.PriorityComparator;
import cn.torribex.table.TableCollection;

import java.util.PriorityQueue;

public class TorribexService extends Service {

	private static final String TAG = "TorribexService";

	private final Handler mHandler = new Handler();

	private final IBinder mBinder = new WSyncBinder();

	/**
	 * Static, so other classes can reach the tables without holding the service; set in onCreate
	 * and nulled in onDestroy.
	 */
	public static TableCollection mTabCollection = null;

	/**
	 * The "PerfStatus" file; isSignIn, isManuLogin and isFirstSyncDone test only whether a key
	 * exists, never its value.
	 */
	public SharedPreferences mPrefs;

	public SharedPreferences mRunnings;

	public SharedPreferences mUserInfo;

	public SharedPreferences mDraft;

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * onStart reads this flag so that it does not start a second login while one is running.
	 */
	private static boolean mIsLogging = false;

	public final static boolean IS_TEST_IMPORT_MODE = false;
        
        private ContactPeopleObserver peopleObs = null;

	private TextMessageObserver smsObs = null;

	private ReceiverCollection mRevCollection = null;

	private MyPhoneStateListener mPhoneStateListener = null;

	private ErrLog mErrLog = null;

	private CountDownTimer mContactsTimer = null;

	private ConnectionController mConnController = null;

	private WorkEngine mWorker = null;

	private UIRefresher mRefresher = null;

	/**
	 * Starts with room for 20 packets; every method that changes it is synchronized on the
	 * service.
	 */
	private PriorityQueue<ContentValues> mPrioQueue = new PriorityQueue<ContentValues>(20, new PriorityComparator());

	/**
	 * Number of upcoming SMS change notifications to ignore; each ignored one lowers it by one, so
	 * a value of 2 swallows the next two changes.
	 */
	private int mSmsShieldNum = 0;

	private int mContactsShieldNum = 0;

	private boolean mPrioQueueLock = false;

	public static boolean isLogging() {
		return mIsLogging;
	}

	public static void setLogging(boolean isLogging) {
		mIsLogging = isLogging;
	}

	public NotificationManager nm = null;

	public TelephonyManager tm = null;

	public ConnectivityManager cm = null;

	public WifiManager wm = null;

	public StateMachine sm = null;

	public MobileSyncHandler mshandler = null;

	public MobileUpdateHandler muhandler = null;

	public BinaryBuilder biBuilder = null;

	public BinaryParser biParser = null;

	public Time ntime = new Time("Z");

	public boolean notificationExist = false;

	public long importStartTimeStamp = 0;

	/**
	 * Both branches report the view state, adding the import counters when the view is importing;
	 * only the branch after the first sync may start a login.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "QxinService - onStart()!");
		if (intent != null) {
			boolean afterBootCompleted = intent.getBooleanExtra("AfterBootComplete", false);
			if (afterBootCompleted) {
				// onCreate resets this flag to false, so it is true only for a start that came
				// after boot.
				mPrefs.edit().putBoolean("AfterBootComplete", true).commit();
			}
		}

		if (!isFirstSyncDone()) {
			// Before the first sync no login is started; the UI only receives the view state.
			if (sm.getViewState() == StateMachine.STATE_IMPORTING) {
				Log.d(TAG, "Waiting for importing finish!");
				ContentValues cv = new ContentValues();
				cv.put("Count", sm.currentImportProgress);
				cv.put("Target", sm.targetImportProgress);
				getRefresher().sendData2TabView(StateMachine.STATE_IMPORTING, cv);
			} else {
				getRefresher().sendStatus2TabView(sm.getViewState());
			}
		} else {
			// Once synced but offline, a login starts unless one is already running; the view
			// state is sent either way.
			if (!getConnectionController().isOnLine()) {
				if (!TorribexService.isLogging())
					getLongPoll().mobileLogin();
				else
					Log.d(TAG, " Waiting for login action complete");
				getRefresher().sendStatus2TabView(sm.getViewState());
			} else {
				if (sm.getViewState() == StateMachine.STATE_IMPORTING) {
					Log.d(TAG, "Waiting for importing finish!");
					ContentValues cv = new ContentValues();
					cv.put("Count", sm.currentImportProgress);
					cv.put("Target", sm.targetImportProgress);
					getRefresher().sendData2TabView(StateMachine.STATE_IMPORTING, cv);
				} else {
					getRefresher().sendStatus2TabView(sm.getViewState());
				}
				// Only when online does the tab view also get asked to refresh its unread SMS
				// count.
				getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
			}
		}
	}

	/**
	 * Order matters: startWorker creates sm and the refresher before anything can call
	 * getViewState, and the connection controller is created last, so onStart, which runs after
	 * onCreate, finds everything ready.
	 */
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Service - onCreate()");
                
		mRunnings = getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", Context.MODE_PRIVATE);
		mDraft = getSharedPreferences("PerfChatDrafts", Context.MODE_PRIVATE);
		// "Active" stays true while the service lives; onDestroy removes it.
		mRunnings.edit().putBoolean("Active", true).commit();
		mPrefs.edit().putBoolean("AfterBootComplete", false).commit();

		// Without a finished merge the "Activate" key is removed, so getViewState cannot switch
		// from register to threads early.
		if (!isFirstSyncDone()) {
			mPrefs.edit().remove("Activate").commit();
		}
                
		errLogInitial();

		startWorker();

		registerObservers();

		openDatabaseAndTable();
		
                readVersion();
		registerAllReceivers();

		registerAllListeners();
		
		startConnController();

	}
        
        /**
         * Splits versionName as major.minor.build followed by a space; for example "2.3.17 beta"
         * yields 2, 3 and 17. Any failure, such as a name with no space after the build number, is
         * logged; the numbers not yet set stay unset and VersionString is not saved, though
         * PollParameters already holds the full string.
         */
        private void readVersion() {
          try {
            PackageInfo pi = getPackageManager().getPackageInfo("cn.torribex", PackageManager.GET_SERVICES);
            String versName = pi.versionName;
            PollParameters.setVersionString(versName);
            Log.d(TAG, "versName " + versName);
            int beginPos = 0;
            int dotPos = versName.indexOf('.', beginPos);
            PollParameters.setMajorVersion(Integer.valueOf(versName.substring(beginPos, dotPos)));
            beginPos = dotPos + 1;
            dotPos = versName.indexOf('.',beginPos);
            PollParameters.setMinorVersion(Integer.valueOf(versName.substring(beginPos, dotPos)));
            beginPos = dotPos + 1;
            dotPos = versName.indexOf(' ',beginPos);
            PollParameters.setBuildVersion(Integer.valueOf(versName.substring(beginPos, dotPos)));

            mPrefs.edit().putString("VersionString", versName).commit();
          } catch(Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "readVersion() - ", e);
          }
        }
        
        private void startConnController() {
        	mConnController = new ConnectionController(this);
        	mConnController.startSockets();
        }

	/**
	 * Spins until the thread reports alive; getLooper then waits for the thread's looper, so both
	 * handlers process messages on the worker thread.
	 */
	private void startWorker() {

		setWorker(new WorkEngine("ServiceWorker"));
		getWorker().start();
		while (true) {
			if (getWorker().isAlive()) {
				Log.d(TAG, "WorkEngine starts successfully!");
				break;
			}
		}
		mshandler = new MobileSyncHandler(getWorker().getLooper());
		muhandler = new MobileUpdateHandler(getWorker().getLooper());
		biBuilder = new BinaryBuilder();
		biParser = new BinaryParser();
		mRefresher = new UIRefresher(this);
		sm = new StateMachine(this);
	}

	/**
	 * Only releases the state machine's wake lock.
	 */
	private void closeWorker() {
		sm.close();
	}

	private void errLogInitial() {
		mErrLog = ErrLog.getInstance();
		mErrLog.openLogFile(this);
		mErrLog.d(TAG, "Log Start!");
	}
        
	private void registerAllListeners() {
		mPhoneStateListener = new MyPhoneStateListener(this);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Listens for signal strength, call state and data connection changes; onDestroy turns
		// this off with LISTEN_NONE.
		tm.listen(mPhoneStateListener, (PhoneStateListener.LISTEN_SIGNAL_STRENGTH
				| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS));

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void registerObservers() {
		ContentResolver cr = getContentResolver();
		// Each observer's Handler is created on the main thread that runs onCreate, so onChange
		// and the contacts timer run on that thread too.
		peopleObs = new ContactPeopleObserver(new Handler());
		cr.registerContentObserver(RawContacts.CONTENT_URI, true, peopleObs);
		smsObs = new TextMessageObserver(new Handler());
		cr.registerContentObserver(Uri.parse("content://sms"), true, smsObs);
	}

	public void openDatabaseAndTable() {
            
		TableCollection tabCollection = new TableCollection(this);
		tabCollection.openDatabase();
		mTabCollection = tabCollection;
	}

	private void closeDataBase() {
            
		mTabCollection.closeDataBase();
		mTabCollection = null;
	}

	/**
	 * Notifications are dropped while shielded or before the first merge. Otherwise each change
	 * cancels the pending timer and starts a new 800 ms one, so a burst of edits ends in one
	 * "torribexCheckUnSyncContacts" broadcast 800 ms after the last edit.
	 */
	private void syncContactsChange() {
		if (mContactsShieldNum != 0) {
			mContactsShieldNum--;
		} else {
			if (mPrefs.contains("MergeFinished")) {
				if (mContactsTimer != null) {
					mContactsTimer.cancel();
					mContactsTimer = null;
				}

				mContactsTimer = new CountDownTimer(800, 800) {
					public void onFinish() {
						// If the short-post contacts lock is already taken, this round is skipped
						// and only a warning is logged.
						if (!getShortPost().isSyncContactsLock()) {
							getShortPost().setSyncContactsLock();
							Intent syncIntent = new Intent("torribexCheckUnSyncContacts");
							syncIntent.putExtra("ContactsAllSync", false);
							sendBroadcast(syncIntent);
						} else {
							Log.w(TAG, "Can't open the contacts synchronize lock!");
						}
						mContactsTimer.cancel();
						mContactsTimer = null;
					}

					public void onTick(long millisUntilFinished) {
					}
				};
				mContactsTimer.start();
			}
		}
	}

	/**
	 * Unlike contacts, SMS changes are not delayed and are reported even before the first merge.
	 */
	private void syncSmsChange() {
		if (mSmsShieldNum != 0) {
			mSmsShieldNum--;
		} else {
			Intent syncIntent = new Intent("torribexCheckUnSyncSms");
			syncIntent.putExtra("SMSAllSync", false);
			sendBroadcast(syncIntent);
		}
	}

	private void registerAllReceivers() {
		mRevCollection = new ReceiverCollection(this);
		mRevCollection.registerAllReceivers();
	}

	private void unregisterAllReceivers() {
		mRevCollection.unregisterAllReceivers();
	}

	public void onDestroy() {
		Log.d(TAG, "Service - onDestory()");
		mRunnings.edit().remove("Active").commit();
		closeWorker();
		closeDataBase();
		unregisterObservers();
		unregisterAllReceivers();
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mErrLog.closeLogFile();
                getConnectionController().closeConnections();
                
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "Qxin Service - onLowMemory()");
	}

	/**
	 * Fires on any change under RawContacts.CONTENT_URI, descendants included.
	 */
	class ContactPeopleObserver extends ContentObserver {
		public ContactPeopleObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "ContactPeopleContentObserver - onChange()");

			syncContactsChange();
		}
	}

	class TextMessageObserver extends ContentObserver {

		public TextMessageObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			syncSmsChange();
		}
	}

	private void unregisterObservers() {
		ContentResolver cr = getContentResolver();
		if (peopleObs != null) {
			cr.unregisterContentObserver(peopleObs);
			peopleObs = null;
		}

		if (smsObs != null) {
			cr.unregisterContentObserver(smsObs);
			smsObs = null;
		}

	}

	/**
	 * Returned by onBind, so bound clients in the same process can call the service directly.
	 */
	public class WSyncBinder extends Binder {
		public TorribexService getService() {
			return TorribexService.this;
		}
	}

	public XmsPostConn getShortPost() {
		return mConnController.postConn;
	}

	/**
	 * Writes priority, IsProcessing 0 and the enqueue time into the caller's own ContentValues,
	 * which is the object that goes into the queue; PriorityQueue.offer returns true unless it
	 * throws.
	 */
	public synchronized boolean addToPriorityQueue(ContentValues cv, int prio) {
		cv.put("priority", prio);
		cv.put("IsProcessing", 0);
		cv.put("EnqueueTimeStamp", System.currentTimeMillis());
		return mPrioQueue.offer(cv);

	}

	/**
	 * Peeks without removing: the head stays queued, marked IsProcessing 1, until
	 * removeFromPriorityQueue or pollFromPriorityQueue takes it out. Returns null when the queue
	 * is empty.
	 */
	public synchronized ContentValues getHeadOfPriorityQueue() {
		ContentValues cv = mPrioQueue.peek();
		if (cv == null)
			cv = null;
		else {
			cv.remove("IsProcessing");
			cv.put("IsProcessing", 1);
		}
		return cv;
	}

	/**
	 * PriorityQueue.remove matches by equals, which for ContentValues compares keys and values.
	 */
	public synchronized boolean removeFromPriorityQueue(ContentValues cv) {
		return mPrioQueue.remove(cv);
	}

	public synchronized ContentValues pollFromPriorityQueue() {
		return mPrioQueue.poll();
	}

	public synchronized void clearPQueue() {
		mPrioQueue.clear();
	}

	public XmsPollConn getLongPoll() {
		return mConnController.pollConn;
	}

	/**
	 * Returns inc itself, not the new total; addContactsShieldNum below works the same way for
	 * contacts.
	 */
	public synchronized int addSmsShieldNum(int inc) {
		mSmsShieldNum += inc;
		return inc;
	}

	public synchronized int addContactsShieldNum(int inc) {
		mContactsShieldNum += inc;
		return inc;
	}

	/**
	 * Cancels notification id 1 when forced, or when no unread SMS are counted.
	 */
	public void clearSmsNotifications(boolean forceClear) {
		if (forceClear || ReceiveSms.sUNREAD_SMS_COUNT == 0) {
			nm.cancel(1);
		}
	}

	public synchronized void setpQueueLock(boolean pQueueLock) {
		mPrioQueueLock = pQueueLock;
	}

	public boolean ispQueueLock() {
		return mPrioQueueLock;
	}

	public TableCollection getAllTables() {
		return mTabCollection;
	}

	public boolean isSignIn() {
		return mPrefs.contains("Password");
	}

	public boolean isManuLogin() {
		return mPrefs.contains("ManualLogin");
	}

	public boolean isFirstSyncDone() {
		return mPrefs.contains("MergeFinished");
	}

	public int getPQueuePacketCount() {
		return mPrioQueue.size();
	}

	public void setWorker(WorkEngine worker) {
		mWorker = worker;
	}

	public WorkEngine getWorker() {
		return mWorker;
	}

	public void setRefresher(UIRefresher refresher) {
		mRefresher = refresher;
	}

	public UIRefresher getRefresher() {
		return mRefresher;
	}

	public void refreshStatusView() {
		mRefresher.refreshUI();
	}

	public int getContactsShieldNum() {
		return mContactsShieldNum;
	}

	public ConnectionController getConnectionController() {
		return mConnController;
	}

	/**
	 * Clears the favorites table and the contact id map before queuing the refresh command at
	 * priority 6. The "torribexDataPost" broadcast then prompts the queue to be sent.
	 */
	public void refreshContacts() {
		// A null where clause deletes every row; the STATE_IMPORTING status sent next also sets
		// sm's view state to importing.
		importStartTimeStamp = System.currentTimeMillis();
		mTabCollection.weiFavsTable.delete(null, null);
		mTabCollection.contactsIdMap.delete(null, null);
		this.getRefresher().sendStatus2TabView(StateMachine.STATE_IMPORTING);
		Log.d(TAG, "Send refresh contacts!");
		ContentValues packet = new ContentValues();
		packet.put("CmdNum", Xms.CMD_REFRESH);
		packet.put("ActionType", ActionType.NOTIFY_SEND);
		addToPriorityQueue(packet, 6);
		sendBroadcast(new Intent("torribexDataPost"));
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null, which is reported as not
	 * connected; a network that is still connecting counts as connected.
	 */
	public boolean isNetworkConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		else {
			return ni.isConnectedOrConnecting();
		}
	}
}
