/*
 * Keeps two separate codes for the sync service: a connection state set through changeState, which
 * also takes or drops a partial wake lock, and a view state set through changeViewState or
 * setViewState that tells the tabs which screen to show. changeState folds many incoming codes
 * into STA_ONLINE, STA_OFFLINE or STA_SIGNIN. changeViewState folds import and registration codes
 * into STATE_IMPORTING or STATE_REGISTER. The STA_ and STATE_ families reuse the same numbers, so
 * each code must go only to its own method. close drops the wake lock if it is still held.
 */
package cn.torribex.service;

import android.content.Context;
import android.os.PowerManager;

public class StateMachine {

	private static final String TAG = "StateMachine";

	/**
	 * View codes start here; UIRefresher sends them as ParStatus in refresh broadcasts and hands
	 * them to changeViewState.
	 */
	public static final int STATE_USER_STATUS = -1;

	public static final int STATE_THREADS = 0;

	public static final int STATE_FAVORITES = 1;

	public static final int STATE_SETTINGS = 2;

	public static final int STATE_CHAT = 10;
	
	public static final int STATE_GROUP_CHAT = 11;
	
	public static final int STATE_IMPORTING = 12;
	

	public static final int STATE_REGISTER = 13;

	public static final int STATE_LOGINING = 15;

	public static final int STATE_UPLOADUSERINFO_SUCCESS = 16;

	public static final int STATE_UPLOADUSERINFO_FAIL = 17;

	public static final int STATE_UPLOADSTATUS_SUCCESS = 21;

	public static final int STATE_UPLOADSTATUS_FAIL = 22;

	public static final int STATE_REFRESH_UNREAD_SMS = 23;

	public final static int STATE_REGISTER_FAILS = 0 + 24;

	public final static int STATE_CONFIRM_TIMEOUT = 0 + 25;

	public final static int STATE_CONFIRM_FINISH = 0 + 26;

	public final static int STATE_CHECK_UPDATE = 0 + 27;

	public final static int STATE_DOWNLOADING = 0 + 28;

	public final static int STATE_FEEDBACK_RESULT = 0 + 30;

	public final static int STATE_UPLOADAVATAR_SUCCESS = 0 + 32;

	public final static int STATE_UPLOADAVATAR_FAIL = 0 + 33;

	public final static int STATE_CHANGE_AVATAR = 0 + 34;

	public final static int STATE_LOGIN_ERR_AUTH = 0 + 35;

	public final static int STATE_QUERY_USER = 0 + 36;

	public final static int STATE_SIM_CARD_ABSENT = 0 + 37;

	public final static int STATE_CONFIRM_CANCEL = 0 + 38;
	
	//导入过程进度
	public final static int STATE_IMPORTING_PROGRESS = 0 + 39;
	
	//导入失败
	public final static int STATE_IMPORT_FAILS = 0 + 40;
	
	//网络断开
	public final static int STATE_NETWORK_FAIL = 0 + 41;
	
	//确认倒计时
	public final static int STATE_CONFIRM_TIME_DEC = 0 + 42;
	
	public final static int STATE_UPLOADING = 0 + 43;
	
	public final static int STATE_DOWNLOAD_FAILS = 0 + 44;
	
	//LOADING
	public final static int STATE_LOADING = 0 + 45;
	
	//发现新的版本
	public final static int STATE_NEW_VERSION = 0 + 46;

	/**
	 * STATUS_LOGIN_FAIL (14) goes to the tab view, where UIRefresher adds a separate
	 * "torribexActionLoginFail" broadcast; changeViewState ignores it.
	 */
	public static final int STATUS_LOGIN_FAIL = 14;

	/**
	 * Connection codes for changeState start here; 0xc is 12, the same value as STATE_IMPORTING,
	 * so the two families can't be told apart by value.
	 */
	public static final int STA_CHECK_START = 0xc;

	public static final int STA_LOGINING = 0x01;

	public static final int STA_LOGIN_SUCCESS = 0x02;

	public static final int STA_LOGIN_FAIL = 0x03;

	public static final int STA_SIGNIN = 0x05;

        public static final int STA_LOGOUT_SUCCESS = 0x04;
	
	public static final int STA_CHECK_FINISHED = 0xd;

	public static final int STA_IMPORTING = 0xe;

	public static final int STA_IMPORT_FINISH = 0xf;
	
	public static final int STA_IMPORT_FAILS = 0x10;
	

	public static final int STA_SYNC_DONE = 0xb;

	public static final int STA_SYNCING_CONTACTS = 0x15;

	public static final int STA_SYNCING_SMS = 0x16;
        
        public static final int STA_DOWNLOADING = 0x14;
        
        public static final int STA_DOWNLOAD_FAILS = 0x17;
        
        public static final int STA_LOGOUTING = 0x18;
        
        public static final int STA_DUP_USERNAME = 0x19;

