/*
 * Runs one settings Activity that swaps among several layouts (main, display, profile view, about,
 * notification) with setContentView, and records the current one in mContentViewResID so Back
 * returns to the main layout. Simple switches and the notification sound mode are written straight
 * to the "PerfStatus" preferences. Profile data is read from "PerfUserInfo". Actions that need
 * other parts of the app (logout, clearing history, uploading the signature, feedback, update
 * check and download) are sent as "torribexUserLogInAndOut" broadcasts with an ActionType extra.
 * The public methods that take an Intent read result extras such as RespCode or IsOnLine and close
 * or open the matching dialog. Dialogs go through the Activity's showDialog, onCreateDialog and
 * onPrepareDialog callbacks, keyed by the id constants below.
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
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
import cn.torribex.service.StateMachine;
import cn.torribex.utils.DateUtil;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

public class SettingView extends Activity {
    private static final String TAG = "SettingView";
    /**
     * Dialog ids passed to showDialog and removeDialog. The Activity builds a dialog in
     * onCreateDialog on the first showDialog for an id and reuses it after that, until
     * removeDialog for that id discards it.
     */
    private static final int RESET_DIALOG = 0;
    private static final int ING_RESET_DIALOG = 1;
    protected static final int SIGNATURE_DIALOG = 2;
    protected static final int CLEAR_HISTORY_DIALOG = 3;
    protected static final int ING_CLEAR_DIALOG = 4;
    public static final int FEEDBACK_DIALOG = 5;
    public static final int CHECK_UPDATE_DIALOG = 6;
    public static final int NO_UPDATE_DIALOG = 7;
    public static final int UPDATE_EXIST_DIALOG = 8;
    public static final int DOWNLOAD_DIALOG = 9;
    public static final int SOUND_SETTING_DIALOG = 10;

    protected View mResetConfirmView = null;

    /**
     * Reference to this Activity, used as the Context inside anonymous listeners, where "this"
     * would mean the listener.
     */
    private SettingView mContext;

    private TextView mNickTV;
    private TextView mSignatureTV;
    private TextView mSoundTV;

    /**
     * Shared builder field that onCreateDialog replaces with a new builder in each case that uses
     * it, so settings from one dialog do not carry over into the next.
     */
    private AlertDialog.Builder mBuilder;
    private EditText setSignatureEditText = null;

    private SharedPreferences mUserInfo;
    private SharedPreferences mPrefs;

    /**
     * Guard for onSaveInstanceState. It is true only while the Instrumentation call made there is
     * running.
     */
    private boolean inSaveInstanceState = false;
    private ProgressDialog mResetingDialog = null;
    private ProgressDialog mClearingDialog = null;
    private Toast mToast;

    private ImageView mVibrateIV;
    private ImageView groupViewCheckBox;
    private ImageView inputStatusCheckBox;
    private ImageView mAvatarIV;
    private ImageView mGenderIV;
    private ImageView mVipIV;

    private ActionReceiver mReceiver = null;

    private AlertDialog setSignatureDialog;
    public AlertDialog checkUpdateDialog;

    private boolean mNotifyVibrate = false;
    /**
     * Index of the chosen sound option, 0 to 3, matching the order of soundSettingArray and the
     * cases in calculateSoundOpenTime.
     */
    private int mNotifySoundMode = 0;
    /**
     * Sound open time as stored under "SoundOpenTime": 0 means sound is always on, -1 means sound
     * is off, and any other value is epoch milliseconds.
     */
    private long mNotifySoundOpenTime;

    private boolean mOpenGroupView = false;
    private boolean mOpenInputStatus = false;

    private EditText feedbackET;

    /**
     * Horizontal download progress dialog. It is set to null when the user cancels the download.
     */
    public ProgressDialog mHoriDialog = null;
    private String signature = "";      // 签名
    /**
     * When not empty, onPrepareDialog shows this text in the signature field instead of the
     * current signature, then clears it, so it is used for a single showing.
     */
    private String restoreSignature = "";
    private String nick = "";           // 昵称
    /**
     * Layout resource id currently set as the content view. onBackPressed uses it to decide
     * whether to go back to the main layout or leave the Activity.
     */
    private int mContentViewResID = 0;
    /**
     * Nick and id passed as extras when the feedback row opens the chat screen.
     */
    public static String TORRIBEX_GROUP_NICK = "微聊团队";
    public static String TORRIBEX_GROUP_ID = "1000000001";

    private int verified = 0;
    private int verifiedtype = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before the first layout is built. refreshUserData is not
        // called here because onResume runs after onCreate and fills the views.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SettingsView - onCreate()!");
        mContext = this;
        mBuilder = new AlertDialog.Builder(this);

        // Two preference files: "PerfUserInfo" holds the profile fields this screen shows, and
        // "PerfStatus" holds the display and notification switches.
        mUserInfo = getSharedPreferences("PerfUserInfo", Activity.MODE_PRIVATE);
        mPrefs = getSharedPreferences("PerfStatus", Activity.MODE_PRIVATE);

        // A single Toast reused by showToast, so a new message replaces the text of the current
        // one instead of queuing another toast.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        registerReceivers();

        showPrefView();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so profile changes stored while the screen was
        // hidden are shown. It relies on showPrefView having set the view fields during onCreate.
        refreshUserData();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the Activity.
        unregisterReceivers();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerReceivers() {
        // Creates the receiver only when none is held. Any later registration reuses the same
        // object.
        if (mReceiver == null) {
            mReceiver = ReceiverFactory.create(ActionType.REFRESH_SETTING_VIEW);
        }
        // The receiver gets these eight actions: online state, history cleared, signature upload,
        // network failure, update version, download progress, download failure, and avatar change.
        IntentFilter ifilter = new IntentFilter("torribexActionOnLine");
        ifilter.addAction("torribexActionClearHistoryFinish");
        ifilter.addAction("torribexActionSignatureUpload");
        ifilter.addAction("torribexActionNetworkFail");
        ifilter.addAction("torribexActionUpdateVersion");
        ifilter.addAction("torribexActionDownloadProgress");
        ifilter.addAction("torribexActionDownloadFails");
        ifilter.addAction("torribexActionProfileAvatarChange");
        mContext.registerReceiver(mReceiver, ifilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs before every showing of a dialog, not just the first, so the cached signature field is
     * refilled each time. Example: signature "abc" and restoreSignature empty gives a field
     * holding "abc" with all text selected, so typing replaces it.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case SIGNATURE_DIALOG:
                // Cleared first and then appended to, so the new text replaces the old and the
                // cursor ends after it.
                setSignatureEditText.setText("");
                if (restoreSignature.length() == 0) {
                    setSignatureEditText.append(signature);
                } else {
                    setSignatureEditText.append(restoreSignature);
                    restoreSignature = "";
                }

                setSignatureEditText.selectAll();
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case RESET_DIALOG:
                // Logout confirmation. OK shows the progress dialog that cannot be cancelled and
                // sends the logout broadcast. changeOnLine later closes that progress once an
                // offline state arrives. Cancel only closes the dialog.
                mBuilder = new AlertDialog.Builder(mContext);
                mBuilder.setTitle(R.string.setting_exit).setMessage(
                        R.string.confirm_exit).setPositiveButton(
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showDialog(ING_RESET_DIALOG);
                        Intent intent = new Intent("torribexUserLogInAndOut");
                        intent.putExtra("ActionType", UIActionReceiver.TYPE_LOGOUT_ACCOUNT);
                        intent.putExtra("email", true);
                        mContext.sendBroadcast(intent);
                    }
                }).setNegativeButton(
                        R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                return mBuilder.create();
            case ING_RESET_DIALOG:
                // Stored in a field so changeOnLine can check whether the logout progress is still
                // showing.
                mResetingDialog = new ProgressDialog(mContext);
                mResetingDialog.setMessage(mContext.getText(R.string.sta_logouting));
                mResetingDialog.setCancelable(false);
                return mResetingDialog;
            case SIGNATURE_DIALOG:
                // The dialog wraps the single setSignatureEditText created in showPrefView.
                // Because the Activity caches the dialog, that view is attached once and refilled
                // by onPrepareDialog.
                mBuilder = new AlertDialog.Builder(this);

                mBuilder.setNegativeButton(R.string.button_cancel, null).setTitle(R.string.set_signature).setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String txt = setSignatureEditText.getText()
                                        .toString();
                                // Sends an upload only when the text changed. The signature field
                                // takes the new text at once, but the stored preference and the
                                // label change only when uploadSignatureResult gets RespCode 0.
                                if (!signature.equals(txt)) {
                                    signature = txt;
                                    updateSignatureToServer();
                                }
                            }
                        }).setView(setSignatureEditText);

                setSignatureDialog = mBuilder.create();
                // Asks for the soft keyboard whenever the field gains focus while the dialog is
                // open.
                setSignatureEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            setSignatureDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }

                    }
                });

                // Also set before returning the dialog, so the keyboard is requested when the
                // dialog first opens, not only on a later focus change.
                setSignatureDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return setSignatureDialog;

            case CLEAR_HISTORY_DIALOG:
                // Confirmation for clearing history. OK shows the clearing progress and broadcasts
                // the clear request. removeIngDialog closes the progress when the result comes
                // back.
                mBuilder = new AlertDialog.Builder(this);
                mBuilder.setTitle(R.string.setting_clear_history).setMessage(
                        R.string.confirm_clear_history).setPositiveButton(
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showDialog(ING_CLEAR_DIALOG);
                        Intent intent = new Intent("torribexUserLogInAndOut");
                        intent.putExtra("ActionType", UIActionReceiver.TYPE_CLEAR_HISTORY);
                        mContext.sendBroadcast(intent);
                    }
                }).setNegativeButton(
                        R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                return mBuilder.create();
            case ING_CLEAR_DIALOG:
                // Kept apart from the logout progress dialog in mResetingDialog, so going offline
                // is not taken as the end of a logout. Neither can be cancelled by the user, so
                // each one stays until a broadcast result removes it.
                mClearingDialog = new ProgressDialog(mContext);
                mClearingDialog.setMessage(mContext.getText(R.string.sta_clearing));
                mClearingDialog.setCancelable(false);
                return mClearingDialog;
            case FEEDBACK_DIALOG:
                // Feedback box from the feedback_box layout. Its text field is limited to 140
                // characters by the watcher, with a formatted limit message.
                AlertDialog.Builder feedbackBuilder = new AlertDialog.Builder(this);
                View view = mContext.getLayoutInflater().inflate(R.layout.feedback_box, null);

                feedbackET = (EditText) view.findViewById(R.id.et_feedback);
                feedbackET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 140, String.format(mContext
                        .getString(R.string.max_length_limit), 140), true));
                feedbackBuilder.setTitle(R.string.setting_feedback)
                        .setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sends only when the trimmed text is not empty. The untrimmed
                                // text goes out under the "email" extra. The field is emptied
                                // after sending and on Cancel, because the cached dialog would
                                // otherwise show the old text next time.
                                if (feedbackET.getText().toString().trim().length() > 0) {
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
                    public void onClick(DialogInterface dialogInterface, int i) {
                        feedbackET.setText("");
                    }
                }).setView(view);
                return feedbackBuilder.create();
            case CHECK_UPDATE_DIALOG:
                // Status dialog with no buttons. It is kept in checkUpdateDialog so
                // showCheckUpdateDialog can tell whether the check is still waiting.
                LinearLayout abLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.confirmdialog, null);
                TextView msg = (TextView) abLayout.findViewById(R.id.tv_dialog);
                msg.setText(R.string.status_check_update);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                checkUpdateDialog = builder.setView(abLayout).create();
                return checkUpdateDialog;
            case NO_UPDATE_DIALOG:
                return new AlertDialog.Builder(this).setMessage(R.string.check_no_update).setNeutralButton(
                        R.string.button_ok, null).create();
            case UPDATE_EXIST_DIALOG:
                // The message is filled from the PollParameters fields when the dialog is first
                // built: latest major, minor and build version, latest size divided by 1000, then
                // the current major, minor and build version.
                return new AlertDialog.Builder(this).setTitle(R.string.download_update).setMessage(String.format(
                        getString(R.string.update_to),
                        PollParameters.sLatestMajorVersion,
                        PollParameters.sLatestMinorVersion,
                        PollParameters.sLatestBuildVersion,
                        PollParameters.sLatestSize / 1000,
                        PollParameters.sMajorVersion,
                        PollParameters.sMinorVersion,
                        PollParameters.sBuildVersion))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent("torribexUserLogInAndOut");
                                intent.putExtra("ActionType", UIActionReceiver.TYPE_DOWNLOAD_UPDATE);
                                mContext.sendBroadcast(intent);
                                // Starts the download by broadcast, then opens the download
                                // progress dialog right away.
                                mContext.showDialog(SettingView.DOWNLOAD_DIALOG);
                            }
                        }).setNegativeButton(R.string.button_cancel, null).create();
            case DOWNLOAD_DIALOG:
                // Progress runs from 0 to the latest size divided by 1000, the same scale as the
                // size shown in the update prompt. The neutral button removes the dialog if it is
                // showing and always broadcasts the cancel request.
                mHoriDialog = new ProgressDialog(mContext);
                mHoriDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mHoriDialog.setTitle(R.string.download_update);
                mHoriDialog.setCancelable(true);
                mHoriDialog.setProgress(0);
                mHoriDialog.setMax((int) (PollParameters.sLatestSize/1000));
                mHoriDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getText(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return mHoriDialog;
            case SOUND_SETTING_DIALOG:
                AlertDialog.Builder soundBuilder = new AlertDialog.Builder(this);
                // The item index pos picks the mode. Its open time comes from
                // calculateSoundOpenTime, both values are committed to "PerfStatus", and the label
                // is redrawn from them at once.
                soundBuilder.setItems(soundSettingArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        Log.d(TAG, "pos " + pos);
                        long timestamp = calculateSoundOpenTime(pos);
                        mPrefs.edit().putInt("SoundMode", pos).commit();
                        mPrefs.edit().putLong("SoundOpenTime", timestamp).commit();
                        mSoundTV.setText(getSoundDisplayText(timestamp, pos));
                    }
                });
                return soundBuilder.create();
        }

        return null;
    }

    /**
     * The new signature travels in the "UserSignature" extra. The result comes back through
     * uploadSignatureResult.
     */
    private void updateSignatureToServer() {
        Intent intent = new Intent("torribexUserLogInAndOut");
        intent.putExtra("UserSignature", signature);
        intent.putExtra("ActionType", UIActionReceiver.TYPE_SIGNATURE_UPLOAD);
        mContext.sendBroadcast(intent);
    }

    private void updateNewUserInfo() {

    }

    protected void onSaveInstanceState(Bundle outState) {
        // When hosted inside a parent Activity, the state is saved through Instrumentation. That
        // call comes back into this method, and the flag sends the nested call to super instead of
        // looping. If the Instrumentation call throws, the state is saved through super instead.
        if (getParent() != null && !inSaveInstanceState) {
            inSaveInstanceState = true;
            try {
                Instrumentation inst = new Instrumentation();
                inst.callActivityOnSaveInstanceState(this, outState);
            } catch (Exception e) {
                super.onSaveInstanceState(outState);
            } finally {
                inSaveInstanceState = false;
            }
        } else {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // On any sub layout, Back rebuilds the main layout and refills it. Only on the main layout
        // does Back leave the Activity.
        if (mContentViewResID != R.layout.setting_main) {
            showPrefView();
            refreshUserData();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search request on this screen.
        return false;
    }

    /**
     * Reads the nick, signature, avatar path, gender and verified flag from "PerfUserInfo" into
     * the views found by the last showPrefView. Gender 1 picks the girl icon and any other value
     * the boy icon. The avatar bitmap comes from UIUtil using the path and gender.
     */
    public void refreshUserData() {
        nick = mUserInfo.getString("UserNick", "");
        signature = mUserInfo.getString("UserSignature", "");
        mNickTV.setText(nick);
        mSignatureTV.setText(signature);

        int gender = mUserInfo.getInt("UserGender", 0);
        Log.d(TAG, "Avatar path " + mUserInfo.getString("UserAvatarPath", ""));
        mAvatarIV.setImageBitmap(UIUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""),
                mContext, gender));
        mGenderIV.setImageResource(gender==1?R.drawable.profile_girl:R.drawable.profile_boy);

        verified = mUserInfo.getInt("UserVerified", 0);
        verifiedtype = mUserInfo.getInt("UserVerifiedType", -1);
        // The verified icon shows only when UserVerified is 1. INVISIBLE keeps its space in the
        // layout.
        mVipIV.setVisibility(verified == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the layout again and looks up the view fields again. The old references point into the
     * replaced layout, so callers run refreshUserData afterwards to fill the new views. The
     * signature EditText is created once, as the cached signature dialog keeps it.
     */
    private void showPrefView() {
        setContentView(R.layout.setting_main);
        mContentViewResID = R.layout.setting_main;
        // The watcher limits input to 30 characters, and its message is formatted with 15 and 30.
        if (setSignatureEditText == null) {
        setSignatureEditText = new EditText(mContext);
        setSignatureEditText.setSingleLine(true);
        setSignatureEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 30, String.format(
                mContext.getString(R.string.signature_length_limit), 15, 30)));
        }

        RelativeLayout signatureRL = (RelativeLayout) findViewById(R.id.rl_signature);
        RelativeLayout notificationRL = (RelativeLayout) findViewById(R.id.rl_notification);
        RelativeLayout resetrl = (RelativeLayout) findViewById(R.id.rl_exit);
        RelativeLayout aboutrl = (RelativeLayout) findViewById(R.id.rl_about);
        RelativeLayout displayrl = (RelativeLayout) findViewById(R.id.rl_display);
        RelativeLayout clearrl = (RelativeLayout) findViewById(R.id.rl_clear);
        RelativeLayout feedbackrl = (RelativeLayout) findViewById(R.id.rl_feedback);

        mGenderIV = (ImageView) findViewById(R.id.iv_gender);
        mNickTV = (TextView) findViewById(R.id.tv_nick_name2);
        mAvatarIV = (ImageView) findViewById(R.id.image_avatar);
        mVipIV = (ImageView) findViewById(R.id.image_v_icon);
        mSignatureTV = (TextView) findViewById(R.id.tv_signature_value);

        Button editInfoButton = (Button) findViewById(R.id.bt_edit_info);

        editInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showEditSetting();
            }
        });

        signatureRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialog(SIGNATURE_DIALOG);
            }
        });

        TextView versionTV = (TextView) findViewById(R.id.tv_version_value);
        // Label reads the "version" string, a space, then the version string from PollParameters.
        versionTV.setText(new StringBuilder(getString(R.string.version)).append(" ").append(PollParameters.getVersionString()).toString());

        //about
        aboutrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The about row opens SecondarySettingView and passes the title as a string
                // resource id.
                Intent intent = new Intent(mContext, SecondarySettingView.class);
                intent.putExtra("Title", R.string.setting_about);
                mContext.startActivity(intent);
            }
        });
        notificationRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showNotificationSetting();
            }
        });

        resetrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialog(RESET_DIALOG);
            }
        });
        displayrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisplaySetting();
            }
        });

        feedbackrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback row opens the chat screen for the fixed team nick and id.
                // REORDER_TO_FRONT brings an existing instance of that Activity forward instead of
                // stacking a new one.
                Intent intent = new Intent(mContext.getApplicationContext(),NewChatsBox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("name", TORRIBEX_GROUP_NICK);
                intent.putExtra("phoneno", TORRIBEX_GROUP_ID);
                intent.putExtra("IsOnLine", true);
                mContext.startActivity(intent);
            }
        });

        clearrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(CLEAR_HISTORY_DIALOG);
            }
        });


    }

    /**
     * IsOnLine defaults to true, so an Intent without the extra never counts as going offline.
     * Only when offline and the logout progress is showing does this close the progress and send
     * STATE_REGISTER to the tab view through UIUtil.
     */
    public void changeOnLine(Intent intent) {

        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);

        if (!isOnLine && mResetingDialog != null && mResetingDialog.isShowing()) {
            removeDialog(ING_RESET_DIALOG);
            UIUtil.sendStatus2TabView(mContext, StateMachine.STATE_REGISTER);
        }
    }

    /**
     * Removes the clearing progress dialog once the history is cleared.
     */
    public void removeIngDialog() {
        // The isShowing check makes a result that arrives when no clearing progress is visible do
        // nothing.
        if (mClearingDialog != null && mClearingDialog.isShowing()) {
            removeDialog(ING_CLEAR_DIALOG);
        }
    }

    public void uploadSignatureResult(Intent intent) {
        // RespCode defaults to 0, so an Intent without it counts as success. Any other code leaves
        // the label and the stored signature unchanged.
        int code = intent.getIntExtra("RespCode", 0);
        if (code == 0) {
            mSignatureTV.setText(signature);
            // 成功上传签名
            mUserInfo.edit().putString("UserSignature", signature).commit();
        }
    }

    /**
     * Display sub layout. Group view defaults to on and input status to off when nothing is
     * stored. Each row tap flips its flag, redraws the check image and commits at once, so there
     * is no separate save step.
     */
    private void showDisplaySetting() {
        setContentView(R.layout.setting_display);
        mContentViewResID = R.layout.setting_display;
        Button backButton = (Button) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPrefView();
                refreshUserData();
            }
        });

        RelativeLayout groupViewRL = (RelativeLayout) findViewById(R.id.rl_group_view);
        RelativeLayout inputStatusRL = (RelativeLayout) findViewById(R.id.rl_input_status);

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

    /**
     * Read-only profile sub layout filled from "PerfUserInfo". The local nick and verified values
     * hide the fields of the same name, so this method leaves the main screen's state unchanged.
     */
    private void showEditSetting() {
        setContentView(R.layout.setting_edit);
        mContentViewResID = R.layout.setting_edit;
        Button backButton = (Button) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPrefView();
                refreshUserData();
            }
        });

        String avatarfile = mUserInfo.getString("UserAvatarPath", "");
        int gender = mUserInfo.getInt("UserGender", 0);
        String nick = mUserInfo.getString("UserNick", "");
        String address = mUserInfo.getString("UserCity", "");
        String intro = mUserInfo.getString("UserNote", "");
        int verified = mUserInfo.getInt("UserVerified", 0);
        mUserInfo.getInt("UserVerifiedType", -1);
        String verifyReason = mUserInfo.getString("UserVerifiedReason", "");

        RelativeLayout verifiedRL = (RelativeLayout) findViewById(R.id.rl_verified);

        // With a blank verified reason, the verified row gets zero height, so the row takes no
        // space.
        if (!StringUtil.isNotBlank(verifyReason)) {
            verifiedRL.getLayoutParams().height = 0;
        }

        ImageView verifiedIV = (ImageView) findViewById(R.id.image_v_icon);
        verifiedIV.setVisibility(verified == 1 ? View.VISIBLE : View.INVISIBLE);
        TextView verifiedTV = (TextView) findViewById(R.id.tv_verified_value);
        verifiedTV.setText(verifyReason);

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

    /**
     * About sub layout. The update row opens the check dialog before sending the broadcast, so the
     * dialog is already showing when showCheckUpdateDialog receives the result.
     */
    private void showAboutSetting() {
        setContentView(R.layout.setting_about);
        mContentViewResID = R.layout.setting_about;
        RelativeLayout updaterl = (RelativeLayout) findViewById(R.id.rl_check_update);
        RelativeLayout feedbackrl = (RelativeLayout) findViewById(R.id.rl_feedback);

        updaterl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(CHECK_UPDATE_DIALOG);
                Intent intent = new Intent("torribexUserLogInAndOut");
                intent.putExtra("ActionType", UIActionReceiver.TYPE_CHECK_UPDATE);
                mContext.sendBroadcast(intent);
            }
        });

        feedbackrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(FEEDBACK_DIALOG);
            }
        });

        Button backButton = (Button) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPrefView();
                refreshUserData();
            }
        });

    }

    private void showNotificationSetting() {

        // Built here, before SOUND_SETTING_DIALOG can be opened from this layout. Its order
        // (always on, one hour delay, off until 8 am, off) must stay in line with the cases of
        // calculateSoundOpenTime.
        soundSettingArray = new CharSequence[]
                {
                        mContext.getText(R.string.sound_forever),
                        mContext.getText(R.string.sound_delay_onhour),
                        mContext.getText(R.string.sound_close_until_8am),
                        mContext.getText(R.string.sound_close)
                };

        setContentView(R.layout.setting_notification);
        mContentViewResID = R.layout.setting_notification;
        RelativeLayout vibraterl = (RelativeLayout) findViewById(R.id.rl_vibrate);
        RelativeLayout soundrl = (RelativeLayout) findViewById(R.id.rl_sound);

        mVibrateIV = (ImageView) findViewById(R.id.iv_vibrate);
        mSoundTV = (TextView) findViewById(R.id.tv_sound_value);

        // The vibrate switch is off by default. The sound mode is 0 and the open time 0 by
        // default, which getSoundDisplayText shows as always on.
        mNotifyVibrate = mPrefs.getBoolean("NotificationVibrate", false);

        mNotifySoundMode = mPrefs.getInt("SoundMode", 0);
        mNotifySoundOpenTime = mPrefs.getLong("SoundOpenTime", 0);

        changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);
        mSoundTV.setText(getSoundDisplayText(mNotifySoundOpenTime, mNotifySoundMode));

        vibraterl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotifyVibrate = !mNotifyVibrate;
                // When vibration is turned on, the device vibrates once as feedback. Turning it
                // off gives no feedback.
                if (mNotifyVibrate) {
                    UIUtil.performVibrate(mContext);
                }
                changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);


                mPrefs.edit().putBoolean("NotificationVibrate", mNotifyVibrate).commit();
            }
        });

        soundrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(SOUND_SETTING_DIALOG);
            }
        });


        Button backButton = (Button) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPrefView();
                refreshUserData();
            }
        });

    }

    private void changeCheckBoxBackground(ImageView view, boolean selected) {
        // checkbox_2 is the checked image and checkbox_1 the unchecked one.
        view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
    }

    private CharSequence[] soundSettingArray;

    /**
     * Turns a sound option index into the stored open time. 0 gives 0 (always on). 1 gives the
     * current time plus 3,600,000 ms. 2 gives DateUtil's next 8 am. 3 and any unknown index give
     * -1 (off). Example: pos 1 at time 1,000,000 ms gives 4,600,000.
     */
    private long calculateSoundOpenTime(int pos) {

        long openTime = -1;

        switch (pos) {
            case 0:
                openTime = 0;
                break;
            case 1:
                // one hour from now
                openTime = System.currentTimeMillis() + 3600000L;
                break;
            case 2:
                openTime = DateUtil.getNext8am();
                break;
            case 3:
                openTime = -1;
                break;
            default:
                break;
        }

        return openTime;
    }

    /**
     * -1 shows the off text. A time already passed, which includes 0 and a delay that has run out,
     * shows the always on text. Mode 2 shows the until 8 am text. Any other case shows the whole
     * minutes left, or the seconds if less than a minute is left.
     */
    private String getSoundDisplayText(long timestamp, int mode) {

        String text = "";

        if (timestamp == -1) {
            text = getString(R.string.sound_close);
        } else {
            long now = System.currentTimeMillis();

            if (timestamp < now) {
                text = getString(R.string.sound_forever);
            } else if (mode == 2) {
                text = getString(R.string.sound_close_until_8am);
            } else {
                // Integer division drops part minutes. Example: 150,000 ms left gives 2 minutes,
                // and 45,000 ms gives 0 minutes, so the seconds branch shows 45.
                int remainmin = (int) ((timestamp - now) / 1000 / 60);
                if (remainmin == 0) {
                    text = String.format(getString(R.string.second_delay_time), (int) ((timestamp - now) / 1000));
                } else {
                    Log.d(TAG, "Remain minutes " + remainmin);
                    text = String.format(getString(R.string.sound_delay_time), remainmin);
                }
            }
        }

        return text;
    }

    public void showCheckUpdateDialog(Intent intent) {
        // The result is used only while the check dialog is still showing, so a late result is
        // ignored. Code 0 opens the no update dialog, 1 opens the update prompt, and any other
        // code just closes the check dialog.
        int code = intent.getIntExtra("RespCode", 0);

        if (checkUpdateDialog != null && checkUpdateDialog.isShowing()) {
            checkUpdateDialog = null;
            removeDialog(SettingView.CHECK_UPDATE_DIALOG);

            if (code == 0) {
                showDialog(NO_UPDATE_DIALOG);
            } else if (code == 1) {
                showDialog(UPDATE_EXIST_DIALOG);
            }

        }
    }

    public void showToast(int res) {
        // Reuses the single Toast made in onCreate, replacing its text before showing it again.
        mToast.setText(res);
        mToast.show();
    }

}
