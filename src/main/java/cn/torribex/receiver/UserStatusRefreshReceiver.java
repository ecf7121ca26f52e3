/*
 * Forwards avatar, profile-upload result and network-failure broadcasts to the UserStatusView it
 * is registered on, caching the cast view in the view field.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.view.UserStatusView;

public class UserStatusRefreshReceiver extends ActionReceiver
{
	UserStatusView view;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		view = (UserStatusView)context;
		String action = intent.getAction();
		if (action.equals("torribexChangeMyselfAvatar"))
			view.refreshAvatar();
		else
		if (action.equals("torribexActionUserInfoUpload"))
			view.userinfoUploadResult(intent);
		else
		if (action.equals("torribexActionNetworkFail"))
		{
			// Unlike the settings receivers, network failure here is handled entirely by the view,
			// with no Active check.
			view.networkFailsHandler();
		}
	}
	
}
