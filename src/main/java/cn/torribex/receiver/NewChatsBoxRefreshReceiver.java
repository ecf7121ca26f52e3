/*
 * Dispatches chat-screen broadcasts to the NewChatsBox it is registered on. Most actions map
 * straight to one view method. The generic refresh action instead carries a category integer extra
 * that picks the update, and several actions end in the same refreshCursor(true) call.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.R;
import cn.torribex.view.NewChatsBox;

public class NewChatsBoxRefreshReceiver extends ActionReceiver {

	/**
	 * Values for the PAR_ACTION_CATEGORY extra of ACTION_CHATSBOX_REFRESH; they are not in numeric
	 * order.
	 */
	public static final int CATEGORY_STATUS_RECEIVE_SMS = 2;
	public static final int CATEGORY_STATUS_DOWNLOAD = 4;
	public static final int CATEGORY_CHANGE_THREAD = 5;
	public static final int CATEGORY_HIDE_SMS_STATUS = 7;
	public static final int CATEGORY_INSERT_FINISH = 6;

	private NewChatsBox cbox = null;

	@Override
	public void onReceive(Context arg0, Intent intent) {
		cbox = (NewChatsBox) arg0;
		String action = intent.getAction();

		if (action.equals(ActionType.ACTION_UPDATE_SMS_STATUS)) {
			cbox.updateSmsStatus(intent);
		} else if (action.equals(ActionType.ACTION_REMOVE_SMS_FINISH)) {
			cbox.refreshCursor(true);
		} else if (action.equals(ActionType.ACTION_CHATSBOX_REFRESH)) {
			// A missing extra gives -1. Like 6 (CATEGORY_INSERT_FINISH) and any other value
			// without a case, it matches nothing and leaves the view untouched.
			int category = intent.getIntExtra(
					ActionType.PAR_ACTION_CATEGORY, -1);
			switch (category) {
			case CATEGORY_STATUS_RECEIVE_SMS:
				cbox.refreshCursor(true);
				break;
			case CATEGORY_STATUS_DOWNLOAD:
				cbox.updateDownloadingPictureStatus(intent);
				break;
			case CATEGORY_CHANGE_THREAD:
				cbox.changeThread(intent);
				break;
			case CATEGORY_HIDE_SMS_STATUS:
				cbox.hideSms(intent);
				break;
			}
		} else if (action.equals(ActionType.ACTION_BIGMSG_PROGRESS)) {
			cbox.refreshImageProgress(intent);
		} else if (action.equals(ActionType.ACTION_CHANGE_ONLINE)) {
			cbox.changeOnLine(intent);
		} else if (action.equals(ActionType.ACTION_HIDE_AUDIO_IMAGEVIEW)) {
			cbox.hideAudioMicImageView();
		} else if (action.equals(ActionType.ACTION_CANCEL_AUDIO_FINISH)) {
			// A receiver-side cancel shows a toast before reloading; the sender-cancel branch
			// below only reloads.
			cbox.showToast(R.string.action_cancel_audio_finish);
			cbox.refreshCursor(true);
		} else if (action.equals(ActionType.ACTION_SENDER_CANCEL_AUDIO)) {
			cbox.refreshCursor(true);
		} else if (action.equals(ActionType.ACTION_UPDATE_AUDIO_REMAIN_TIME)) {
			cbox.updateAudioRemainTime(intent);
		} else if (action.equals(ActionType.ACTION_END_AUDIO)) {
			cbox.endAudioRecord(intent);
		} else if (action.equals(ActionType.ACTION_LOAD_MORE_CONVERSATION)) {
			cbox.loadMoreConversation(intent);
		} else if (action.equals(ActionType.ACTION_THUMBNAIL_DOWNLOAD_FINISH)) {
			cbox.changeThumbnail(intent);
		} else if (action.equals(Intent.ACTION_VIEW)) {
			// A view intent is only logged with its data string; the view is not changed.
			Log.d("ChatsBox", "intent data" + intent.getDataString());
		}
	}
}
