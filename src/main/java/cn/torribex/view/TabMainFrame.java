/*
 * Runs the app's one top-level screen and swaps its content between a login form, a plain progress
 * view, a contact-import progress bar and a three-tab host whose tabs run child activities.
 * Incoming events arrive through a broadcast receiver registered in onCreate. User actions go out
 * as broadcasts on "torribexUserLogInAndOut", each with an "ActionType" extra. Shared preferences
 * record whether the UI is in front ("StatusUIInFront": 0, 1 or 2) and whether a session is
 * "Active". Numbered dialogs are built on demand in onCreateDialog, and import progress moves
 * through mCurrentProgress, targetProgress and progressHandler.
 */
package cn.torribex.view;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.handler.runnable.ProgressBarIncrementRunnable;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;
import cn.torribex.view.cropimage.CropImage;

import java.io.File;

public class TabMainFrame extends ActivityGroup {

	/**
	 * Dialog ids for showDialog and removeDialog, dispatched in onCreateDialog. They must stay
	 * distinct because the framework keeps one created dialog per id and reuses it until
	 * removeDialog is called.
	 */
	public static final int FULL_SCREEN_DIALOG = 12;
	public static final int DOWNLOAD_DIALOG = 6;
	public static final int CONFIRM_DIALOG = 2;
	public static final int LOGINING_DIALOG = 13;
	public static final int CHANGE_AVATAR_DIALOG = 8;
	public static final int UPLOADING_DIALOG = 11;
	public static final int CHANGE_USER_DIALOG = 9;
	public static final int QUERY_USER_DIALOG = 10;
	public static final int FORCE_EXIT_DIALOG = 14;
	public static final int LOADING_DIALOG = 15;
	public static final int WELCOME_DIALOG = 16;
	private static final int NO_UPDATE_DIALOG = 4;
	public static final int CHECK_UPDATE_DIALOG = 3;
	private static final int ABOUT_DIALOG = 1;
	public static final int UPDATE_EXIST_DIALOG = 5;
	private static final String TAG = "TabMainFrame";

	/**
	 * Tab label colours: white for the selected tab and grey for the others, applied by
	 * highlightNewCurrentTab and recoverLastCurrentTab.
	 */
	private static int TAB_SELECTED_TEXT_COLOR = Color.WHITE;
	private static int TAB_TEXT_COLOR = Color.rgb(99, 107, 120);
	/**
	 * Same object as this, kept so anonymous listeners and dialogs can reach the activity
	 * directly.
	 */
	private TabMainFrame mContext;
	public TextView confirmTV;
	public TabHost tab_host;
	/**
	 * "PerfStatus" holds UI-front and activation flags, and "PerfRunningInfo" holds the "Active"
	 * session marker and the last account name. The user-info file is opened here but not read in
	 * this class.
	 */
	public SharedPreferences mStatus;
	public SharedPreferences mUserInfo;
	public SharedPreferences mRunnings;

	private RelativeLayout mInputRL;
	private EditText mPasswordEditText = null;
	private AutoCompleteTextView mNickEditText = null;
	private Button mLoginButton;
	private Button mRegisterButton;
	private TextView mRegisterTV;
	private TextView mStatusTV;
	private InputMethodManager mInputmm;

	/**
	 * Created once by ReceiverFactory in registerReceivers and unregistered in onDestroy. It is
	 * reset to null so a second unregister call does nothing.
	 */
	private ActionReceiver viewRefreshReceiver = null;

	/**
	 * Launch intents for the three tabs. Index 0, 1 and 2 match the parallel arrays below and
	 * mTabView, so all of them must keep the same length.
	 */
	private Intent[] mTabIntent;
	/**
	 * Normal and selected icons plus labels per tab. Tab order is threads, favourites, settings,
	 * following mTabIntent.
	 */
	private int mTabDraw[] = { R.drawable.a_chat_2, R.drawable.a_friend_2, R.drawable.a_setting_2 };
	private int mSelectedTabDraw[] = { R.drawable.a_chat_1, R.drawable.a_friend_1, R.drawable.a_setting_1 };
	private int mTabText[] = { R.string.menu_threads, R.string.menu_favs, R.string.menu_setting };
	private View mTabView[] = new View[3];
	/**
	 * Index of the highlighted tab. -1 means none yet, and both highlight helpers ignore
	 * out-of-range values.
	 */
	private int mCurrentTabIndex = -1;
	public AlertDialog menuDialog = null;
	public AlertDialog confirmDialog = null;
	public AlertDialog checkUpdateDialog = null;
	public AlertDialog forceExitDialog = null;
	public ProgressBar mImportProgressBar = null;
	public ProgressDialog mHoriDialog = null;
	public ProgressDialog queryProgressDialog;
	/**
	 * Raw contact count and phone-number row count, filled by readContactsAndFieldsCount and used
	 * to scale the import bar and its text.
	 */
	public int ctaTotal = 0;
	private int mFldTotal = 0;
	/**
	 * mCurrentProgress sums every increment applied by progressHandler. mPrevRemainProgress is the
	 * part of a target not yet reached when progress was handed back by refreshProgressNumber, and
	 * showImportingView replays it.
	 */
	private int mCurrentProgress = 0;
	private int mPrevRemainProgress = 0;
	public int targetProgress = 0;
	/**
	 * Defaults of 30 and 100 hold until readContactsAndFieldsCount recomputes both from the
	 * contact counts.
	 */
	public float initProgress = 30;
	public float maxProgress = 100;
	private boolean isDBAlready = false;
	private boolean isImportFinish = false;
	private boolean isOnLine = true;

