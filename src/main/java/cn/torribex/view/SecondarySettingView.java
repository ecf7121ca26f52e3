/*
 * Activity that shows one of four settings screens (notification, display, about, profile), chosen
 * by the "Title" int extra of the launching intent. Toggles and choices are read from the
 * "PerfStatus" preferences and written back at once with commit(), while the profile screen only
 * displays values from "PerfUserInfo". Update checks, feedback and downloads are requested by
 * broadcasting "torribexUserLogInAndOut" intents with an "ActionType" extra, and replies come back
 * through a receiver registered in onCreate and unregistered in onDestroy. Popups use the
 * managed-dialog API: showDialog(id) builds through onCreateDialog once and caches the result
 * until removeDialog(id).
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.utils.DateUtil;
import cn.torribex.utils.UIUtil;

public class SecondarySettingView extends Activity {
	private static final String TAG = "SecondarySettingView";
	
	/**
	 * Always this activity; it is used inside anonymous listeners where "this" would mean the
	 * listener.
	 */
	private SecondarySettingView mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;
	private Toast mToast;

	private EditText feedbackET;
	
	// notification setting items
	private boolean mNotifyVibrate = false;
	private int mNotifySoundMode= 0; // 0: play whole day; 1: open - 1hour; 2 open - 8:00am next day; 3: close;
	private long mNotifySoundOpenTime;  // value -1: close; value 0: open; otherwise: time when sound opens again
	private TextView mSoundTV;
	private ImageView mVibrateIV;
	/**
	 * Item order matters: the dialog position 0 to 3 is stored as the sound mode and passed to
	 * calculateSoundOpenTime, so reordering these labels changes the meaning of saved modes.
	 */
	private CharSequence[] soundSettingArray;
	
	// display setting items
	private boolean mOpenGroupView = false;
	private boolean mOpenInputStatus = false;
	private ImageView groupViewCheckBox;
	private ImageView inputStatusCheckBox;
	
	/**
	 * Built once by ReceiverFactory and set back to null after unregistering, so onDestroy never
	 * unregisters it twice.
	 */
	private ActionReceiver mReceiver = null;
	
	/**
	 * Non-null and showing means an update check is pending; showCheckUpdateDialog ignores replies
	 * otherwise.
	 */
	public AlertDialog checkUpdateDialog;
	/**
	 * Progress is measured in units of the update size divided by 1000, matching setMax in
	 * onCreateDialog.
	 */
	public ProgressDialog mHoriDialog = null;
	
	private boolean isQuery = false;
	
	/**
	 * Ids for showDialog and onCreateDialog; each id is built once and reused until removed.
	 */
	public static final int FEEDBACK_DIALOG = 1;
	public static final int CHECK_UPDATE_DIALOG = 2;
	public static final int NO_UPDATE_DIALOG = 3;
	public static final int UPDATE_EXIST_DIALOG = 4;
	public static final int DOWNLOAD_DIALOG = 5;
	public static final int SOUND_SETTING_DIALOG = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "SecondarySettingsView - onCreate()!");
		mContext = this;
		mPrefs = mContext.getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		// One shared Toast so showToast replaces the text of the current toast instead of stacking
		// new ones.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		
		registerReceivers();
		showPrefView();
	}
	
	@Override
	public void onDestroy() {	
		unregisterReceivers();
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {		
		Log.d(TAG, "onStart()");
		super.onStart();
		// Reports foreground (0) on every start; onStop reports background (1) only when the whole
		// task moves back, so moving between the app's own screens is not reported.
		UIUtil.notifyServerFrontBackStatus(mContext, 0);
	}
	
	@Override
	public void onStop() {
		
		// Dropping a pending check dialog on stop means it is no longer showing, so a late reply
		// reaching showCheckUpdateDialog is ignored and no result dialog pops up.
		if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
			isQuery = true;
			removeDialog(CHECK_UPDATE_DIALOG);
		}
		Log.d(TAG, "onStop()");
		if (UIUtil.isTaskSwitch2Background(mContext))
			UIUtil.notifyServerFrontBackStatus(mContext, 1);
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
	}
		
	private void unregisterReceivers() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case FEEDBACK_DIALOG: {
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 View view = mContext.getLayoutInflater().inflate(R.layout.feedback_box, null);
				 feedbackET = (EditText) view.findViewById(R.id.et_feedback);
				 // Caps the feedback text at 140 characters, and the warning text is formatted
				 // with the same 140.
				 feedbackET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,
						 140, 
						 String.format(mContext.getString(R.string.max_length_limit), 140), 
						 true));
				 builder.setTitle(R.string.setting_feedback)
						 .setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Whitespace-only input is rejected with a toast; otherwise the
								// untrimmed text is sent under the "email" extra and the field is
								// cleared so the cached dialog opens empty next time.
								if (feedbackET.getText().toString().trim().length() > 0) {
									// Send feedback info
									Intent intent = new Intent("torribexUserLogInAndOut");
									intent.putExtra("ActionType", UIActionReceiver.TYPE_SEND_FEEDBACK);
									intent.putExtra("email", feedbackET.getText().toString());
									mContext.sendBroadcast(intent);
									feedbackET.setText("");
								} else {
									Toast.makeText(mContext, R.string.toast_no_empty, Toast.LENGTH_SHORT).show();
								}
							}
							
						 }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								feedbackET.setText("");
							}
								 
						 }).setView(view);
				 
				 dialog = builder.create();
			}
			 break;
			 
			case CHECK_UPDATE_DIALOG: {
				Log.d(TAG, "Check Update Dialog show!");
				 LinearLayout abLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.confirmdialog, null);
				 TextView msg = (TextView) abLayout.findViewById(R.id.tv_dialog);
				 msg.setText(R.string.status_check_update);
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 // Kept in a field so onStop and showCheckUpdateDialog can tell whether a check is
				 // still waiting.
				 checkUpdateDialog = builder.setView(abLayout).create();
				 dialog = checkUpdateDialog;
			}
			 break;
			 
			case NO_UPDATE_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setMessage(R.string.check_no_update)
								.setNeutralButton(R.string.button_ok, null)
								.create();
			}
			break;
				 
			case UPDATE_EXIST_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Message arguments are the latest major, minor and build version, the latest size
				// divided by 1000, then the running major, minor and build version, in that order.
				dialog = builder.setTitle(R.string.download_update)
								.setMessage(String.format(getString(R.string.update_to), 
									PollParameters.sLatestMajorVersion, PollParameters.sLatestMinorVersion, PollParameters.sLatestBuildVersion,
									PollParameters.sLatestSize/1000, 
									PollParameters.sMajorVersion, PollParameters.sMinorVersion, PollParameters.sBuildVersion))
								.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent("torribexUserLogInAndOut");
										intent.putExtra("ActionType", UIActionReceiver.TYPE_DOWNLOAD_UPDATE);
										mContext.sendBroadcast(intent);
										// The download request is broadcast first and the progress
										// dialog is then opened to follow it.
										mContext.showDialog(DOWNLOAD_DIALOG);
									}
								})
								.setNegativeButton(R.string.button_cancel, null)
								.create();
			}
			break;
				
			case DOWNLOAD_DIALOG: {
				mHoriDialog = new ProgressDialog(mContext);
				mHoriDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mHoriDialog.setTitle(R.string.download_update);
				mHoriDialog.setCancelable(true);
				mHoriDialog.setProgress(0);
				// The size is divided by 1000 before the int cast, so progress updates must use
				// the same units.
				mHoriDialog.setMax((int)(PollParameters.sLatestSize/1000));
				mHoriDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {  
						// The dialog is removed and the field cleared only if still showing; the
						// cancel broadcast is sent in either case.
						if (mHoriDialog != null && mHoriDialog.isShowing()) {
							Log.d(TAG, "Cancel downloading!");
				    		mContext.removeDialog(DOWNLOAD_DIALOG);
				    		mHoriDialog = null;
						} 
						Intent cintent = new Intent("torribexUserLogInAndOut");
						cintent.putExtra("ActionType", UIActionReceiver.TYPE_CANCEL_DOWNLOAD);
						mContext.sendBroadcast(cintent);
				    }});
				dialog = mHoriDialog;
			}
			break;
			
			case SOUND_SETTING_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(soundSettingArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int pos) {
						Log.d(TAG, "pos " + pos);
						// Example: picking position 1 at time T stores mode 1 and T + 3,600,000
						// ms; the label then shows 59 minutes, since a little time passes and
						// getSoundDisplayText rounds down.
						long timestamp = calculateSoundOpenTime(pos);
						mPrefs.edit().putInt("SoundMode", pos).commit();
						mPrefs.edit().putLong("SoundOpenTime", timestamp).commit();
						mSoundTV.setText(getSoundDisplayText(timestamp, pos));
					}
				});
				dialog = builder.create();
			}
			break;
				 
			default:

		}
			
		return dialog;
	}
	
	private void showPrefView() {
		Intent intent = getIntent();
		// A missing extra gives -1, which matches no case, so no layout is set and only an error
		// is logged.
		int title = intent.getIntExtra("Title", -1);
		switch (title) {
			case R.string.setting_notification:
				showNotificationSetting();
				break;
			case R.string.setting_display:
				showDisplaySetting();
				break;
			case R.string.setting_about:
				showAboutSetting();
				break;
			case R.string.setting_edit:
				showEditSetting();
				break;
			default:
				Log.e(TAG, "Error show Secondary Setting View!");
		}
	}
	
	private void showDisplaySetting() {
		setContentView(R.layout.setting_display);
		Button backButton = (Button) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
		
		RelativeLayout groupViewRL = (RelativeLayout) findViewById(R.id.rl_group_view);
		
		RelativeLayout inputStatusRL = (RelativeLayout) findViewById(R.id.rl_input_status);
		
		// Defaults when nothing is saved: group view on, input status off.
		mOpenGroupView = mPrefs.getBoolean("OpenGroupView", true);
		mOpenInputStatus = mPrefs.getBoolean("OpenInputStatus", false);
		
		groupViewCheckBox = (ImageView) findViewById(R.id.iv_group_view);
		inputStatusCheckBox = (ImageView) findViewById(R.id.iv_input_status);
		
		Log.d(TAG, "mOpenGroupView " + mOpenGroupView);
		changeCheckBoxBackground(groupViewCheckBox, mOpenGroupView);
		changeCheckBoxBackground(inputStatusCheckBox, mOpenInputStatus);
		
		groupViewRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap flips the flag, redraws the checkbox and commits at once, so the stored
				// value always matches the icon.
				mOpenGroupView = !mOpenGroupView;
				changeCheckBoxBackground(groupViewCheckBox, mOpenGroupView);
				
				mPrefs.edit().putBoolean("OpenGroupView", mOpenGroupView).commit();
			}
		});
		
		inputStatusRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOpenInputStatus = !mOpenInputStatus;
				changeCheckBoxBackground(inputStatusCheckBox, mOpenInputStatus);
				
				mPrefs.edit().putBoolean("OpenInputStatus", mOpenInputStatus).commit();
			}
		});
	}
	
	private void showEditSetting() {
		setContentView(R.layout.setting_edit);
		Button backButton = (Button) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mContext.finish();
			}
		});
		
		// Display only; missing values show as empty text, and gender defaults to 0 for both the
		// avatar and the gender label.
		String avatarfile = mUserInfo.getString("UserAvatarPath", "");
		int gender = mUserInfo.getInt("UserGender", 0);
		String nick = mUserInfo.getString("UserNick", "");
		String address = mUserInfo.getString("UserCity", "");
		String intro = mUserInfo.getString("UserNote", "");
		
		ImageView avatarIV = (ImageView) findViewById(R.id.iv_avatar);
		avatarIV.setImageBitmap(UIUtil.getAvatarBitmap(avatarfile, mContext, gender));
		
		TextView genderTV = (TextView) findViewById(R.id.tv_gender_value);
		genderTV.setText(UIUtil.getGender(gender));
		
		TextView nickTV = (TextView) findViewById(R.id.tv_nick_value);
		nickTV.setText(nick);
		
		TextView addressTV = (TextView) findViewById(R.id.tv_address_value);
		addressTV.setText(address);
		
		TextView introTV = (TextView) findViewById(R.id.tv_intro_value);
		introTV.setText(intro);
		

	}
	
	
	private void showAboutSetting() {
		setContentView(R.layout.setting_about);
		
		RelativeLayout updaterl = (RelativeLayout) findViewById(R.id.rl_check_update);

		RelativeLayout feedbackrl = (RelativeLayout) findViewById(R.id.rl_feedback);
		
		TextView versionTV = (TextView) findViewById(R.id.tv_version);
		versionTV.setText(PollParameters.getVersionString());
		updaterl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The waiting dialog is shown before the request is broadcast, so it is already
				// showing when the reply is checked in showCheckUpdateDialog.
				showDialog(CHECK_UPDATE_DIALOG);

				Intent intent = new Intent("torribexUserLogInAndOut");
				intent.putExtra("ActionType", UIActionReceiver.TYPE_CHECK_UPDATE);
				mContext.sendBroadcast(intent);
			}
		});
		
		feedbackrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(FEEDBACK_DIALOG);
			}
		});
		
		Button backButton = (Button) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mContext.finish();
			}
		});
	}
	
	private void showNotificationSetting() {
		// Must be filled before SOUND_SETTING_DIALOG is first built, since that dialog reads this
		// array.
		soundSettingArray = new CharSequence[] {mContext.getText(R.string.sound_forever),
				mContext.getText(R.string.sound_delay_onhour),
				mContext.getText(R.string.sound_close_until_8am),
				mContext.getText(R.string.sound_close)};
		
		setContentView(R.layout.setting_notification);
		
		RelativeLayout vibraterl = (RelativeLayout) findViewById(R.id.rl_vibrate);

		RelativeLayout soundrl = (RelativeLayout) findViewById(R.id.rl_sound);
		

		mVibrateIV = (ImageView) findViewById(R.id.iv_vibrate);
		mSoundTV = (TextView) findViewById(R.id.tv_sound_value);
		
		// Defaults: vibrate off, mode 0, open time 0 (sound always on).
		mNotifyVibrate = mPrefs.getBoolean("NotificationVibrate", false);
		mNotifySoundMode = mPrefs.getInt("SoundMode", 0);
		mNotifySoundOpenTime = mPrefs.getLong("SoundOpenTime", 0); // 0: always play; -1: mute always; otherwise: time when sound opens again
		
		changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);
		

		mSoundTV.setText(getSoundDisplayText(mNotifySoundOpenTime, mNotifySoundMode));

		vibraterl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNotifyVibrate = !mNotifyVibrate;
				if (mNotifyVibrate) {
					// Vibrates once as a preview only when switching vibration on.
					UIUtil.performVibrate(mContext);
				}
				changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);
				
				mPrefs.edit().putBoolean("NotificationVibrate", mNotifyVibrate).commit();
			}
		});

		soundrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(SOUND_SETTING_DIALOG);
			}
		});
		
		Button backButton = (Button) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mContext.finish();
			}
		});
	}

	
	private void changeCheckBoxBackground(ImageView view, boolean selected) {
		// checkbox_2 marks the selected state and checkbox_1 the cleared one.
		view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}
	
	private void registerReceivers() {
		if (mReceiver == null) {
			// Created once and reused; the filter covers network failure, version reply, download
			// progress and download failure.
			mReceiver = ReceiverFactory.create(ActionType.REFRESH_SECOND_SETTING);
		} 

		IntentFilter filter = new IntentFilter(
				"torribexActionNetworkFail");
		filter.addAction("torribexActionUpdateVersion");
		filter.addAction("torribexActionDownloadProgress");
		filter.addAction("torribexActionDownloadFails");
		registerReceiver(mReceiver, filter);
	}
	
	public void showCheckUpdateDialog(Intent intent) {
		// RespCode 0, or a missing code, shows the no-update dialog, 1 shows the update offer, and
		// any other value just closes the waiting dialog.
		int code = intent.getIntExtra("RespCode", 0);
		
		if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
			// Cleared before removal so the field no longer marks a pending check once this reply
			// is handled.
			checkUpdateDialog = null;
			removeDialog(CHECK_UPDATE_DIALOG);
			if (code == 0) {
				showDialog(NO_UPDATE_DIALOG);
			} else if (code == 1) {
				showDialog(UPDATE_EXIST_DIALOG);
			}
			isQuery = false;
		}
	}
	
	/**
	 * Maps dialog positions to stored times: 0 gives 0, 1 gives now plus one hour, 2 gives the
	 * next 8 am from DateUtil, and 3 or any other value gives -1.
	 */
	private long calculateSoundOpenTime(int pos) {
		// -1 means sound is closed
		long timestamp = -1;
		switch (pos) {
			case  0: 
				// timestamp is setup to 0, which means play sound forever 
				timestamp = 0;
				break;
				
			case 1: 
				// timestamp is 1 hour later
				timestamp =  System.currentTimeMillis() + 60 * 60 * 1000;
				break;
				
			case 2: 
				timestamp = DateUtil.getNext8am();
				break;
				
			default: 
				break;
		}
		
		return timestamp;
	}
	
	/**
	 * Checks run in order: -1 shows closed; any time already past, including 0, shows always on;
	 * mode 2 shows the until-8am label; otherwise the remaining whole minutes are shown, or the
	 * seconds when under a minute. Example: 90 s left gives 1 minute, 45 s left gives 0 minutes,
	 * so 45 seconds is shown.
	 */
	private String getSoundDisplayText(long timestamp, int mode) {
		String displayText = "";
		if (timestamp == -1) {
			displayText = getString(R.string.sound_close);
		} else {
			long now = System.currentTimeMillis();
			if (timestamp < now) {
				// time is up with a very high possibility. Then for safe, play sound forever.
				displayText = getString(R.string.sound_forever);
			} else {
				if (mode == 2) {
					displayText = getString(R.string.sound_close_until_8am);
				} else {
					int min = (int) ((timestamp - now) / 1000 / 60);
					if (min == 0) {
						displayText = String.format(getString(R.string.second_delay_time), (int) ((timestamp - now) / 1000));
					} else {
						Log.d(TAG, "Remain minutes " + min);
						displayText = String.format(getString(R.string.sound_delay_time), min);
					}
				}
			}
		}	
		return displayText;
	}
	
	public void showToast(int res) {
		// Uses the single shared toast from onCreate, so repeated calls replace the visible
		// message.
		mToast.setText(res);
		mToast.show();
	}
	

}
