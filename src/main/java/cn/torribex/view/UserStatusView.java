/*
 * Activity screen that shows the user's nick, status text, signature, ID number and avatar, all
 * read from the "PerfUserInfo" shared preferences. Edits go through three managed dialogs:
 * onCreateDialog builds each once, and onPrepareDialog refills it before every show. A confirmed
 * edit is not written to preferences here but broadcast as a "torribexUserLogInAndOut" intent.
 * Preferences and labels are updated only in userinfoUploadResult on a zero RespCode, and
 * networkFailsHandler rolls the in-memory values back. showSettingsView must run in onCreate
 * before onResume, because onResume and readInfoFromPrefs use the views it binds.
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.service.StateMachine;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UserStatusView extends Activity {
	private static final String TAG = "UserStatusView";
	/**
	 * Dialog ids passed to showDialog; they only need to differ from each other.
	 */
	private static final int SIGNATURE_DIALOG = 0;
	private static final int NICK_DIALOG = 1;
	private static final int STATUS_DIALOG = 2;
	/**
	 * The nick and signature editors are built in code and handed to the dialogs with setView, so
	 * the same instance is reused every time its dialog shows.
	 */
	private EditText setNickEditText;
	private EditText setSignatureEditText;
	
	private ActionReceiver mRefreshRec = null;

	private Dialog setStatusDialog = null;
	private Dialog setSignatureDialog = null;
	
	private TextView nickTV;
	private TextView nick2TV;
	private TextView statusTV = null;
	private TextView signatureTV;
	private TextView idTV;
	private RelativeLayout nickRL;
	private RelativeLayout signatureRL;
	private RelativeLayout statusRL;
	
	private Bitmap mAvatarBitmap;
	private ImageView avatarImageView;
	private ImageView avatarImageMask;
	private AlertDialog.Builder builder;
	private AlertDialog.Builder statusBuilder;
	private ListView statusListView;
	private Dialog setNameDialog;
	
	// Parameter From Perf Sets
	private SharedPreferences mUserInfo;
	private String nick;
	private String statusText;
	private String signature;
	/**
	 * Text typed into a dialog before the activity state was saved; onPrepareDialog uses each
	 * value once and then resets it to "", so later shows start from the current value.
	 */
	private String restoreNick = "";
	private String restoreStatusText = "";
	private String restoreSignature = "";
	private String phoneno = "";
	
	private Bundle mBundle;
	
	private UserStatusView mContext;
	private LayoutInflater mInflater;
	private View statusView = null;
	private EditText setStatusEditText;
	
	/**
	 * Static, and reassigned from string resources in every onCreate; the status list rows and its
	 * click handler both index into it by position.
	 */
	public static CharSequence[] STATUS_ARRAY;
	
	ArrayList<HashMap<String, Object>> statusitems = new ArrayList<HashMap<String, Object>>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Log.d(TAG, "UserStatusView - onCreate()!");
		
		mContext = this;
		mBundle = savedInstanceState;
		
		if (mBundle != null) {
			// These restored values only exist when onSaveInstanceState stored them, which happens
			// only while the activity has a parent.
			restoreNick = StringUtil.parseNull(mBundle.getString("UserNick"));
			restoreSignature = StringUtil.parseNull(mBundle.getString("UserSignature"));
			restoreStatusText = StringUtil.parseNull(mBundle.getString("UserStatusText"));
		}
		
		mUserInfo = getSharedPreferences("PerfUserInfo", Context.MODE_PRIVATE);
		
		setNickEditText = new EditText(mContext);
		setNickEditText.setSingleLine(true);
		// Caps the nick at 16 characters; the warning text is formatted with 8 and 16.
		setNickEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 16, String.format(mContext.getString(R.string.nick_length_limit), 8, 16)));
		
		setSignatureEditText = new EditText(mContext);
		setSignatureEditText.setSingleLine(true);
		setSignatureEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 30, String.format(mContext.getString(R.string.signature_length_limit), 15, 30)));
		
		mInflater = getLayoutInflater();
		// The status layout is inflated once and becomes the status dialog's content, so its list
		// and edit text live as long as the activity.
		statusView = mInflater.inflate(R.layout.set_status, null);
		statusListView = (ListView) statusView.findViewById(R.id.lv_status);
		setStatusEditText = (EditText) statusView.findViewById(R.id.et_statustxt);
		setStatusEditText.setSingleLine(true);
		setStatusEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 16, String.format(mContext.getString(R.string.status_length_limit), 8, 16)));
		STATUS_ARRAY = new CharSequence[] {
				getString(R.string.status_free), 
				getString(R.string.status_busy),
				getString(R.string.status_leave) };
		
		registerReceivers();

		// Binds the views and builders that onResume, onCreateDialog and readInfoFromPrefs
		// dereference.
		showSettingsView();
    }

    @Override
    public void onResume() {
    	// An empty path means no avatar has been saved, so the placeholder is shown and the tip
    	// and mask are hidden.
    	String newavatarpath = mUserInfo.getString("UserAvatarPath", "");
    	
    	if (newavatarpath.length() > 0) {
        	if (mAvatarBitmap != null) {
        		// The previous bitmap is recycled before decoding the new one; decodeFile returns
        		// null for a missing or unreadable file, which falls back to the placeholder.
        		mAvatarBitmap.recycle();
        	}
        	
        	mAvatarBitmap = BitmapFactory.decodeFile(newavatarpath);
    		if (mAvatarBitmap != null) {
        		avatarImageView.setImageBitmap(mAvatarBitmap);
        		imageTip.setVisibility(View.VISIBLE);
        		avatarImageMask.setVisibility(View.VISIBLE);
        	} else {
        		avatarImageView.setImageResource(R.drawable.photo_mask_none);
        		imageTip.setVisibility(View.INVISIBLE);
        		avatarImageMask.setVisibility(View.INVISIBLE);
        	}
    	} else {
    		avatarImageView.setImageResource(R.drawable.photo_mask_none);
    		imageTip.setVisibility(View.INVISIBLE);
    		avatarImageMask.setVisibility(View.INVISIBLE);
    	}
    	
        // Preferences are reread on every resume so that values saved by userinfoUploadResult or
        // elsewhere appear.
        readInfoFromPrefs();
        
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/*
	 * Back is passed on to the parent activity when there is one
	 */
	@Override
	public void onBackPressed() {
		// When this activity is embedded as a child of another activity, Back is handled by that
		// parent.
		if (getParent() != null){
			getParent().onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}
	
	/*
	 * Option Menu Handle
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_status, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Same action as tapping the avatar image.
		case R.id.item_change_avatar:
			showSelectPicList();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case NICK_DIALOG:
			setNickEditText.setText("");
			// Example: if "Tom" was restored, the first show displays "Tom" and clears
			// restoreNick, and the next show displays the current nick.
			if (restoreNick.length() == 0) {
				setNickEditText.append(nick);
			} else {
				setNickEditText.append(restoreNick);
				restoreNick = "";
			}
			setNickEditText.selectAll();
			break;
		case SIGNATURE_DIALOG:
			setSignatureEditText.setText("");
			if (restoreSignature.length() == 0) {
				setSignatureEditText.append(signature);
			}
			else {
				setSignatureEditText.append(restoreSignature);
				restoreSignature = "";
			}
			setSignatureEditText.selectAll();
			break;
		case STATUS_DIALOG:
			setStatusEditText.setText("");
			if (restoreStatusText.length() == 0) {
				setStatusEditText.append(statusText);
			}
			else {
				setStatusEditText.append(restoreStatusText);
				restoreStatusText = "";
			}
			
			setStatusEditText.selectAll();
			setStatusEditText.requestFocus();
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The nick and signature dialogs share one builder; each case overwrites its title,
		// buttons and view before create(), so the order of creation does not matter.
		Dialog ret = null;
		
		switch (id) {
		case SIGNATURE_DIALOG:
			Log.d(TAG, "onCreateDialog signature dialog ");
			builder.setNegativeButton(R.string.button_cancel, null)
			.setTitle(R.string.set_signature)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String txt = setSignatureEditText.getText().toString();
					// Only a changed signature is broadcast; the broadcast carries all three
					// fields.
					if (!signature.equals(txt)) {
						signature = txt;
						updateNewUserInfo();
					}
				}
			}).setView(setSignatureEditText);
			setSignatureDialog = builder.create();
			
			// Refocusing the editor forces the soft keyboard to stay visible.
			setSignatureEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						setSignatureDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			setSignatureDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			ret = setSignatureDialog;
			break;
		case NICK_DIALOG: 
			builder.setNegativeButton(R.string.button_cancel, null)
			.setTitle(R.string.set_name)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String txt = setNickEditText.getText().toString();
					// A blank or whitespace-only nick shows a toast and is not sent, and the
					// dialog still closes.
					if (txt.trim().length() == 0) {
						Toast.makeText(mContext, R.string.nick_noempty, Toast.LENGTH_SHORT).show();
					} else if (!nick.equals(txt)) {
						nick = txt;
						updateNewUserInfo();
					}
				}
			}).setView(setNickEditText);
			setNameDialog = builder.create();
			setNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			ret = setNameDialog;
			break;
		case STATUS_DIALOG: 
			// The rows come from STATUS_ARRAY; this runs once per created status dialog.
			for (CharSequence ch : STATUS_ARRAY) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("tv_status", ch);
				statusitems.add(item);
			}
			SimpleAdapter sa = new SimpleAdapter(mContext, statusitems,
					R.layout.item_status, new String[] { "tv_status" },
					new int[] { R.id.tv_status });
			statusListView.setAdapter(sa);
			statusListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Tapping a preset replaces the typed status, and the dialog stays
							// open until OK.
							setStatusEditText.setText("");
							setStatusEditText.append(STATUS_ARRAY[position]);
						}
					});
			statusBuilder.setNegativeButton(R.string.button_cancel, null)
			.setTitle(R.string.set_status)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int id) {
					// The field is assigned even when empty, but only non-empty text is broadcast,
					// with ActionType 24; the later updateNewUserInfo calls send this value as
					// well.
					statusText = setStatusEditText.getText().toString();
					if (statusText.length() > 0) {
						Intent intent = new Intent("torribexUserLogInAndOut");
						intent.putExtra("UserStatusText", statusText);
						intent.putExtra("ActionType", UIActionReceiver.TYPE_UPDATE_STATUS);
						mContext.sendBroadcast(intent);
					}
				}
			})
			.setView(statusView);
			setStatusDialog = statusBuilder.create();
			ret = setStatusDialog;
			break;
		default: 
			ret = null;
			break;
		}
		return ret;
	}

	/**
	 * Guards against re-entry, because callActivityOnSaveInstanceState calls this same method
	 * again. The outer call stores the three texts and sets the flag, the nested call then reaches
	 * super, and the finally block clears the flag. Without a parent, only super runs and the
	 * typed texts are not kept.
	 */
	private boolean inSaveInstanceState = false;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getParent() != null && !inSaveInstanceState) {
			inSaveInstanceState = true;
			try {
				outState.putString("UserStatusText", setStatusEditText.getText().toString());
				outState.putString("UserSignature", setSignatureEditText.getText().toString());
				outState.putString("UserNick", setNickEditText.getText().toString());

				Instrumentation i = new Instrumentation();
				i.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
		
		} else {
			super.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Applied with Drawable.setAlpha on a 0–255 scale, so 70 leaves the tip background about 27%
	 * opaque.
	 */
	public static final int TIP_ALPHA = 70;  
	private TextView imageTip;
	/*
	 * User Info UI Init
	 */
	private void showSettingsView() {
		setContentView(R.layout.userstatus_main);
		
		// builder is shared by the nick and signature dialogs, and statusBuilder is used only for
		// the status dialog.
		builder = new AlertDialog.Builder(this);
		statusBuilder = new AlertDialog.Builder(this);
		
		avatarImageView = (ImageView) findViewById(R.id.image_avatar);
		avatarImageMask = (ImageView) findViewById(R.id.image_avatar_mask);
		imageTip = (TextView) findViewById(R.id.tv_tip);
		imageTip.getBackground().setAlpha(TIP_ALPHA);
		avatarImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectPicList();
			}
		});

		idTV = (TextView) findViewById(R.id.tv_id_value);
		
		nickRL = (RelativeLayout) findViewById(R.id.rl_nick);
		nickTV = (TextView) findViewById(R.id.tv_nick_value);
		nick2TV = (TextView) findViewById(R.id.tv_nick_name2);
		nickRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(NICK_DIALOG);
			}
		});
		
		statusRL = (RelativeLayout) findViewById(R.id.rl_status);
		statusTV = (TextView) findViewById(R.id.tv_status_value);
		statusRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(STATUS_DIALOG);
			}
		});
		
		signatureRL = (RelativeLayout) findViewById(R.id.rl_signature);
		signatureTV = (TextView) findViewById(R.id.tv_signature_value);
		// Makes the signature label focusable and gives it initial focus.
		signatureTV.setFocusable(true);
		signatureRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SIGNATURE_DIALOG);
			}
		});
		signatureTV.requestFocus();
	}
	
	private void showSelectPicList() {
		// Asks another component, through a broadcast, to offer picture selection; the screen
		// itself opens no picker.
		Intent intent = new Intent("torribexViewRefresh");
		intent.putExtra("DataType", 2);
		intent.putExtra("ParStatus", StateMachine.STATE_CHANGE_AVATAR);
		mContext.sendBroadcast(intent);
	}
	
	private void updateNewUserInfo() {
		// All three current fields are sent, so a single edit also resends the unchanged ones.
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("UserNick", nick);
		intent.putExtra("UserStatus", statusText);
		intent.putExtra("UserSignature", signature);
		intent.putExtra("ActionType", UIActionReceiver.TYPE_USERINFO_UPLOAD);
		mContext.sendBroadcast(intent);
	}
	
	private void readInfoFromPrefs() {
		// Missing keys give "", so the labels show empty text instead of failing.
		nick = mUserInfo.getString("UserNick", "");
		statusText = mUserInfo.getString("UserStatusText", "");
		phoneno = mUserInfo.getString("FavoritesNumber", "");
		signature = mUserInfo.getString("UserSignature", "");
		
		nickTV.setText(nick);
		nick2TV.setText(nick);
		statusTV.setText(statusText);
		signatureTV.setText(signature);
		idTV.setText(phoneno);
	}
	
	private void registerReceivers() {
		if (mRefreshRec == null) {
			// Created only once; a non-null receiver is reused.
			mRefreshRec = ReceiverFactory.create(ActionType.REFRESH_USER_STATUS);
		}
		IntentFilter intentFilter = new IntentFilter("torribexChangeMyselfAvatar");
		intentFilter.addAction("torribexActionUserInfoUpload");
		intentFilter.addAction("torribexActionNetworkFail");
		registerReceiver(mRefreshRec, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, and the field is nulled so that a repeated call
		// does nothing.
		unregisterReceivers();
		
		super.onDestroy();
		Log.d(TAG, "SettingsView - OnDestroy()!");
	}
	
	private void unregisterReceivers() {
		if (mRefreshRec != null) {
    		unregisterReceiver(mRefreshRec);
    		mRefreshRec = null;
    	}
	}
	
	public void refreshAvatar() {
		// The target file is derived from FavoritesId, which defaults to -1 here. Any old file is
		// deleted, then the thumb file is renamed onto that path. The rename result is ignored, so
		// a failed rename leaves no file and the placeholder is shown below.
		File newFile = UIUtil.getSavedThumbFileInImageDir(mUserInfo.getLong("FavoritesId", -1));
		String newavatarpath = newFile.getAbsolutePath();
		
		if (newFile.exists()) {
			newFile.delete();
		}
		
		File thumbFile = UIUtil.getThumbFile();
		if (thumbFile != null) {
			thumbFile.renameTo(new File(newavatarpath));
		}
		
		// Two separate edits and commits store the avatar id (FavoritesId, defaulting to 0 here)
		// and then the path that onResume reads.
		mUserInfo.edit().putString("UserAvatarId", Long.toString(mUserInfo.getLong("FavoritesId", 0))).commit();
		mUserInfo.edit().putString("UserAvatarPath", newavatarpath).commit();
		
		Log.d(TAG, "new avatar path " + mUserInfo.getString("UserAvatarPath", ""));
		
		// Same display logic as onResume, using the newly moved file.
		if (newavatarpath.length() > 0) {
        	if (mAvatarBitmap != null) {
        		mAvatarBitmap.recycle();
        	}
        	
        	mAvatarBitmap = BitmapFactory.decodeFile(newavatarpath);
        	if (mAvatarBitmap != null) {
        		avatarImageView.setImageBitmap(mAvatarBitmap);
        		imageTip.setVisibility(View.VISIBLE);
        		avatarImageMask.setVisibility(View.VISIBLE);
        	} else {
        		avatarImageView.setImageResource(R.drawable.photo_mask_none);
        		imageTip.setVisibility(View.INVISIBLE);
        		avatarImageMask.setVisibility(View.INVISIBLE);
        	}
		}
	}
	
	public void userinfoUploadResult(Intent intent) {
		// A missing RespCode reads as 0 and is treated as success.
		int code = intent.getIntExtra("RespCode", 0);

		// On success, the values set by the dialogs are shown and persisted; on any other code the
		// labels and preferences keep the old values, while the fields keep the edits.
		if (code == 0) {
			signatureTV.setText(signature);
			statusTV.setText(statusText);
			nickTV.setText(nick);
			nick2TV.setText(nick);
			mUserInfo.edit().putString("UserNick", nick).commit();
			mUserInfo.edit().putString("UserStatusText", statusText).commit();
			mUserInfo.edit().putString("UserSignature", signature).commit();
		}
	}
	
	public void networkFailsHandler() {
		// Rereading preferences discards unsaved edits in the fields, and the editors are reset so
		// that they match.
		readInfoFromPrefs();
		setSignatureEditText.setText(signature);
		setStatusEditText.setText(statusText);
		setNickEditText.setText(nick);
	}
}
