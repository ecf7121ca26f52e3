/*
 * Routes broadcasts to the NewThreadsView that registered this receiver. Five actions simply
 * redraw the list: threads show, favourites refresh, favourites change, thread removal and
 * nickname update. Status, avatar and online actions pass their intent to dedicated view methods,
 * and login failure calls loginFail. Unmatched actions do nothing.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

import cn.torribex.view.NewThreadsView;

public class ThreadsShowReceiver extends ActionReceiver 
{
	private static final String TAG = "ThreadsShowReceiver";
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The context must be a NewThreadsView; there is no try/catch, so a wrong context throws
		// from onReceive.
		NewThreadsView threadsView = (NewThreadsView)context;
		String action = intent.getAction();
		if (action.equals("torribexThreadsShow") || action.equals("torribexFavoritesRefresh"))
			threadsView.refreshThreadsView();
		else 
		if (action.equals("torribexActionChangeFavorites"))
			threadsView.refreshThreadsView();
		else
		if (action.equals("torribexUpdateSmsStatus"))
		{
			threadsView.updateSmsStatus(intent);
		}else
		if (action.equals("torribexChangeAvatar"))
			threadsView.changeAvatar(intent);
		else
		if (action.equals("torribexFavoriteStatusChange"))
		{
			threadsView.refreshStatus(intent);
		}else
		if (action.equals("torribexActionOnLine"))
			threadsView.changeOnLine(intent);
		else
		if (action.equals("torribexActionLoginFail"))
				threadsView.loginFail();
		else
		if (action.equals("torribexActionRemoveThreadFinished"))
			threadsView.refreshThreadsView();
		else
		if (action.equals("torribexActionFavNickUpdate"))
			threadsView.refreshThreadsView();
		
	}
}
