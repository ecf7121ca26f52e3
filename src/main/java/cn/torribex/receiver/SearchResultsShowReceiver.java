/*
 * Handles search-screen broadcasts on the SearchFavsView it is registered on: search results,
 * avatar changes and network failure.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.R;
import cn.torribex.view.SearchFavsView;

public class SearchResultsShowReceiver extends ActionReceiver {

	public static final String TYPE = "TYPE";
	public SearchFavsView mContext;

	@Override
	public void onReceive(Context arg0, Intent intent) {
		mContext = (SearchFavsView) arg0;
		// TYPE is read for every action but used only by the search branch. A value of 1 shows a
		// toast with the UserNick extra and closes the screen, and 0 shows the already-exists
		// toast. Any other value, including -1 when the extra is missing, shows the results.
		int type = intent.getIntExtra(TYPE, -1);
		String action = intent.getAction();

		if (action.equals(ActionType.ACTION_SEARCH_FAV_SHOW)) {
			if (type == 1) {
				String nick = intent.getStringExtra("UserNick");
				mContext.showToast(String.format(mContext.getString(R.string.toast_add_fav_success), nick));
				mContext.finish();
			} else if (type == 0) {
				mContext.showToast(R.string.favs_exist);
			} else {
				mContext.showSearchResults(intent);
			}
		} else if (action.equals(ActionType.ACTION_CHANGE_AVATAR)) {
			mContext.refreshAvatar(intent);
		} else if (action.equals(ActionType.ACTION_NETWORK_FAIL)) {
			mContext.networkFail(intent);
		}
	}

}
