/*
 * Dispatches service broadcasts to the main SettingView through one if/else chain, so each
 * broadcast runs at most one handler. Most actions are passed straight to view methods. The
 * network-fail and download branches work directly on the view's checkUpdateDialog and mHoriDialog
 * fields and close the matching dialog by its id.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.R;
import cn.torribex.view.SettingView;

public class SettingViewRefreshReceiver extends ActionReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The context must be the SettingView the receiver was registered on; any other context
		// fails the cast and throws out of onReceive.
		SettingView sv = ((SettingView)context);
		String action = intent.getAction();
		
		if (action.equals("torribexActionOnLine"))
		{
			sv.changeOnLine(intent);
		}
		else if (action.equals("torribexActionClearHistoryFinish"))
		{
			sv.removeIngDialog();
		}
		else if (action.equals("torribexActionSignatureUpload"))
		{
			sv.uploadSignatureResult(intent);
		}
		else if (action.equals("torribexActionUpdateVersion"))
		{
			sv.showCheckUpdateDialog(intent);
		}
		else if (action.equals("torribexActionNetworkFail"))
		{
			// With a check-update dialog showing, the failure closes it and toasts; with none, the
			// toast appears only when the Active extra is true.
			if (sv.checkUpdateDialog != null)
			{
				if (sv.checkUpdateDialog.isShowing())
				{
					// check update dialog
					sv.removeDialog(SettingView.CHECK_UPDATE_DIALOG);
					sv.showToast(R.string.toast_network_fails);
					// Clearing the field means a later NetworkFail broadcast takes the else
					// branch, where it toasts only for Active=true.
					sv.checkUpdateDialog = null;
				}
			}
			else
			{
				if (intent.getBooleanExtra("Active",false))
					sv.showToast(R.string.toast_network_fails);
			}

		}
		else if (action.equals("torribexActionDownloadProgress"))
		{
			int total = intent.getIntExtra("Total", 0);
			int current = intent.getIntExtra("Count", 0);
			Log.d("SecondSettingView","downloading "+total+" "+current);
			// Progress is scaled by 1000, e.g. Total 3,000,000 and Count 750,000 give max 3000 and
			// progress 750; the dialog is removed once Count equals Total, even when mHoriDialog
			// is null.
			if (sv.mHoriDialog != null)
			{
				sv.mHoriDialog.setMax(total/1000);
				sv.mHoriDialog.setProgress(current/1000);
			}
			// download dialog
			if (total == current)
				sv.removeDialog(SettingView.DOWNLOAD_DIALOG);
		}
		else if (action.equals("torribexActionDownloadFails"))
		{
			// The failure toast and dialog removal happen only while the progress dialog is
			// visible; the field is then cleared so later progress broadcasts skip the bar update.
			if (sv.mHoriDialog !=null && sv.mHoriDialog.isShowing())
			{
				sv.showToast(R.string.download_fails);
				sv.removeDialog(SettingView.DOWNLOAD_DIALOG);
				sv.mHoriDialog = null;
			}
		}
		else if (action.equals("torribexActionProfileAvatarChange"))
			sv.refreshUserData();
	}
};