	/**
	 * Login form values carried across instance-state saves while the account is not activated.
	 * The restore time, 59 by default, fills the confirm dialog's countdown text.
	 */
	private String mRestoreNick = "";
	private String mRestoreNumber = "";
	private int mRestoreTime = 59;
	private Bundle mBundle = null;
	private Dialog fullScreenDialog;
	public Toast mToast = null;
	/**
	 * Cleared when a camera result arrives, so the following onResume leaves the full-screen cover
	 * in place while the crop screen starts.
	 */
	private boolean needRecover = true;
	private boolean isLoading = true;

	/**
	 * Suffixes appended to the typed name for autocomplete. The empty first entry makes the bare
	 * typed text the first suggestion.
	 */
	private String[] mAccountDomains = new String[] { "", "@3g.sina.cn", "@sina.com", "@163.com", "@qq.com", "@126.com",
			"@vip.sina.com", "@sina.cn", "@hotmail.com", "@gmail.com", "@sohu.com", "@yahoo.com", "@139.com",
			"@189.cn", "@wo.com.cn", };

	/**
	 * Suggestion buffer with the same length as mAccountDomains, because the watcher fills it
	 * index by index with prefix plus domain.
	 */
	private String[] mAccountTip = new String[] { "", "@3g.sina.cn", "@sina.com", "@163.com", "@qq.com", "@126.com",
			"@vip.sina.com", "@sina.cn", "@hotmail.com", "@gmail.com", "@sohu.com", "@yahoo.com", "@139.com",
			"@189.cn", "@wo.com.cn", };

