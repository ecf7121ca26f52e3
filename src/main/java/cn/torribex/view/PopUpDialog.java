/*
 * Shows an alert for an incoming message. The view button starts NotifyActivity with every extra
 * of the launching intent plus the SmsAddress read at creation, then finishes. Cancel only
 * finishes. The activity sets no layout, so the dialog is all it shows.
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.torribex.R;

/**
 * A pop up dialog pops up when receiving coming message.
 */
public class PopUpDialog extends Activity {

	private final static String TAG = "PopUpDialog";

	private AlertDialog.Builder builder;
	private PopUpDialog mContext;
	private Intent mIntent;
	private String mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mIntent = getIntent();
		mNumber = mIntent.getStringExtra("SmsAddress");
		Log.d(TAG, "onCreate() with number " + mNumber);
		builder = new AlertDialog.Builder(this);
		builder
				.setIcon(R.drawable.torribex_logo)
				.setMessage(R.string.new_msg)
				.setPositiveButton(R.string.bt_view,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(mContext,
										NotifyActivity.class);
								intent.putExtras(mIntent);
								// Written after putExtras, so this value wins over the copied one,
								// though both come from the same intent.
								intent.putExtra("SmsAddress", mNumber);
								mContext.startActivity(intent);
								mContext.finish();
							}
						}).setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mContext.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
