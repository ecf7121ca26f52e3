/*
 * Feeds user-search results and avatar changes to the UserInfoView that registered it; the view is
 * cast from the context on every call and kept in userinfoView.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.view.UserInfoView;

public class UserInfoRefreshReceiver extends ActionReceiver{

	UserInfoView userinfoView = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		userinfoView = (UserInfoView)context;
		String action = intent.getAction();
		if (action.equals("torribexActionSearchResultsShow"))
		{
			int code = intent.getIntExtra("RespCode", 0);
			// A missing RespCode defaults to 0, which counts as success; any nonzero code is
			// dropped with no feedback.
			if (code == 0)
			{
				userinfoView.showUserInfoView(intent);
			}
		}else if (action.equals("torribexChangeAvatar"))
		{
				userinfoView.changeAvatar(intent);
		}
	}	
}