	public static final int STA_BAD_PASS = 0x1b;
        
        public static final int STA_BAD_USERNAME = 0x1a;

	public static final int STA_BAD_AUTH = 0x1d;

	public static final int STA_CONNECT_RESTORE = 0x1e;

	public static final int STA_UPDATING = 0x23;

	public static final int STA_RETRYING = 0x1f;

	public static final int STA_SEARCH_SMS = 0x20;

        /**
         * Most changeState inputs collapse into one of these two settled states.
         */
        public static final int STA_OFFLINE = 101;
        
        public static final int STA_ONLINE = 100;
        
	/**
	 * Starts at sign-in; changeState returns here whenever credentials are rejected.
	 */
	private int mState = STA_SIGNIN;
	/**
	 * 0xd equals STATE_REGISTER (13), so a new machine reports the register view, or threads once
	 * getViewState's check passes.
	 */
	private int mViewState = STA_CHECK_FINISHED;

	private TorribexService mService = null;
	
	/**
	 * Created once in the constructor and afterwards only acquired or released.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Import counters that TorribexService.onStart reads to resend "Count" and "Target" to a tab
	 * view that opens during an import.
	 */
	public int currentImportProgress = 0;

	public int targetImportProgress = 0;

	public StateMachine(TorribexService wSyncService) {
		mService = wSyncService;
		// POWER_SERVICE is looked up through the service, so it must already be a live Context;
		// the lock starts released.
		mWakeLock = ((PowerManager) mService.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "OnLineWake");
		
	}

	/**
	 * Example: STA_LOGIN_SUCCESS (0x02) stores STA_ONLINE and acquires the lock, while
	 * STA_IMPORT_FAILS (0x10) stores STA_OFFLINE and releases it.
	 */
	public void changeState(int toState) {
		switch (toState) {
		// Downloading only keeps the CPU awake; mState keeps its previous value.
		case STA_DOWNLOADING:
                        acquireWakeLock();
			break;
		// Rejected credentials send the machine back to sign-in and release a lock taken while
		// online.
		case STA_DUP_USERNAME:
		case STA_BAD_USERNAME:
		case STA_BAD_PASS:
                case STA_BAD_AUTH:
			mState = STA_SIGNIN;
			releaseWakeLock();
			break;
		case STA_ONLINE:
		case STA_LOGIN_SUCCESS:
		case STA_SYNC_DONE:
		case STA_CHECK_START:
			mState = STA_ONLINE;
			acquireWakeLock();
			break;
		case STA_LOGIN_FAIL :
		case STA_LOGOUT_SUCCESS :
		case STA_OFFLINE :
		case STA_IMPORT_FAILS :
		case STA_DOWNLOAD_FAILS :
			mState = STA_OFFLINE;
			releaseWakeLock();
			break;
		// Any other code, such as STA_IMPORTING, is stored as is and the lock is left as it was.
		default:
			mState = toState;
			break;
		}
	}

	/**
	 * The isHeld checks here and in acquireWakeLock keep at most one acquire outstanding, so a
	 * single release frees the lock and releasing an unheld lock is skipped.
	 */
	private void releaseWakeLock() {
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	private void acquireWakeLock() {
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
	}

	public int getState() {
		return mState;
	}

	public void close() {
		releaseWakeLock();
	}

	/**
	 * Codes outside the listed cases, such as STATE_CHAT or STATE_DOWNLOADING, leave the view
	 * state unchanged. Example: STATE_NETWORK_FAIL (41) becomes STATE_REGISTER and
	 * STATE_CONFIRM_FINISH (26) becomes STATE_IMPORTING.
	 */
	public void changeViewState(int status) {
		switch (status) {
                case STATE_IMPORTING:
                case STATE_CONFIRM_FINISH:
                case STATE_IMPORTING_PROGRESS :
                    setViewState(STATE_IMPORTING);
                    break;
                case STATE_REGISTER_FAILS :
                case STATE_NETWORK_FAIL :
                    setViewState(STATE_REGISTER);
                    break;
                case STATE_USER_STATUS :
                case STATE_THREADS :
                case STATE_FAVORITES:
                case STATE_SETTINGS:
                case STATE_REGISTER :
                    setViewState(status);
                    break;
		}
	}

        /**
         * Stores the code directly, without the grouping that changeViewState applies.
         */
        public void setViewState(int viewState) {
          mViewState = viewState;
        }

        public int getViewState() {
          // The threads substitution below changes only the returned copy; mViewState itself stays
          // STATE_REGISTER.
          int viewState = mViewState;
          switch (viewState) {
            case STATE_REGISTER:
                // An activated account that finished its first sync goes straight to the threads view
                if (mService.mPrefs.contains("Activate")) {
                  if (mService.isFirstSyncDone())
                    viewState = STATE_THREADS;
                }
                break;
		  }

          return viewState;
        }
}
