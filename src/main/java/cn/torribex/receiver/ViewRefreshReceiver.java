/*
 * Dispatches the service's broadcasts by action to TabMainFrame. For ACTION_VIEW_REFRESH it reads
 * the DataType extra and routes ParStatus to refreshData, refreshStatus or refreshState. The other
 * actions handle dialogs, the online switch and the unread count directly. The receiver keeps no
 * state of its own: every step reads or changes fields and dialogs of the TabMainFrame, such as
 * queryProgressDialog, mHoriDialog and mStatus.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.R;
import cn.torribex.service.StateMachine;
import cn.torribex.view.TabMainFrame;

/**
 * Turns the service's view refresh broadcasts into TabMainFrame's screens and dialogs. Only the
 * TabMainFrame may register it, since the context is cast without a check. DataType 1 carries a
 * connection status (StateMachine.STA_*), DataType 2 a status (and the online flag when UIRefresher
 * sends it), DataType 3 a status with data.
 */
public class ViewRefreshReceiver extends ActionReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TabMainFrame tm = (TabMainFrame) context;
		String action = intent.getAction();

		if (action.equals(ActionType.ACTION_VIEW_REFRESH)) {
			// A broadcast without ParStatus gives -2.
			int status = intent.getIntExtra("ParStatus", -2);
			// DataType defaults to 2, so a broadcast without it is handled as a plain status.
			// Values other than 1, 2 and 3 are ignored.
			if (intent.getIntExtra("DataType", 2) == 3) {
				refreshData(tm, status, intent);
			} else if (intent.getIntExtra("DataType", 2) == 2) {
				// The default is the current flag, so a broadcast without ParOnLine leaves the
				// online state as it is.
				tm.setOnLine(intent.getBooleanExtra("ParOnLine", tm.isOnLine()));
				refreshStatus(tm, status);
			} else if (intent.getIntExtra("DataType", 2) == 1) {
				refreshState(tm, status);
			}
		} else if (action.equals(ActionType.ACTION_CHANGE_ONLINE)) {
			// The login dialog is closed before the online change is applied.
			tm.removeDialog(TabMainFrame.LOGINING_DIALOG);
			tm.changeOnLine(intent);
		} else if (action.equals(ActionType.ACTION_NETWORK_FAIL)) {
			// Acts only while a query progress dialog is showing. Clearing the field afterwards
			// keeps a second failure broadcast from showing the toast again.
			if (tm.queryProgressDialog != null && tm.queryProgressDialog.isShowing()) {
				tm.removeDialog(TabMainFrame.UPLOADING_DIALOG);
				tm.removeDialog(TabMainFrame.QUERY_USER_DIALOG);
				tm.showToast(R.string.toast_network_fails);
				tm.queryProgressDialog = null;
			}
		} else if (action.equals(ActionType.ACTION_FORCE_EXIT)) {
			tm.showDialog(TabMainFrame.FORCE_EXIT_DIALOG);
		} else if (action.equals(ActionType.ACTION_THREADS_REFRESH)) {
			tm.refreshUnreadSmsCount();
		} else if (action.equals(ActionType.ACTION_SEARCH_FAV_SHOW)) {
			tm.removeDialog(TabMainFrame.QUERY_USER_DIALOG);
		}
	}

	/**
	 * Maps a StateMachine status to a screen, dialog or toast. A status not listed here changes
	 * nothing.
	 */
	private void refreshStatus(TabMainFrame tm, int status) {
		switch (status) {
		// Reaching any tab means the database is ready and the import is over, so both flags are
		// set before the unread count is refreshed.
		case StateMachine.STATE_THREADS:
		case StateMachine.STATE_FAVORITES:
		case StateMachine.STATE_SETTINGS:
			tm.removeDialog(TabMainFrame.WELCOME_DIALOG);
			tm.showTabView(status);
			tm.setDBAlready(true);
			tm.setImportFinish(true);
			tm.refreshUnreadSmsCount();
			break;
		case StateMachine.STATE_REGISTER:
			tm.showRegisterView();
			break;
		// Both import states show the importing view with the status itself, and mark the import
		// as unfinished.
		case StateMachine.STATE_IMPORTING:
		case StateMachine.STATE_CONFIRM_FINISH:
			tm.removeDialog(TabMainFrame.WELCOME_DIALOG);
			tm.setImportFinish(false);
			tm.showImportingView(status);
			break;
		case StateMachine.STATUS_LOGIN_FAIL:
			tm.removeDialog(TabMainFrame.LOGINING_DIALOG);
			tm.showToast(R.string.toast_login_failed);
			break;
		// Register, network and import failures all fall back to the register view with their own
		// toast.
		case StateMachine.STATE_REGISTER_FAILS:
			tm.showRegisterView();
			tm.showToast(R.string.toast_register_failed);
			break;
		case StateMachine.STATE_NETWORK_FAIL:
			tm.showRegisterView();
			tm.showToast(R.string.toast_network_fails);
			break;
		case StateMachine.STATE_IMPORT_FAILS:
			tm.showRegisterView();
			tm.showToast(R.string.toast_import_fails);
			break;
		case StateMachine.STATE_CONFIRM_CANCEL:
			tm.removeDialog(TabMainFrame.CONFIRM_DIALOG);
			tm.showRegisterView();
			tm.showToast(R.string.toast_confirm_timeout);
			break;
		case StateMachine.STATE_UPLOADING:
			tm.showDialog(TabMainFrame.UPLOADING_DIALOG);
			break;
		case StateMachine.STATE_UPLOADUSERINFO_SUCCESS:
		case StateMachine.STATE_UPLOADUSERINFO_FAIL:
			tm.removeDialog(TabMainFrame.UPLOADING_DIALOG);
			tm.showToast(status == StateMachine.STATE_UPLOADUSERINFO_SUCCESS ? R.string.toast_uploadsuccess
					: R.string.toast_uploadfail);
			break;
		case StateMachine.STATE_UPLOADSTATUS_SUCCESS:
		case StateMachine.STATE_UPLOADSTATUS_FAIL:
			tm.removeDialog(TabMainFrame.UPLOADING_DIALOG);
			tm.showToast(status == StateMachine.STATE_UPLOADSTATUS_SUCCESS ? R.string.toast_upload_status_success
					: R.string.toast_upload_status_fail);
			break;
		case StateMachine.STATE_REFRESH_UNREAD_SMS:
			tm.refreshUnreadSmsCount();
			break;
		case StateMachine.STATE_NEW_VERSION:
			tm.showDialog(TabMainFrame.UPDATE_EXIST_DIALOG);
			break;
		// The no-avatar notice of the threads tab and the user status screen both ask for a new
		// avatar, which TabMainFrame picks, crops and uploads.
		case StateMachine.STATE_USER_STATUS:
		case StateMachine.STATE_CHANGE_AVATAR:
			tm.showDialog(TabMainFrame.CHANGE_AVATAR_DIALOG);
			break;
		}
	}

	/**
	 * A sync that ends after the first one has finished brings the tabs back, and tells the service
	 * that the threads show, as a tab change does.
	 */
	private void refreshState(TabMainFrame tm, int status) {
		// Only STA_SYNC_DONE and STA_DOWNLOAD_FAILS are handled; other connection states are
		// ignored.
		switch (status) {
		case StateMachine.STA_SYNC_DONE:
			// A sync done before the merge has finished leaves the screen as it is.
			if (tm.mStatus.contains("MergeFinished")) {
				refreshStatus(tm, StateMachine.STATE_THREADS);
				// The target state travels in the "email" extra together with
				// TYPE_CHANGE_VIEW_STATE.
				tm.sendBroadcast(new Intent("torribexUserLogInAndOut").putExtra("ActionType", UIActionReceiver.TYPE_CHANGE_VIEW_STATE).putExtra("email",
						StateMachine.STATE_THREADS));
			}
			break;
		case StateMachine.STA_DOWNLOAD_FAILS:
			tm.showToast(R.string.download_fails);
			break;
		}
	}

	/**
	 * Handles statuses that carry data in the intent's extras.
	 */
	private void refreshData(TabMainFrame tm, int status, Intent intent) {
		switch (status) {
		case StateMachine.STATE_IMPORTING:
		case StateMachine.STATE_IMPORTING_PROGRESS:
			tm.removeDialog(TabMainFrame.WELCOME_DIALOG);
			tm.refreshProgressNumber(intent);
			tm.setImportFinish(false);
			// The progress status is shown with the STATE_IMPORTING view, so both cases display
			// the same screen.
			tm.showImportingView(StateMachine.STATE_IMPORTING);
			break;
		case StateMachine.STATE_DOWNLOADING:
			// Progress is ignored when no download dialog exists.
			if (tm.mHoriDialog != null) {
				int total = intent.getIntExtra("Total", 0);
				int count = intent.getIntExtra("Count", 0);
				// Both values are divided by 1000. For example, Total 2,500,000 and Count
				// 1,250,000 show as 1250 of 2500.
				tm.mHoriDialog.setMax(total / 1000);
				tm.mHoriDialog.setProgress(count / 1000);
				// The check uses the raw values, so the dialog closes only when Count equals Total
				// exactly. A broadcast missing both extras (0 and 0) closes it too.
				if (total == count) {
					tm.removeDialog(TabMainFrame.DOWNLOAD_DIALOG);
					tm.mHoriDialog = null;
				}
			}
			break;
		case StateMachine.STATE_CHECK_UPDATE:
			tm.showCheckUpdateDialog(intent);
			break;
		case StateMachine.STATE_FEEDBACK_RESULT:
			tm.removeDialog(TabMainFrame.UPLOADING_DIALOG);
			// A missing RespCode reads as -1 and shows the failure toast.
			tm.showToast(intent.getIntExtra("RespCode", -1) == 0 ? R.string.toast_feedback_success
					: R.string.toast_feedback_fails);
			break;
		}
	}
}
