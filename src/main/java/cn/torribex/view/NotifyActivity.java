/*
 * Routes a tap on a new-message notification, then finishes at once without a screen of its own.
 * onCreate reads the PerfStatus preferences and the size of ReceiveSms.sUNREAD_THREADS_ARRAY. If
 * there is exactly one unread thread and the chats view is marked on, chatBoxChangeThread asks the
 * open chat box, by broadcast, to switch threads. Otherwise showNewActivity starts NewChatsBox or
 * TabMainFrame. Both paths forward the incoming intent's extras.
 */
package cn.torribex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.torribex.handler.runnable.ReceiveSms;
import cn.torribex.receiver.NewChatsBoxRefreshReceiver;

/**
 * Forwards a notification click to the chat box or the main frame.
 */
public class NotifyActivity extends Activity {

	private static final String TAG = "NotifyActivity";

	// Parent intent and extras
	private Intent mIntent = null;
	private NotifyActivity mContext = null;
	private SharedPreferences mPrefs = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "NotifyActivity - onCreate()!");
		mContext = this;
		mIntent = getIntent();
		mPrefs = getSharedPreferences("PerfStatus",
				MODE_PRIVATE);

		Log.d(TAG, "intent phone number "
				+ mIntent.getStringExtra("phoneno"));

		boolean chatsOn = false;
		// Only a stored value of exactly 10 counts as the chats view being on; the default 0 and
		// any other value do not.
		if (mPrefs.getInt("StatusChatsViewOn", 0) == 10) {
			chatsOn = true;
		}

		// This is the case when they have exactly one unread threads.
		if (ReceiveSms.sUNREAD_THREADS_ARRAY.size() == 1 && chatsOn) {
			chatBoxChangeThread();
		} else {
			showNewActivity();
		}
		// Runs on both paths, so this activity closes right after forwarding.
		finish();
	}

	// ///////////////////////////////////
	// Lifecycle management routines //
	// /////////////////////////////////
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()!");
		super.onDestroy();
	}

	private void showNewActivity() {
		Log.d(TAG, "show New Activity()");
		int uiInFront = mPrefs.getInt(
				"StatusUIInFront", 0);

		// A single unread thread reaches this point only when the chats view is off, and then
		// opens NewChatsBox; any other count opens TabMainFrame.
		Intent goTorribex = new Intent(mContext.getApplication()
				.getBaseContext(), ReceiveSms.sUNREAD_THREADS_ARRAY.size() == 1 ? NewChatsBox.class : TabMainFrame.class);
		if (uiInFront == 1) {
			goTorribex.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			goTorribex.putExtra("StatusUIInFront", uiInFront);
		}
		// Extras are copied after the StatusUIInFront extra is set, so an incoming extra with that
		// key replaces it.
		goTorribex.putExtras(mIntent);

		// Only to start the activity
		startActivity(goTorribex);
	}
	
	private void chatBoxChangeThread(){
		Log.d(TAG, "chatBoxChangeThread()");
		Intent refresh = new Intent("torribexChatsBoxRefresh");
		refresh.putExtra("torribexParActionCategory", NewChatsBoxRefreshReceiver.CATEGORY_CHANGE_THREAD);
		// The same applies here: an incoming torribexParActionCategory extra would replace the
		// category just set.
		refresh.putExtras(mIntent);
		mContext.sendBroadcast(refresh);
	}

}
