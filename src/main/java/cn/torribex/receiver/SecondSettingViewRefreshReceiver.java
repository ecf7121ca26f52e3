/*
 * Relays service broadcasts to the secondary settings screen by calling into the
 * SecondarySettingView the receiver is registered on. Depending on the action, it shows the update
 * dialog, moves the download progress bar, or closes the check-update or download dialog with a
 * toast on failure. Each matched branch returns, so one broadcast triggers at most one branch, and
 * unknown actions have no effect.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.R;
import cn.torribex.view.SecondarySettingView;

public class SecondSettingViewRefreshReceiver extends ActionReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The cast assumes the context is the SecondarySettingView itself; any other context
		// throws ClassCastException from onReceive.
		SecondarySettingView ssv = ((SecondarySettingView)context);
		String action = intent.getAction();
		if (action.equals("torribexActionUpdateVersion"))
		{
			ssv.showCheckUpdateDialog(intent);
			return;
		}
		if (action.equals("torribexActionNetworkFail"))
		{
			// A null checkUpdateDialog means no update check is open, so the toast then appears
			// only if the broadcast carries Active=true.
			if (ssv.checkUpdateDialog != null)
			{
				if (ssv.checkUpdateDialog.isShowing())
				{
					// check update dialog
					ssv.removeDialog(SecondarySettingView.CHECK_UPDATE_DIALOG);
					ssv.showToast(R.string.toast_network_fails);
					ssv.checkUpdateDialog = null;
				}
			}
			else
			{
				if (intent.getBooleanExtra("Active",false))
					ssv.showToast(R.string.toast_network_fails);
			}
			return;
		}
		if (action.equals("torribexActionDownloadProgress"))
		{
			int total = intent.getIntExtra("Total", 0);
			int current = intent.getIntExtra("Count", 0);
			Log.d("SecondSettingView","downloading "+total+" "+current);
			// The bar is updated only when the dialog exists, but the download dialog is removed
			// whenever Count equals Total; a broadcast with both extras missing gives 0 == 0 and
			// also removes it.
			if (ssv.mHoriDialog != null)
			{
				// Values are divided by 1000, e.g. Total 2,500,000 and Count 1,200,000 give max
				// 2500 and progress 1200.
				ssv.mHoriDialog.setMax(total/1000);
				ssv.mHoriDialog.setProgress(current/1000);
			}
			// download dialog
			if (total == current)
				ssv.removeDialog(SecondarySettingView.DOWNLOAD_DIALOG);
			return;
		}
		if (action.equals("torribexActionDownloadFails"))
		{
			if (ssv.mHoriDialog !=null && ssv.mHoriDialog.isShowing())
			{
				ssv.showToast(R.string.download_fails);
				ssv.removeDialog(SecondarySettingView.DOWNLOAD_DIALOG);
				ssv.mHoriDialog = null;
			}
			return;
		}
	}
};
