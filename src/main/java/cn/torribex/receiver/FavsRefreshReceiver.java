/*
 * Turns favorites-related broadcasts into calls on the NewFavoritesView it is registered on, one
 * view method per action. Status-change broadcasts are debounced: each one cancels any pending
 * timer task and schedules a new one, and only a task that survives a full second rebroadcasts a
 * content-update action. The receiver's lock guards the pending-task field between the receive
 * call and the timer thread.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.R;
import cn.torribex.view.NewFavoritesView;

import java.util.Timer;
import java.util.TimerTask;

public class FavsRefreshReceiver extends ActionReceiver {

	public static final String STATUS_NEW_FAVS = "StatusNewFavorites";
	private NewFavoritesView fv;
	/**
	 * One timer, and so one background thread, per receiver instance; it is reused for every
	 * debounce.
	 */
	private Timer refreshTimer = new Timer();
	private TimerTask refreshTask = null;

	@Override
	public synchronized void onReceive(Context arg0, Intent intent) {
		fv = (NewFavoritesView) arg0;
		String action = intent.getAction();

		if (action.equals(ActionType.ACTION_FAVS_REFRESH)) {
			fv.filterContent();
		} else if (action.equals(ActionType.ACTION_CHANGE_FAVS)) {
			fv.refreshFavoritesView();
		} else if (action.equals(ActionType.ACTION_CHANGE_AVATAR)) {
			fv.changeAvatar(intent);
		} else if (action.equals(ActionType.ACTION_FAV_STATUS_CHANGE)) {

			// Coalesce bursts of status changes into one delayed update
			if (refreshTask != null) {
				// Example: changes at 0, 300 and 600 ms each replace the task, so one broadcast
				// goes out near 1600 ms. Purge drops the cancelled task from the timer queue.
				refreshTask.cancel();
				refreshTimer.purge();
			}
			refreshTask = new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer thread, not the main thread. The field is cleared under the
					// receiver's lock, and only while it still holds this task.
					synchronized (FavsRefreshReceiver.this) {
						if (refreshTask == this) {
							refreshTask = null;
						}
					}

					// fv is read when the task runs, so it uses the context from the latest
					// onReceive.
					fv.sendBroadcast(new Intent(
							ActionType.ACTION_FAV_CONTENT_UPDATE));

				}
			};
			refreshTimer.schedule(refreshTask, 1000);

		} else if (action.equals(ActionType.ACTION_OPEN_QUICK_SEARCH)) {
			fv.onSearchRequested();
		} else if (action.equals(ActionType.ACTION_CHANGE_ONLINE)) {
			fv.changeOnLine(intent);
		} else if (action.equals(ActionType.ACTION_NEW_FAV_PUSH)) {
			String newFavName = intent.getStringExtra("ContactFullName");
			fv.showToast(fv.getString(R.string.find_new_fav) + newFavName);
			fv.refreshFavoritesView();

		} else if (action.equals(ActionType.ACTION_FAV_SIGNATURE_CHANGE)) {
			fv.changeSignature(intent);
		} else if (action.equals(ActionType.ACTION_FAV_CONTENT_UPDATE)) {
			fv.changeStatus(intent);
		} else if (action.equals(ActionType.ACTION_FAV_NICK_UPDATE)) {
			fv.changeStatus(intent);
		}
	}

}
