/*
 * Turns state codes into "torribexViewRefresh" broadcasts tagged with a DataType and keeps the
 * state machine in step: the View methods pass the code to changeState, and the TabView methods
 * pass it to changeViewState.
 */
package cn.torribex.service;

import android.content.ContentValues;
import android.content.Intent;

public class UIRefresher {

	private TorribexService mService = null;

	public UIRefresher(TorribexService ser) {
		mService = ser;
	}

	/**
	 * Sends nothing itself except for STA_IMPORTING, whose counters go to the tab view as
	 * STATE_IMPORTING_PROGRESS; changeViewState maps that to STATE_IMPORTING.
	 */
	public void sendData2View(int status, ContentValues cv) {
		mService.sm.changeState(status);
		if (status == StateMachine.STA_IMPORTING)
			sendData2TabView(StateMachine.STATE_IMPORTING_PROGRESS, cv);
	}
        
	public void broadcastIntent(String intentSymbol ) {
		Intent vIntent = new Intent(intentSymbol);
		mService.sendBroadcast(vIntent);
	}

	/**
	 * DataType 1; the code goes through changeState first, so its wake lock effect happens before
	 * the broadcast.
	 */
	public void sendStatus2View(int status) {
		mService.sm.changeState(status);
		Intent viewIntent = new Intent("torribexViewRefresh");
		viewIntent.putExtra("ParStatus", status);
		viewIntent.putExtra("DataType", 1);
		viewIntent.putExtra("ParOnLine", mService.getConnectionController().isOnLine());
		mService.sendBroadcast(viewIntent);
	}

	/**
	 * DataType 3; cv is read only for the downloading, importing, update-check and feedback codes,
	 * so other codes may pass null.
	 */
	public void sendData2TabView(int status, ContentValues cv) {
		Intent viewIntent = new Intent("torribexViewRefresh");
		viewIntent.putExtra("DataType", 3);
		viewIntent.putExtra("ParStatus", status);
		switch (status) {
                case StateMachine.STATE_DOWNLOADING:
                  	viewIntent.putExtra("Count", cv.getAsInteger("Count"));
                	viewIntent.putExtra("Total", cv.getAsInteger("Total"));
                        break;
		case StateMachine.STATE_IMPORTING:
		case StateMachine.STATE_IMPORTING_PROGRESS :
			viewIntent.putExtra("Target", cv.getAsInteger("Target"));
			viewIntent.putExtra("Count", cv.getAsInteger("Count"));
			viewIntent.putExtra("Remainder", cv.getAsInteger("Remainder"));
			break;
		case StateMachine.STATE_CHECK_UPDATE:
                case StateMachine.STATE_FEEDBACK_RESULT:
			viewIntent.putExtra("RespCode", cv.getAsInteger("RespCode"));
			break;
		default:
			break;
		}
		// The view state is updated before the broadcast is sent.
		mService.sm.changeViewState(status);
		mService.sendBroadcast(viewIntent);

	}

	/**
	 * Broadcasts a status update with DataType 2 that carries the current online flag. A login
	 * failure also sends a separate "torribexActionLoginFail" broadcast first.
	 */
	public void sendStatus2TabView(int status) {
		switch (status) {
                case StateMachine.STATUS_LOGIN_FAIL:
                        Intent intent = new Intent("torribexActionLoginFail");
            		mService.sendBroadcast(intent);
                	break;
		default:
			break;
		}
		Intent viewIntent = new Intent("torribexViewRefresh");
		viewIntent.putExtra("ParStatus", status);
		viewIntent.putExtra("DataType", 2);
		viewIntent.putExtra("ParOnLine", mService.getConnectionController().isOnLine());
		mService.sm.changeViewState(status);
		mService.sendBroadcast(viewIntent);

	}

	/**
	 * Resends the current connection state; changeState then applies it again, re-acquiring or
	 * releasing the wake lock as that state requires.
	 */
	public void refreshUI() {
		sendStatus2View(mService.sm.getState());

	}
}