	/**
	 * Created on the main thread, so messages posted from the increment thread are handled on the
	 * UI thread. Each msg.arg1 advances both the counter and the bar. Passing status -1 means the
	 * "registering" text is never chosen here.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mCurrentProgress += msg.arg1;
			mImportProgressBar.incrementProgressBy(msg.arg1);
			displayImportText(mImportProgressBar.getProgress(), -1);
		}
	};

	private ArrayAdapter<String> mAccountAutoCompleteAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "TabMainFrame - onCreate!");
		// Locks portrait, so rotation does not recreate the activity during login or import.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The full-screen welcome dialog covers the window until a view is chosen. The resume path
		// and showRegisterView remove it.
		showDialog(WELCOME_DIALOG);
		// The saved bundle is kept so restoreState and showRegisterView can replay it after the
		// form exists.
		mBundle = savedInstanceState;
		mContext = this;
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mInputmm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mStatus = getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
		mTabIntent = new Intent[] { new Intent(this, NewThreadsView.class),
				new Intent(this, NewFavoritesView.class), new Intent(this, SettingView.class) };

		// Registered before the service is started, so broadcasts sent after that start can reach
		// this activity.
		registerReceivers();
		// A value of 1 is what onStop writes to preferences, so "StatusUIInFront" 1 in the launch
		// intent marks a return to a UI that was backgrounded.
		int status = getIntent().getIntExtra("StatusUIInFront", -1);
		int state = getIntent().getIntExtra("State", -1);
		Log.d(TAG, "State " + state);
		// Only State 27 is handled, and it opens the update-available dialog.
		switch (state) {
		case 27:
			showDialog(TabMainFrame.UPDATE_EXIST_DIALOG);
			break;
		}
		// With a backgrounded UI and an active session, the tabs open straight on tab 0 and the
		// welcome cover is dropped. Any other launch starts the service and keeps the welcome
		// dialog showing.
		if (status == 1 && mRunnings.contains("Active")) {
			Log.d(TAG, "Need open threads view!");
			showTabView(0);
			setDBAlready(true);
			refreshUnreadSmsCount();
			removeDialog(WELCOME_DIALOG);
		} else {
			startService(new Intent(getApplication().getBaseContext(), TorribexService.class));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "TabMainFrame -  onStart()!");
		// 2 marks the UI as in front; onStop writes 1 and onDestroy may write 0. The server is
		// told 0 here and 1 when the app goes to the background.
		mStatus.edit().putInt("StatusUIInFront", 2).commit();
		UIUtil.notifyServerFrontBackStatus(mContext, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()!");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()!");
		// The unread badge needs the tabs built and an active session, which isDBAlready checks.
		if (isDBAlready()) {
			refreshUnreadSmsCount();
		}
		// Removes the full-screen cover left by a camera or crop round trip, unless a camera
		// result has just cleared needRecover.
		if (fullScreenDialog != null && needRecover) {
			if (fullScreenDialog.isShowing()) {
				removeDialog(FULL_SCREEN_DIALOG);
				fullScreenDialog = null;
			}
		}
		// Reset so that any later resume removes the cover as usual.
		needRecover = true;
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()!");
		// Marks the UI as backgrounded, the value onCreate checks in its launch intent.
		mStatus.edit().putInt("StatusUIInFront", 1).commit();
		// An unfinished import hands its counters out under "Count" and "Target", the same extras
		// refreshProgressNumber reads back.
		if (!isImportFinish()) {
			Intent intent = new Intent("torribexUserLogInAndOut");
			intent.putExtra("ActionType", UIActionReceiver.TYPE_RECORD_IMPORT_PROGRESS);
			intent.putExtra("Count", mCurrentProgress);
			intent.putExtra("Target", targetProgress);
			mContext.sendBroadcast(intent);
		}
		// The background status is sent only when the whole task left the foreground, not when
		// another activity of the app covers this one.
		if (UIUtil.isTaskSwitch2Background(mContext)) {
			UIUtil.notifyServerFrontBackStatus(mContext, 1);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart!");
		// Without an "Active" session the service is started again and a logging-in progress view
		// replaces the content.
		if (!mRunnings.contains("Active")) {
			startService(new Intent(getApplication().getBaseContext(), TorribexService.class));
			showProgressView(R.string.sta_logining);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Form values are saved only while the "Activate" key is absent. mNickEditText and
		// mPasswordEditText are set together in showRegisterView, so checking one guards both.
		if (!mStatus.contains("Activate")) {
			if (mNickEditText != null) {
				mRestoreNick = mNickEditText.getText().toString();
				mRestoreNumber = mPasswordEditText.getText().toString();
				bundle.putString("UserNick", mRestoreNick);
				bundle.putString("FavoritesNumber", mRestoreNumber);
				bundle.putInt("TimeOut", mRestoreTime);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Uses the same key check as onSaveInstanceState. parseNull is applied to each string
		// before it is stored.
		if (!mStatus.contains("Activate")) {
			mRestoreNick = StringUtil.parseNull(savedInstanceState.getString("UserNick"));
			mRestoreNumber = StringUtil.parseNull(savedInstanceState.getString("FavoritesNumber"));
			mRestoreTime = savedInstanceState.getInt("TimeOut");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// The exit request is broadcast first, then the activity finishes.
		case R.id.item_exit:
			intent = new Intent("torribexUserLogInAndOut");
			intent.putExtra("ActionType", UIActionReceiver.TYPE_EXIT);
			mContext.sendBroadcast(intent);
			finish();
			break;

		case R.id.item_about:
			showDialog(ABOUT_DIALOG);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		LinearLayout abLayout;
		TextView tv;
		Dialog dialog = null;

		switch (id) {

		// A translucent, title-less dialog filling the screen, with an empty layout. It covers the
		// UI while camera or crop activities run, and is kept in a field so onResume can test and
		// remove it.
		case FULL_SCREEN_DIALOG:
			fullScreenDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
			fullScreenDialog.setContentView(R.layout.empty);
			fullScreenDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.FILL_PARENT;
			fullScreenDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
			dialog = fullScreenDialog;
			break;

		// The logging-in, uploading, query and loading dialogs all share queryProgressDialog, so
		// the field points at whichever was created last. Only the query dialog can be cancelled
		// with back.
		case LOGINING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext.getString(R.string.sta_logining));
			queryProgressDialog.setCancelable(false);
			dialog = queryProgressDialog;
			break;

		case UPLOADING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext.getString(R.string.status_uploading));
			queryProgressDialog.setCancelable(false);
			dialog = queryProgressDialog;
			break;

		case QUERY_USER_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext.getString(R.string.status_query_user));
			dialog = queryProgressDialog;
			break;

		case LOADING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext.getString(R.string.status_loading));
			queryProgressDialog.setCancelable(false);
			dialog = queryProgressDialog;
			break;

		// Full-screen loading layout shown from onCreate until a real view replaces it.
		case WELCOME_DIALOG:
			dialog = new Dialog(this, R.style.Dialog_Fullscreen);
			dialog.setContentView(R.layout.loading);
			break;

		// OK broadcasts "torribexChangeUser"; Quit finishes the activity.
		case CHANGE_USER_DIALOG:
			builder = new AlertDialog.Builder(mContext);
			builder.setPositiveButton(mContext.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent("torribexChangeUser");
					mContext.sendBroadcast(intent);
				}
			}).setNegativeButton(mContext.getText(R.string.button_quit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mContext.finish();
				}
			}).setMessage(R.string.status_change_user).setTitle(R.string.title_change_user);
			dialog = builder.create();
			break;

		// Item 0 opens the album and item 1 the camera; results come back in onActivityResult. The
		// camera path also raises the full-screen cover.
		case CHANGE_AVATAR_DIALOG:
			builder = new AlertDialog.Builder(mContext);
			builder.setItems(new CharSequence[] { mContext.getText(R.string.select_pic),
					mContext.getText(R.string.take_camera) }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						UIUtil.selectPictureFromAlbum(mContext);
						break;

					case 1:
						UIUtil.takeCamera(mContext);
						showDialog(FULL_SCREEN_DIALOG);
						break;
					}
				}
			}).setTitle(R.string.change_avatar);
			dialog = builder.create();
			break;

		// The bar counts in thousands of bytes: a size of 2,500,000 gives a max of 2500.
		// Cancelling removes the dialog so the next download builds a fresh one, then broadcasts
		// the cancel.
		case DOWNLOAD_DIALOG:
			mHoriDialog = new ProgressDialog(mContext);
			mHoriDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mHoriDialog.setTitle(R.string.download_update);
			mHoriDialog.setCancelable(true);
			mHoriDialog.setProgress(0);
			mHoriDialog.setMax((int)(PollParameters.sLatestSize/1000));
			mHoriDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mHoriDialog != null && mHoriDialog.isShowing()) {
								Log.d(TAG, "Cancel downloading!");
								mContext.removeDialog(DOWNLOAD_DIALOG);
								mHoriDialog = null;
							}
							Intent cintent = new Intent("torribexUserLogInAndOut");
							cintent.putExtra("ActionType", UIActionReceiver.TYPE_CANCEL_DOWNLOAD);
							mContext.sendBroadcast(cintent);
						}
					});
			dialog = mHoriDialog;
			break;

		// The message takes the latest version triple, its size divided by 1000, and the current
		// version triple. Because showDialog reuses a created dialog, the text reflects the values
		// present when it was first built.
		case UPDATE_EXIST_DIALOG:
			String updateString = String.format(getString(R.string.update_to), PollParameters.sLatestMajorVersion,
					PollParameters.sLatestMinorVersion, PollParameters.sLatestBuildVersion, PollParameters.sLatestSize/1000,
					PollParameters.sMajorVersion, PollParameters.sMinorVersion, PollParameters.sBuildVersion);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.download_update).setMessage(updateString)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_DOWNLOAD_UPDATE);
							mContext.sendBroadcast(intent);
							mContext.showDialog(DOWNLOAD_DIALOG);
						}
					}).setNegativeButton(R.string.button_cancel, null).create();
			break;

		case NO_UPDATE_DIALOG:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.check_no_update)
					.setNeutralButton(R.string.button_ok, null).create();
			break;

		// Kept in a field so showCheckUpdateDialog can tell whether the check is still on screen.
		case CHECK_UPDATE_DIALOG:
			abLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.confirmdialog, null);
			tv = (TextView) abLayout.findViewById(R.id.tv_dialog);
			tv.setText(R.string.status_check_update);

			builder = new AlertDialog.Builder(this);
			checkUpdateDialog = builder.setView(abLayout).create();
			dialog = checkUpdateDialog;
			break;

		case ABOUT_DIALOG:
			abLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.aboutitem, null);
			TextView aboutTV = (TextView) abLayout.findViewById(R.id.aboutTV);
			aboutTV.setText(" " + String.format(getString(R.string.menu_about_text), PollParameters.getVersionString()));
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.torribex_logo).setTitle(R.string.button_about)
					.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setView(abLayout);
			menuDialog = builder.create();
			dialog = menuDialog;
			break;

		// The title is the number typed in the form, or the restored number when the field is
		// empty or gone. The body shows the restore time. confirmTV stays reachable so the text
		// can be changed while the dialog shows.
		case CONFIRM_DIALOG:
			abLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.confirmdialog, null);
			confirmTV = (TextView) abLayout.findViewById(R.id.tv_dialog);
			confirmTV.setText(String.format(mContext.getString(R.string.confirming), getRestoreTime()));
			String number = "";
			if (mPasswordEditText != null) {
				number = mPasswordEditText.getText().toString();
			}
			if (number.length() == 0) {
				if (mRestoreNumber.length() > 0) {
					number = mRestoreNumber;
				}
			}
			Log.d(TAG, "confirm dialog " + number);
			builder = new AlertDialog.Builder(this);
			// Cancel broadcasts the cancel and removes the dialog, so the next show rebuilds it
			// with the current number and time. setCancelable(false) leaves that button as the
			// only way out.
			confirmDialog = builder.setView(abLayout).setTitle(number)
					.setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_CONFIRM_CANCEL);
							mContext.sendBroadcast(intent);
							mContext.removeDialog(CONFIRM_DIALOG);
						}
					}).create();
			confirmDialog.setCancelable(false);
			dialog = confirmDialog;
			break;

		// Relogin broadcasts a login request and Cancel a forced exit. Both close the dialog
		// through the default button behaviour.
		case FORCE_EXIT_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_force_exit).setMessage(R.string.content_force_exit)
					.setPositiveButton(R.string.bt_relogin, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_LOGIN);
							mContext.sendBroadcast(intent);
						}
					}).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_FORCE_EXIT);
							mContext.sendBroadcast(intent);
						}
					});
			forceExitDialog = builder.create();
			dialog = forceExitDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Builds the tab host on the first call only; later calls just switch tabs. Any screen change
	 * through showRegisterView, showImportingView or showProgressView nulls tab_host, so the next
	 * call rebuilds it.
	 */
	public void showTabView(int tabIndex) {
		if (tab_host == null) {
			mContext.setContentView(R.layout.bottomtab);
			Log.d(TAG, "showTabView() : create tabhost!");
			tab_host = (TabHost) findViewById(R.id.edit_item_tab_host);
			// setup with the local activity manager is required before adding tabs whose content
			// is an intent.
			tab_host.setup(this.getLocalActivityManager());

			// Tabs are added in index order, so tab position equals the index into the parallel
			// arrays.
			for (int i = 0; i < mTabView.length; i++) {
				mTabView[i] = setIndicator(i);
			}

			tab_host.setOnTabChangedListener(new OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					// showTabView highlights the new index before calling setCurrentTab. The
					// resulting callback sees an equal index and sends nothing, so only user tab
					// changes broadcast the new index, carried in the "email" extra.
					if (tab_host.getCurrentTab() != mCurrentTabIndex) {
						recoverLastCurrentTab();
						highlightNewCurrentTab(tab_host.getCurrentTab());
						Intent intent = new Intent("torribexUserLogInAndOut");
						intent.putExtra("ActionType", UIActionReceiver.TYPE_CHANGE_VIEW_STATE);
						intent.putExtra("email", tab_host.getCurrentTab());
						mContext.sendBroadcast(intent);
					}
				}
			});
		}
		// The old tab must be un-highlighted before the new one is highlighted, because
		// highlightNewCurrentTab overwrites mCurrentTabIndex.
		recoverLastCurrentTab();
		this.highlightNewCurrentTab(tabIndex);
		this.tab_host.setCurrentTab(tabIndex);
	}

	/**
	 * Restores the plain icon and grey text of the previously highlighted tab. It does nothing
	 * while the index is still -1.
	 */
	private void recoverLastCurrentTab() {
		if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mTabView.length) {
			((ImageView) mTabView[mCurrentTabIndex].findViewById(R.id.main_activity_tab_image))
					.setImageResource(mTabDraw[mCurrentTabIndex]);
			((TextView) mTabView[mCurrentTabIndex].findViewById(R.id.main_activity_tab_text))
					.setTextColor(TAB_TEXT_COLOR);
		}
	}

	/**
	 * Records the index and applies the selected icon and white text. An out-of-range index
	 * changes nothing, including the stored index.
	 */
	private void highlightNewCurrentTab(int index) {
		if (index >= 0 && index < mTabView.length) {
			Log.d(TAG, new StringBuilder("highlightNewCurrentTab enter in index ").append(index).append(" ")
					.append(mTabView[index] == null).toString());
			mCurrentTabIndex = index;
			((ImageView) mTabView[mCurrentTabIndex].findViewById(R.id.main_activity_tab_image))
					.setImageResource(mSelectedTabDraw[mCurrentTabIndex]);
			((TextView) mTabView[mCurrentTabIndex].findViewById(R.id.main_activity_tab_text))
					.setTextColor(TAB_SELECTED_TEXT_COLOR);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy, while the activity is still a valid
		// receiver host.
		unregisterReceivers();
		super.onDestroy();
		Log.d(TAG, "TabMainFrame - OnDestroy()!");
		// The front flag is reset to 0 only while the "MergeFinished" key is absent.
		if (!mStatus.contains("MergeFinished")) {
			mStatus.edit().putInt("StatusUIInFront", 0).commit();
		}
		UIUtil.notifyServerFrontBackStatus(mContext, 1);
	}

	private void unregisterReceivers() {
		if (viewRefreshReceiver != null) {
			unregisterReceiver(viewRefreshReceiver);
			viewRefreshReceiver = null;
		}
	}

	/**
	 * Empties every suggestion slot, which puts the text watcher back into the state where a typed
	 * '@' still builds suggestions.
	 */
	private void clearAutoCompleteStringArray() {
		for (int i = 0; i < mAccountTip.length; i++) {
			mAccountTip[i] = "";
		}
	}

	/**
	 * Replaces the content with the login form. It tears down the tab host and its child
	 * activities and zeroes the import counters, so a later import starts from 0.
	 */
	public void showRegisterView() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		removeDialog(WELCOME_DIALOG);
		setContentView(R.layout.register);
		// Replaying the bundle brings back mRestoreTime; the nick and number fields are set to
		// empty again further down.
		if (mBundle != null) {
			onRestoreInstanceState(mBundle);
		}
		if (tab_host != null) {
			mContext.getLocalActivityManager().removeAllActivities();
			tab_host.clearAllTabs();
			tab_host = null;
		}
		mCurrentProgress = 0;
		targetProgress = 0;
		mInputRL = (RelativeLayout) findViewById(R.id.ll_input);
		mPasswordEditText = (EditText) findViewById(R.id.edittext_reg);
		mNickEditText = (AutoCompleteTextView) findViewById(R.id.edittext_nick);

		mNickEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable content) {
				String prefix = "";
				int index, begin;
				// Example: "ab" gives "ab" followed by "ab" plus each domain. With an empty first
				// slot, "ab@x" gives the same list built from "ab". With the slots already filled,
				// or with "@x" (where '@' is at index 0), the method returns and keeps the old
				// list.
				if (content.length() > 0) {
					index = content.toString().indexOf('@');
					begin = index;
					// Suggest mail domains only while the text holds at most one '@'
					if (index <= -1 || content.toString().indexOf('@', begin + 1) <= -1) {
						if (begin == -1) {
							prefix = content.toString();
						} else if (mAccountTip[0].length() == 0 && begin > 0) {
							prefix = content.toString().substring(0, begin);
						} else {
							return;
						}
						for (int i = 0; i < mAccountTip.length; i++) {
							mAccountTip[i] = prefix + mAccountDomains[i];
						}
						// A new adapter is built on each change because the array contents were
						// rewritten in place.
						mAccountAutoCompleteAdapter = new ArrayAdapter<String>(mContext, R.layout.item_account,
								mAccountTip);
						mNickEditText.setAdapter(mAccountAutoCompleteAdapter);
					}

				}
			}
		});
		// The slots are cleared before the stored account name is set. That way the watcher call
		// caused by setText can still build suggestions for a stored name that already holds an
		// '@'.
		clearAutoCompleteStringArray();
		mRestoreNumber = "";
		mRestoreNick = "";
		// Pre-fills the name last stored under "UserAccountName", or nothing.
		mNickEditText.setText(mRunnings.getString("UserAccountName", ""));
		mNickEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					mInputmm.showSoftInput(mNickEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		// Done or Enter in the second field presses the login button and hides the keyboard.
		// Returning false lets the default editor handling still run.
		mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					mLoginButton.performClick();
					mInputmm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		mRegisterButton = (Button) findViewById(R.id.button_signup);
		// The sign-up button opens a registration web page in the browser.
		mRegisterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://3g.sina.com.cn/prog/wapsite/sso/register.php"));
				startActivity(myIntent);
			}
		});

		mLoginButton = (Button) findViewById(R.id.button_register);
		// The login label is the resource text followed by " »".
		mLoginButton.setText(new StringBuilder(getString(R.string.bt_confirmimport)).append(" \u00bb").toString());
		mLoginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String nick = mNickEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				// An empty name, a blank name and a blank second field each show their own toast.
				// Only when both are non-blank does the request go out.
				if (nick == null || nick.length() == 0) {
					showToast(R.string.nick_noempty);
				} else
					if (StringUtil.isNotBlank(nick)) {
						if (StringUtil.isNotBlank(password)) {
							mInputmm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

							Intent logIntent = new Intent("torribexUserLogInAndOut");
							// setPackage limits delivery of this broadcast to receivers in this
							// app.
							logIntent.setPackage(mContext.getPackageName());
							logIntent.putExtra("ActionType", UIActionReceiver.TYPE_REGISTER);
							logIntent.putExtra("email", password);
							logIntent.putExtra("password", nick.trim());
							mContext.sendBroadcast(logIntent);
							// The logging-in dialog is not cancelable, so it stays until other
							// code removes it.
							showDialog(LOGINING_DIALOG);
						} else {
							showToast(R.string.number_noempty);
						}
					} else {
						showToast(R.string.nick_no_null_string);
					}
			}
		});
		mNickEditText.requestFocus();
	}

	/**
	 * Creates the receiver only once but registers it for six actions. onDestroy pairs this with
	 * unregisterReceivers.
	 */
	private void registerReceivers() {
		if (viewRefreshReceiver == null) {
			viewRefreshReceiver = ReceiverFactory.create(ActionType.VIEW_REFRESH);
		}
		IntentFilter intentFilter = new IntentFilter("torribexViewRefresh");
		intentFilter.addAction("torribexActionSearchResultsShow");
		intentFilter.addAction("torribexActionOnLine");
		intentFilter.addAction("torribexActionNetworkFail");
		intentFilter.addAction("torribexActionForceExit");
		intentFilter.addAction("torribexThreadsShow");
		registerReceiver(viewRefreshReceiver, intentFilter);
	}

	/**
	 * Replaces the content with the import bar and drops the tab host. Only the confirm-finished
	 * and importing states are handled; any other status leaves the bar unset.
	 */
	public void showImportingView(int status) {
		setContentView(R.layout.import_progressview);
		mImportProgressBar = (ProgressBar) findViewById(R.id.pb_import);
		mStatusTV = (TextView) findViewById(R.id.tv_status);
		if (tab_host != null) {
			tab_host.clearAllTabs();
			tab_host = null;
		}
		switch (status) {
		case StateMachine.STATE_CONFIRM_FINISH:
			// On confirm-finished the target starts at initProgress, 30 by default, and the
			// animation is launched before readContactsAndFieldsCount changes initProgress.
			targetProgress = (int) initProgress;
			progressBarIncrement(targetProgress, 1);
			// falls through
		case StateMachine.STATE_IMPORTING:
			// The counts must be read before setMax, because they define maxProgress.
			readContactsAndFieldsCount();
			mImportProgressBar.setMax((int) maxProgress);
			mImportProgressBar.setProgress(mCurrentProgress);
			displayImportText(mCurrentProgress, status);
			// Replays the part of a handed-back target that was not reached, then clears it so it
			// is applied only once.
			if (mPrevRemainProgress > 0) {
				progressBarIncrement(mPrevRemainProgress, 1);
				mPrevRemainProgress = 0;
			}
			break;

		}
	}

	/**
	 * Needs tab_host already set up. The localized title serves as the tab tag, and the inflated
	 * indicator is returned so its icon and text can be changed later.
	 */
	private View setIndicator(int index) {
		int icon = mTabDraw[index];
		int title = mTabText[index];
		Intent intent = mTabIntent[index];
		View localView = LayoutInflater.from(mContext).inflate(R.layout.main_activity_tab, null);
		((ImageView) localView.findViewById(R.id.main_activity_tab_image)).setImageResource(icon);
		((TextView) localView.findViewById(R.id.main_activity_tab_text)).setText(title);
		String str = getResources().getString(title);
		TabSpec localTabSpec = tab_host.newTabSpec(str).setIndicator(localView).setContent(intent);
		tab_host.addTab(localTabSpec);
		return localView;
	}

	/**
	 * Shows a status message in place of all other content and drops any tab host.
	 */
	public void showProgressView(int statusStr) {
		setContentView(R.layout.progressview);
		TextView tv = (TextView) findViewById(R.id.tv_status);
		tv.setText(statusStr);
		if (tab_host != null) {
			tab_host.clearAllTabs();
			tab_host = null;
		}
	}

	/**
	 * A zero increment starts nothing. Each call starts a new thread whose runnable receives the
	 * handler, the increment and the step; each message's arg1 is then added on the UI thread.
	 */
	public void progressBarIncrement(int incr, int step) {
		if (incr != 0) {
			Log.d(TAG, "Increment progress bar by " + incr);
			Thread background = new Thread(new ProgressBarIncrementRunnable(progressHandler, incr, step));
			background.start();
		}
	}

	/**
	 * At or above maxProgress the refresh text shows. Above initProgress it shows imported
	 * contacts: with initProgress 100, progress 150 and 200 contacts, it reads 50 of 200. At or
	 * below initProgress it shows "registering" for confirm-finished and the read-count text for
	 * any other status.
	 */
	public void displayImportText(int progress, int status) {
		if (progress >= maxProgress) {
			mStatusTV.setText(R.string.import_refresh_favs);
		} else if (progress > initProgress) {
			mStatusTV.setText(String.format(mContext.getString(R.string.import_progress),
					(int) (progress - initProgress), ctaTotal));
		} else {
			if (status == StateMachine.STATE_CONFIRM_FINISH) {
				mStatusTV.setText(R.string.sta_registering);
			} else {
				mStatusTV.setText(String.format(mContext.getString(R.string.import_read), ctaTotal));
			}
		}
	}

	/**
	 * Counts all raw contacts and all phone-number data rows. Integer division sets the first
	 * segment to a fifth of their sum: 200 contacts and 300 phones give initProgress 100 and
	 * maxProgress 300.
	 */
	public void readContactsAndFieldsCount() {
		Cursor cur = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID }, null,
				null, null);
		ctaTotal = cur.getCount();
		cur.close();

		cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { BaseColumns._ID },
				Phone.MIMETYPE + "=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		mFldTotal = cur.getCount();
		cur.close();
		initProgress = (ctaTotal + mFldTotal) / 5;
		// Fewer than 5 rows in total make the fifth 0, so 100 is used instead. For example, 2
		// contacts and 2 phones give initProgress 100 and maxProgress 102.
		if (initProgress == 0) {
			initProgress = 100;
		}
		maxProgress = ctaTotal + initProgress;
	}

	/**
	 * Updates the badge on the first tab from the service's collection. Counts from 1 to 99 are
	 * shown as digits, 100 or more as "...", and 0 hides the badge. It only logs while the tabs or
	 * the collection are not ready.
	 */
	public void refreshUnreadSmsCount() {
		if (mTabView[0] != null && TorribexService.mTabCollection != null) {
			TextView tv = (TextView) mTabView[0].findViewById(R.id.tv_unread);
			int count = TorribexService.mTabCollection.getUnReadCount();
			Log.d(TAG, "refreshUnreadSmsCount(): unread count " + count);
			if (count > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(count < 100 ? Integer.toString(count) : "...");
			} else {
				tv.setVisibility(View.INVISIBLE);
			}
		}
		else {
			Log.w(TAG, "Tabview is not prepareed!");
		}
	}

	public void setDBAlready(boolean isDBAlready) {
		this.isDBAlready = isDBAlready;
	}

	/**
	 * True only when the flag was set and the "Active" preference is still present, so a lost
	 * session turns it off without resetting the flag.
	 */
	public boolean isDBAlready() {
		return isDBAlready && mRunnings.contains("Active");
	}

	/**
	 * Acts only while the check dialog is still showing. It removes that dialog, then shows "no
	 * update" for code 0 and the update dialog for code 1; any other code just closes the check.
	 */
	public void showCheckUpdateDialog(Intent mIntent) {
		int code = mIntent.getIntExtra("RespCode", 0);
		if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
			checkUpdateDialog = null;
			removeDialog(CHECK_UPDATE_DIALOG);
			if (code == 0) {
				showDialog(NO_UPDATE_DIALOG);
			} else if (code == 1) {
				showDialog(UPDATE_EXIST_DIALOG);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Log.d(TAG, "request Code " + requestCode + " " + resultCode);
		switch (requestCode) {
		// A picked image is resolved to a file path through the media DATA column, then checked
		// and cropped.
		case UIUtil.PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				if (imageReturnedIntent != null) {
					String filePath = null;
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					// A provider may answer no cursor, no row or no data column; the path then stays
					// null and showCropImageView says the image cannot be opened.
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (cursor.moveToFirst() && columnIndex != -1)
							filePath = cursor.getString(columnIndex);
						cursor.close();
					}

					showCropImageView(filePath);

				}
			}
			break;

		case UIUtil.TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// Keeps the full-screen cover through the next onResume, because cropping follows
				// at once.
				needRecover = false;
				// The camera writes to a fixed file under external storage. mkdirs makes sure the
				// folder exists before the path is checked.
				File path = new File(Environment.getExternalStorageDirectory(), "torribex/torribex image");
				path.mkdirs();
				File file = new File(path, "cap_tmp.jpg");
				Log.d(TAG, "camera take path " + file.getAbsolutePath());
				showCropImageView(file.getAbsolutePath());

			}
			break;

		case UIUtil.GET_AVATAR:
			// The crop result is read from the thumbnail file whenever an intent comes back,
			// without checking resultCode.
			if (imageReturnedIntent != null) {
				File pathDir = UIUtil.getThumbFile();
				refreshAvatar(pathDir.getAbsolutePath());
			}
			break;
		}

	}
	
	/**
	 * A missing path or file shows a toast. Otherwise the screen is covered and a square crop of
	 * AVATAR_WIDTH on both sides is requested, written to the thumbnail URI, with its result
	 * handled under GET_AVATAR.
	 */
	private void showCropImageView(String filePath) {
		if (filePath == null || !UIUtil.isFileExists(filePath)) {
			mToast.setText(R.string.open_image_failed);
			mToast.show();
		} else {
			showDialog(FULL_SCREEN_DIALOG);
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("image-path", filePath);
			intent.putExtra("scale", true);
			intent.putExtra("outputX", UIUtil.AVATAR_WIDTH);
			intent.putExtra("outputY", UIUtil.AVATAR_WIDTH);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, UIUtil.getThumbUri());
			startActivityForResult(intent, UIUtil.GET_AVATAR);
		}
	}

	/**
	 * Sends the cropped file's path under the "email" extra to start the upload, behind the
	 * non-cancelable uploading dialog.
	 */
	private void refreshAvatar(String filePath) {
		if (!UIUtil.isFileExists(filePath)) {
			mToast.setText(R.string.open_image_failed);
			mToast.show();
		} else {
			showDialog(UPLOADING_DIALOG);
			Intent intent = new Intent("torribexUserLogInAndOut");
			intent.putExtra("ActionType", UIActionReceiver.TYPE_USERAVATAR_UPLOAD);
			intent.putExtra("email", filePath);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Takes back counters that onStop broadcast. With Count 40 and Target 70, mPrevRemainProgress
	 * becomes 30 and showImportingView replays it. A count of 0 also resets any existing bar to
	 * empty.
	 */
	public void refreshProgressNumber(Intent intent) {
		mCurrentProgress = intent.getIntExtra("Count", 0);
		targetProgress = intent.getIntExtra("Target", 0);
		mPrevRemainProgress = targetProgress - mCurrentProgress;
		Log.d(TAG, "Current " + mCurrentProgress + " target " + targetProgress + " prev " + mPrevRemainProgress);
		if (mCurrentProgress == 0) {
			if (mImportProgressBar != null) {
				mImportProgressBar.setProgress(0);
			}
		}
	}

	public void setImportFinish(boolean isImportFinish) {
		this.isImportFinish = isImportFinish;
	}

	public boolean isImportFinish() {
		return isImportFinish;
	}

	/**
	 * The countdown value shown by the confirm dialog, and saved with the form state while not
	 * activated.
	 */
	public void setRestoreTime(int mRestoreTime) {
		this.mRestoreTime = mRestoreTime;
	}

	public int getRestoreTime() {
		return mRestoreTime;
	}

	/**
	 * Replays the bundle kept from onCreate; does nothing when the activity started without saved
	 * state.
	 */
	public void restoreState() {
		if (mBundle != null) {
			onRestoreInstanceState(mBundle);
		}
	}

	/**
	 * Only the threads and favourites tab intents carry "IsOnLine"; the settings tab intent does
	 * not.
	 */
	public void setOnLine(boolean isOnLine) {
		mTabIntent[0].putExtra("IsOnLine", isOnLine);
		mTabIntent[1].putExtra("IsOnLine", isOnLine);
		this.isOnLine = isOnLine;
	}

	public boolean isOnLine() {
		return isOnLine;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * One shared Toast is reused, so rapid calls replace its text instead of stacking toasts.
	 */
	public void showToast(int toastResource) {
		mToast.setText(toastResource);
		mToast.show();
	}

	/**
	 * A missing "IsOnLine" extra counts as online.
	 */
	public void changeOnLine(Intent intent) {
		setOnLine(intent.getBooleanExtra("IsOnLine", true));
	}
}
