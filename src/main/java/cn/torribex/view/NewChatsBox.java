/*
 * Activity for one conversation: it lists the chat's messages from TorribexService.mTabCollection
 * through MessageListAdapter and lets the user send text, emoticons, pictures and push-to-talk
 * voice clips. bindView caches each message's state in mItemMap, keyed by the row _id, and records
 * the row View it was last bound to. The broadcast handlers reached through the receiver
 * registered in onCreate (updateSmsStatus, refreshImageProgress, updateDownloadingPictureStatus
 * and others) patch that cache and the still-bound view in place, while refreshCursor reloads the
 * window of rows. Sending, marking read, downloading and removing go out as
 * "torribexUserLogInAndOut" broadcasts whose ActionType extra picks the operation. onCreate must
 * run openThread, which builds the views and adapter, before onStart reads unread rows and
 * forwarded content.
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.contacts.Sms;
import cn.torribex.handler.runnable.ReceiveSms;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 对话列表显示类
 * 
 */
public class NewChatsBox extends Activity implements SensorEventListener {
	/** 日志跟踪TAG **/
	private static final String TAG = "NewChatsBox";
	/** 当前界面 **/
	private NewChatsBox mContext;
	/** 当前对话列表适配Adapter **/
	private MessageListAdapter mAdapter;
	/** 当前对话列表 **/
	private ListView mListView;
	/** 当前对话框最外层容器 **/
	private RelativeLayout mOuterLayout;
	/** 当前上部间隔容器，用于离线提示 **/
	private TextView mHeaderGap;
	/** 标题文本 **/
	private TextView mHeaderTextView;
	/** 标题阴影文本 **/
	private TextView mHeaderShadowTextView;
	/** 当前头像位图 **/
	private Bitmap mAvatarBitmp = null;
	/** 当前语音界面 **/
	private RelativeLayout mAudioRecorderRL;

	/** 对话刷新接收器 **/
	private ActionReceiver mChatsRefreshRec = null;
	/** 存储视图数据的哈希表 **/
	private HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
	/** 当前选中的消息项 **/
	private HashMap<String, Object> mSelectedItem = null;
	/** 计时器集合，用于控制长时不响应 **/
	private HashMap<Long, Timer> mTimerMap = new HashMap<Long, Timer>();
	/** 隐藏状态的定时任务集合 **/
	private HashMap<Long, HideTask> mTaskMap = new HashMap<Long, HideTask>();
	/** 隐藏状态的定时器，所有消息共用 **/
	private Timer mHideTimer = new Timer();
	/** 消息输入框 **/
	private EditText mSendEditText;
	/** 当前软键盘控制器 **/
	private InputMethodManager mInputmm;
	/** 确定对话 **/
	private AlertDialog mConfirmDialog = null;
	/** 表情对话框 **/
	private Dialog mFacialDialog = null;
	/** 当前是否在线 **/
	private boolean mOnLine = false;
	/** 语音录制器 **/
	private MediaRecorder mAudioRecorder = null;
	/** 语音最大振幅 **/
	private int MAX_AMPLITUDE = 32767;
	/** 语音最长时间 **/
	private int MAX_DURATION = 60 * 1000;
	/** 开始结束倒计时前的录音时长 **/
	private int WILL_END_DURATION = MAX_DURATION - 10 * 1000;
	/** 语音音量 **/
	private int[] mMicVolume = new int[] { R.drawable.mic_1, R.drawable.mic_2, R.drawable.mic_3, R.drawable.mic_4,
			R.drawable.mic_5 };
	/** 文本选择框容器 **/
	private LinearLayout mSelectList = null;
	/** 文本输入框容器 **/
	private RelativeLayout mTextInputRL = null;
	/** 语音定时指示器 **/
	private Timer recordTimer = new Timer();
	/** 录音结束倒计时定时器 **/
	private Timer endCounterTimer = new Timer();
	/** 语音文件偏移量 **/
	private int mAttachmentOffset = 0;
	/** 上次语音附件的Id **/
	private long mAttachmentId = -1;
	/** 语音文件时间戳 **/
	private long mAttachmentTimestamp = 0;
	/** 语音录制剩余秒数 **/
	private int mMicRemainSeconds = 0;
	/** 语音录制器是否打开 **/
	private boolean mIsAudioRecorderOn = false;
	/** 采用传统输入模式控制器 **/
	private boolean mTextAndImageInputMode = true;
	/** 传感器监听器是否启动，为判断接近开关使用 **/
	private boolean mIsSensorListenerRegistered = false;
	/** 语音是否采用扩音器 **/
	private boolean mIsSpeakerOn = false;

	/** 已选择的图片文件路径 **/
	private String mSelectedImageFilePath = "";

	/** 当前的对话号码（指当前通讯人微博Id） **/
	private String mChatNumber;
	/** 当前的头象名称 **/
	private String mChatTitle;
	/** 语音播放器 **/
	private MediaPlayer mMediaPlayer;
	/** 语音控制器 **/
	private AudioManager mAudioManager;
	/** 当前最新时间戳 **/
	private long mLastTimeStamp;
	/** 默认显示最大的消息数目 **/
	private int mSmsCountLimit = 20;
	/** 上次显示的消息数目 **/
	private int mLastSmsCountLimit = 0;
	/** 语音byte数组输出流 **/
	ByteArrayOutputStream arros = new ByteArrayOutputStream();
	/** 当前的播放视图Raw Id **/
	private long mPlayingAudioId = -1;
	/** 录音结束定时器 **/
	private Timer micEndTimer = new Timer();
	/** 上次选择的Id值 **/
	private int mLastSelectionStart = -1;
	/** 加载进度对话框 **/
	private ProgressDialog progressDialog = null;
	/** 当前加载消息中首条的global_id **/
	private long mMaxId = 0;

	/** 输入框长度限制监听器 **/
	private MyMaxLengthTextWatcher mSendETTextWatcher = null;
	/** 历史查看 **/ 
	private RelativeLayout mMoreRecordRL;
	/** 布局加载器 **/
	private LayoutInflater mInflater;
	/** 转发消息的协议类型 **/
	private int mForwardProtocol;
	/** 转发消息 **/
	private String mForwardSms;
	/** 文本消息标题 **/
	private String mForwardSubject;
	/** 聊天草稿偏好设置 **/
	private SharedPreferences mDrafts;
	/** 状态偏好设置 **/
	private SharedPreferences mPrefs;
	/** xml偏好文件运行管理 **/
	private SharedPreferences mRunnings;
	/** 系统剪切板 **/
	private ClipboardManager mClipboard;
	/** 获取系统格式化样式时间 **/
	private SimpleDateFormat formatter;

	private TextView mNoticeTextView;
	private RelativeLayout mNoticeLayout;
	private Button mBackButton;
	/**
	 * Screen width in pixels, taken in onCreate and again on each configuration change; bubble
	 * widths and the voice-bubble length scale from it, so rows bound after a rotation use the new
	 * width.
	 */
	private float mDisplayWidth;
	private float mDisplayHeight;
	/**
	 * Shorter of the two screen edges at creation time; the emoticon dialog is made 40 pixels
	 * narrower than this so it fits in either orientation.
	 */
	private float mMinEdge;
	private TextView mMicInputTextView;
	private Button mSendButton;
	private TextView mMicRemainSecondsTextView;
	private int mOrientation;
	private ImageView mMicInputButton;

	private ImageView mMicVolumnImageView;
	private RelativeLayout mMicInputRL;
	/**
	 * Widest a message bubble may be, 71% of the current screen width; bindView recomputes it on
	 * every bind, and the voice-bubble length is capped to it.
	 */
	private int mMaxBubbleWidth;

	private Animation mSlideOutAnimation;
	private Animation mSlideInAnimation;
	private AlertDialog.Builder builder;
	private Toast mToast;
	private ImageView mUploadImageView;
	/**
	 * Backing list for the emoticon grid: one map per entry of StringUtil.EMOTICON_DRAW, whose
	 * index is also the position handed to addEmoticonAt.
	 */
	private ArrayList<HashMap<String, Object>> mlstImageItem;
	private GridView mFacialGridView;
	/**
	 * Edit-text paddings in pixels, converted once from dp in onCreate; text mode uses the 1 and 0
	 * dp top and bottom values, image mode the 10 dp value on all sides so the thumbnail has room.
	 */
	private int paddingBottomNoImage;
	private int paddingTopNoImage;
	private int padding;
	private int paddingLeft;
	private View mEmticonView;
	private ImageView photoIV;
	private ImageView emoticonIV;
	private RelativeLayout mTextMicSelectRL;
	private ImageView textMicImageView;
	private TextView textMicSelectTextView;
	private Animation mScaleLeftAnimation;
	private Animation mScaleRightAnimation;
	/**
	 * Milliseconds a sent message's status stays shown before its HideTask fires; restartHideTimer
	 * starts this wait again on each status update.
	 */
	protected static final long HIDE_DELAY = 3000;
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them, and the Activity builds each
	 * dialog once and then reuses it.
	 */
	private static final int CONFIRM_DELETE_PICTURE_DIALOG = 2;
	private static final int FACIAL_DIALOG = 0;
	private static final int LOADING_DIALOG = 3;
	private static final int OPEN_PICTURE_DIALOG = 1;
	private static final int VISIABLE_INTERVEL = 20;
	/**
	 * Emoticon size handed to StringUtil.translateToEditable when message bodies and subjects are
	 * turned into text with images.
	 */
	private static float FACIAL_WIDTH = 20;
	/**
	 * Size in dp of an emoticon inserted into the input box; addEmoticonAt converts it to pixels
	 * for the ImageSpan bounds.
	 */
	private static float EDITTEXT_EMOTICON_WIDTH = 20;
	/**
	 * Alpha, on the 0 to 255 scale, applied to the background of the tip label drawn over picture
	 * bubbles, so 70 leaves the picture visible beneath it.
	 */
	public static final int TIP_ALPHA = 70;

	/**
	 * Proximity sensor access; the listener is registered only while a voice clip plays and
	 * switches the volume mode when the phone is held to the ear.
	 */
	private SensorManager mSensorManager;
	private Sensor mProximity;

	/** 当前视图初始化加载数据 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order: the no-title feature is requested before openThread calls
		// setContentView, and the chat number and name are stored before openThread uses them as
		// draft keys and for the header.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ChatsBox - onCreate()!");
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The receiver is registered before any view exists, so it is active for the whole life of
		// the Activity and is removed only in onDestroy.
		registerReceivers();
		builder = new AlertDialog.Builder(mContext);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mInflater = mContext.getLayoutInflater();
		mInputmm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mClipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Date pattern for the time line above message groups, chosen by the system 24-hour
		// setting; in the 12-hour form the "a" letter adds the AM or PM marker before the hour.
		formatter = new java.text.SimpleDateFormat(DateFormat.is24HourFormat(mContext) ? "MM月dd日 HH:mm" : "MM月dd日 ahh:mm");
		// Missing extra counts as online, so no offline banner is expected until changeOnLine
		// reports otherwise.
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);

		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Example: on a 480 by 800 screen mMinEdge is 480, and the emoticon dialog becomes 440
		// pixels wide.
		mMinEdge = mDisplayWidth < mDisplayHeight ? mDisplayWidth : mDisplayHeight;
		mOrientation = getWindowManager().getDefaultDisplay().getOrientation();

		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		setChatNumber(getIntent().getStringExtra("phoneno"));
		setChatName(getIntent().getStringExtra("name"));
		mScaleRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scaleanim_right);
		mScaleLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scaleanim);
		paddingLeft = UIUtil.getPixel(13, mContext);
		padding = UIUtil.getPixel(10, mContext);

		paddingTopNoImage = UIUtil.getPixel(1, mContext);
		paddingBottomNoImage = UIUtil.getPixel(0, mContext);
		// openThread can call finish() and return before any view is built when the service is not
		// marked active; the lines after it still run.
		openThread();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The flag starts on, but the music stream volume is changed only when changeSpeakerMode
		// toggles it.
		mIsSpeakerOn = true;
	}

	/** 监听屏幕方向的改变 **/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only orientation and size are refreshed here; rows bound after this use the new width
		// for bubbles, while mMinEdge keeps its onCreate value.
		super.onConfigurationChanged(newConfig);
		mOrientation = getWindowManager().getDefaultDisplay().getOrientation();
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
	}

	/** 关闭搜索框 **/
	@Override
	public boolean onSearchRequested() {
		// Returning false makes the search key do nothing on this screen.
		return false;
	}

	/** 对话框显示前的准备，暂无处理 **/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		}
	}

	/** 创建表情、选择图片、确认删除图片及加载中对话框 **/
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id; the managed dialog is cached afterwards, so the
		// fields assigned here (mFacialDialog, progressDialog) keep pointing at the first
		// instances.
		Dialog dialog = null;

		switch (id) {

		case FACIAL_DIALOG:
			mEmticonView = mInflater.inflate(R.layout.facial, null);
			mFacialGridView = (GridView) mEmticonView.findViewById(R.id.gv_facial);
			// Grid columns depend on screen density: 6 normally, 5 when density is 1.0 or lower,
			// where each emoticon cell takes more of the width.
			int column = 6;
			if (mContext.getResources().getDisplayMetrics().density <= 1) {
				column = 5;
			}
			mFacialGridView.setNumColumns(column);
			// The grid takes half the screen height measured when the dialog is first built.
			mFacialGridView.getLayoutParams().height = (int) mDisplayHeight / 2;
			mlstImageItem = new ArrayList<HashMap<String, Object>>();
			// Entries are built from EMOTICON_DRAW, but addEmoticonAt reads EMOTICON_TEXT at the
			// same index, so both arrays must keep the same length and order.
			for (int i = 0; i < StringUtil.EMOTICON_DRAW.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", StringUtil.EMOTICON_DRAW[i]);
				map.put("ItemId", i);
				mlstImageItem.add(map);
			}
			SimpleAdapter saImageItems = new SimpleAdapter(this, mlstImageItem, R.layout.item_facial,
					new String[] { "ItemImage" }, new int[] { R.id.image_item });
			mFacialGridView.setAdapter(saImageItems);
			mFacialGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					// A tapped emoticon is inserted or sent by addEmoticonAt, then the dialog
					// closes.
					addEmoticonAt(pos);
					mFacialDialog.cancel();
				}
			});
			Button selectPicButton = (Button) mEmticonView.findViewById(R.id.bt_selectpic);
			selectPicButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UIUtil.selectPictureFromAlbum(mContext);
					mFacialDialog.cancel();
				}
			});
			Button takeCameraButton = (Button) mEmticonView.findViewById(R.id.bt_takecamera);
			takeCameraButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UIUtil.takeCamera(mContext);
					mFacialDialog.cancel();
				}
			});
			// The dialog is kept in mFacialDialog so the callers of showDialog(FACIAL_DIALOG) can
			// reach its window and attach it to the input box's window token.
			mFacialDialog = new Dialog(mContext);
			mFacialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mFacialDialog.setContentView(mEmticonView);
			mFacialDialog.getWindow().getAttributes().width = (int) mMinEdge - 40;
			mFacialDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					
				}
			});
			dialog = mFacialDialog;
			break;
		case OPEN_PICTURE_DIALOG:
			// Item index 0 opens the gallery and 1 the camera; the which argument of the click
			// callback follows that order.
			builder = new AlertDialog.Builder(mContext);
			builder.setItems(new CharSequence[] { mContext.getText(R.string.select_pic),
					mContext.getText(R.string.take_camera) }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int which) {
					switch (which) {
					case 0:// 从SD卡中选择图片
						UIUtil.selectPictureFromAlbum(mContext);
						break;

					case 1:// 直接用相机拍摄图片
						// Only the camera path checks the SD card here, because onActivityResult
						// expects the photo as a file under external storage.
						if (UIUtil.sdcardIsAbsent()) {
							mIsAudioRecorderOn = false;
							showToast(R.string.sdcard_failed_camera);
						} else {
							// The soft keyboard is hidden before the camera starts, so it is not
							// left open over the camera screen.
							mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
							UIUtil.takeCamera(mContext);
						}
						break;
					}
				}
			}).setTitle(R.string.action_send_image);
			dialog = builder.create();
			break;
		case CONFIRM_DELETE_PICTURE_DIALOG:
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.delete_image).setMessage(R.string.confirm_delete_image)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Passing false drops the picture but keeps whatever subject text was
							// typed.
							clearImageAndChange2TextMode(false);
						}
					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
			break;
		case LOADING_DIALOG:
			// Loading dialog with the status_loading message; it is created here only when
			// showDialog(LOADING_DIALOG) is called.
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(mContext.getString(R.string.status_loading));
			dialog = progressDialog;
			break;
		}

		return dialog;
	}

	/**  显示头像 **/
	private void displayAvatar() {
		// Looks up the stored avatar path for the current chat number and decodes it once;
		// bindView draws this bitmap on every incoming row, and changeThread calls this again
		// after switching chats.
		String avatarPath = TorribexService.mTabCollection.getAvatarid(getChatNumber());
		mAvatarBitmp = UIUtil.getAvatarBitmap(avatarPath, mContext);
	}

	/** 打开当前对话，加载草稿及转发内容并初始化视图 **/
	private void openThread() {
		// Three preference files: status values shared with other screens, per-chat drafts keyed
		// by chat number, and running information such as whether the service is active and any
		// forwarded message body.
		mPrefs = getSharedPreferences("PerfStatus", Activity.MODE_PRIVATE);
		mDrafts = getSharedPreferences("PerfChatDrafts", Activity.MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo", Activity.MODE_PRIVATE);

		// Without the "Active" marker or the table collection the Activity closes at once, since
		// every later step reads messages from TorribexService.mTabCollection.
		if (!mRunnings.contains("Active") || TorribexService.mTabCollection == null) {
			Log.e(TAG, "Service is stopped, wait!");
			finish();
			return;
		}

		displayAvatar();

		// A forwarded body waiting in the running info wins over the saved draft; removing the key
		// right away means it is used for one opening only.
		mForwardSms = mRunnings.getString("SmsBody", null);
		mForwardProtocol = mRunnings.getInt("SmsProtocol", 0);
		mRunnings.edit().remove("SmsBody").commit();

		// The picture draft is stored under the chat number plus "_pic"; onStart puts it back into
		// the input box if it is not empty.
		mSelectedImageFilePath = mDrafts.getString(mChatNumber + "_pic", "");
		// With nothing forwarded the text draft is loaded instead, with protocol 0 so onStart
		// appends it as plain text.
		if (mForwardSms == null) {
			mForwardSms = mDrafts.getString(mChatNumber, null);
			mForwardProtocol = 0;
		}

		// The current name and number are saved so that onStop can tell whether this chat is still
		// the one recorded as open.
		mPrefs.edit().putString("name", getChatName()).commit();
		mPrefs.edit().putString("phoneno", getChatNumber()).commit();
		Log.d(TAG, "chat number " + getChatNumber() + " name " + getChatName());

		// For a null number or the literal "xxxx" no message view is built and the method stops
		// here.
		if (getChatNumber() == null || getChatNumber().equals("xxxx")) {
			return;
		}
		// showWholeThreadView must come first: it calls setContentView and finds mListView, which
		// setupListView then fills.
		showWholeThreadView();
		setupListView();
	}

	/** 注册对话刷新接收器 **/
	private void registerReceivers() {
		// The receiver object is made once by ReceiverFactory; registerReceiver then attaches it
		// to all the actions below.
		if (mChatsRefreshRec == null) {
			mChatsRefreshRec = ReceiverFactory.create(ActionType.TESTCHATSBOX_REFRESH);
		}

		IntentFilter intentFilter = new IntentFilter("torribexChatsBoxRefresh");
		intentFilter.addAction("torribexUpdateSmsStatus");
		intentFilter.addAction("torribexActionRemoveSmsFinish");
		intentFilter.addAction("torribexActionOnLine");
		intentFilter.addAction("torribexActionBigMsgProgress");
		intentFilter.addAction("torribexActionHideAudioImageView");
		intentFilter.addAction("torribexActionCancelAudioFinish");
		intentFilter.addAction("torribexActionSenderCancelAudio");
		intentFilter.addAction("torribexActionUpdateAudioRemainTime");
		intentFilter.addAction("torribexActionEndAudio");
		intentFilter.addAction("torribexActionLoadMoreConversation");
		intentFilter.addAction("torribexActionThumnailDownloadFinish");
		intentFilter.addAction(Intent.ACTION_VIEW);

		// One receiver serves all of these actions; unregisterReceivers removes it in onDestroy.
		registerReceiver(mChatsRefreshRec, intentFilter);
	}

	/** 关闭游标并取消注册接收器 **/
	@Override
	public void onDestroy() {
		Log.d(TAG, "ChatsBox - onDestroy()!");

		// The adapter owns the current cursor; closing it here releases the database rows it held.
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		unregisterReceivers();
		// Cancelling the shared timer drops every pending HideTask; a cancelled Timer throws
		// IllegalStateException on any later schedule call.
		mHideTimer.cancel();

		super.onDestroy();
	}

	/** 取消注册接收器 **/
	private void unregisterReceivers() {
		// The field is set back to null so a second call does not unregister the same receiver
		// again.
		if (mChatsRefreshRec != null) {
			unregisterReceiver(mChatsRefreshRec);
			mChatsRefreshRec = null;
		}
	}

	/** 监听新的请求，如聊天对话的变更 **/
	@Override
	public void onNewIntent(Intent intent) {
		// Forwarded content is read the same way as in openThread, and here its subject too,
		// before changeThread switches to the chat named in the new intent.
		mForwardSms = mRunnings.getString("SmsBody", null);
		mForwardSubject = mRunnings.getString("SmsSubject", null);
		mForwardProtocol = mRunnings.getInt("SmsProtocol", 0);
		mRunnings.edit().remove("SmsBody").commit();
		Log.d(TAG, "onNewIntent() " + mForwardSubject);
		changeThread(intent);
	}

	/** 当前主要查看所有未读消息 **/
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "ChatsBox - onStart()!");
		// Marks the chat view as showing with the value 10; onStop removes the key again only if
		// the stored number still belongs to this chat.
		mPrefs.edit().putInt("StatusChatsViewOn", 10).commit();

		// Columns are read by index: 0 the raw id, 1 the size, 2 the progress and 3 the protocol.
		Cursor cur = TorribexService.mTabCollection.getUnReadSms(getChatNumber());

		int unreadTotalCount = cur.getCount();
		long[] rawid = new long[unreadTotalCount];
		int unreadIndex = 0;
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int protocol = cur.getInt(3);
			Long size = StringUtil.parseNull(cur.getLong(1));
			Long progress = StringUtil.parseNull(cur.getLong(2));
			// A message counts as read-on-open only if it is text (protocol 0) or fully
			// transferred, and never if it is a voice clip (protocol 2); voice clips are marked
			// read when first played. Example: a picture at progress 500 of size 1000 is skipped.
			if (protocol == 0 || progress.equals(size)) {
				if (protocol != 2) {
					rawid[unreadIndex] = cur.getLong(0);
					unreadIndex++;
					Log.d(TAG, "raw unread id " + cur.getLong(0));
				}
			}
			cur.moveToNext();
		}
		cur.close();
		// The local unread counter is lowered by the number of ids collected, then one
		// TYPE_MARK_READ broadcast carries the chat number in "email" and the id array in
		// "password"; refreshCursor(true) then rebuilds the rows so they show as read.
		if (unreadIndex > 0) {// 存在未读取的消息
			ReceiveSms.decreaseUnreadNumbersByOne(getChatNumber(), unreadIndex, mContext);
			Intent intent = new Intent("torribexUserLogInAndOut");
			intent.putExtra("ActionType", UIActionReceiver.TYPE_MARK_READ);
			intent.putExtra("email", mChatNumber);
			intent.putExtra("password", rawid);
			mContext.sendBroadcast(intent);
			refreshCursor(true);
		} else if (TorribexService.mTabCollection.getWholeThreadCount(getChatNumber()) != mAdapter.getCursor().getCount()) {
			refreshCursor(true);
		}

		// A forwarded text is appended to the input box with emoticons drawn, while a forwarded
		// attachment is uploaded at once; the field is then set to "" so the same content is not
		// used again.
		if (mForwardSms != null) {
			if (mForwardSms.length() > 0) {
				if (mForwardProtocol == 0) {
					mSendEditText.append(StringUtil.translateToEditable(mForwardSms.trim(), mContext, FACIAL_WIDTH));
				} else {
					Log.d(TAG, "forward Attachment Image " + mForwardSubject);
					saveAndUploadAttachment(mForwardSms, mForwardSubject, mForwardProtocol);
					getIntent().removeExtra("body");
					setIntent(getIntent());
				}
			}
			mForwardSms = "";
		}

		// A picture draft left from an earlier visit is put back into the input box as a
		// thumbnail.
		if (mSelectedImageFilePath.length() > 0) {
			insertIntoTextBox(mSelectedImageFilePath, 1);
		}
		// Tells the server side the chat is in front (0); onStop sends 1 when the task goes to the
		// background.
		UIUtil.notifyServerFrontBackStatus(mContext, 0);
	}

	/** 设置通讯列表 **/
	private void setupListView() {
		if (!mRunnings.contains("Active")) {
			Log.e(TAG, "Service is stoped wait!");
			finish();
			return;
		}

		// Resetting the timestamp and the item cache makes every row be read again from the cursor
		// on its next bind.
		mLastTimeStamp = 0;
		mItemMap.clear();
		int totalCount = TorribexService.mTabCollection.getWholeThreadCount(getChatNumber());
		// The offset picks the newest mSmsCountLimit rows in ascending order: 35 rows with a limit
		// of 20 give offset 15, so rows 15 to 34 are shown.
		Cursor cur = TorribexService.mTabCollection.getWholeThreadByAscWithLimit(getChatNumber(), mSmsCountLimit,
				totalCount - mSmsCountLimit);

		mAdapter = new MessageListAdapter(mContext, R.layout.item_message_new, cur);

		mMoreRecordRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record, null);
		// The thread row's flag decides whether older history is asked for from the server or the
		// local "more" header is enough.
		Cursor mcur = TorribexService.mTabCollection.weiThreadsTable.query(new String[] { "flag" }, "phoneno=?",
				new String[] { getChatNumber() }, null);
		mMoreRecordRL.setVisibility(View.INVISIBLE);
		// The header is added before setAdapter, the order older ListView versions require for
		// header views.
		mListView.addHeaderView(mMoreRecordRL);

		boolean needupdate = true;

		// When the flag equals 8 no load is requested and the header is shown only if more than
		// mSmsCountLimit rows exist locally; any other flag, or no thread row, leads to
		// openMoreRecords(false).
		if (mcur.moveToFirst()) {
			if (mcur.getInt(0) != 8) {
				needupdate = true;
			} else {
				needupdate = false;
				if (totalCount > mSmsCountLimit) {
					mMoreRecordRL.setVisibility(View.VISIBLE);
				}
			}
		}

		if (needupdate) {
			openMoreRecords(false);
		}
		mcur.close();

		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setCacheColorHint(0);

		// A long press picks the cached item through the row's content description, which bindView
		// sets to the row id; returning false lets the context menu, registered just above, open
		// next and read mSelectedItem.
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CharSequence cs = view.getContentDescription();
				if (cs == null) {
					Log.e(TAG, "long click item with null desp");
				} else {
					long lid = Long.parseLong(cs.toString());
					mSelectedItem = mItemMap.get(lid);
				}
				return false;
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the "more records" header whenever a header is present, so tapping
				// it requests older messages.
				if (position == 0 && mListView.getHeaderViewsCount() > 0) {
					Log.d(TAG, "Header view is clicked!");
					openMoreRecords(true);
					return;
				}

				// The row id comes from the content description; a null item means the cache was
				// cleared since the view was bound.
				long lid = Long.parseLong(view.getContentDescription().toString());
				HashMap<String, Object> item = mItemMap.get(lid);
				if (item == null) {
					Log.e(TAG, "clicked item null id " + lid);
					return;
				}

				Integer protocol = Integer.valueOf((Integer) item.get("SmsProtocol"));
				int type = (Integer) item.get("SmsType");

				// Text messages (protocol 0) do nothing on a tap.
				if (protocol == 0 || protocol == null) {
					return;
				}

				int read = (Integer) item.get("SmsRead");
				String body = (String) item.get("SmsBody");
				Log.d(TAG, "onClick type " + type + " read  " + read + " body " + body + " lid " + lid);
				long progress = (Long) item.get("SmsProgress");
				long size = (Long) item.get("ContentSize");

				// With the file on the device, a picture opens in the gallery only once fully
				// transferred or with type 5, and a voice clip toggles playback.
				if (UIUtil.isFileExists(body)) {
					switch (protocol) {
					case 1:
						if (progress == size || type == 5) {
							UIUtil.openGalleryView(mContext, body);
						}
						break;
					case 2:
						// Tapping the clip that is already playing stops it; any other clip stops
						// the current one and starts itself.
						if (lid == mPlayingAudioId) {
							closeAudioPlayer();
						} else {
							// An incoming clip (type 1) not yet read is marked read on first play:
							// the unread count drops by one, a TYPE_MARK_READ broadcast is sent
							// with its raw id, and the unread dot is hidden.
							if (read != 1 && type == 1) {
								Long rawid = (Long) item.get("SmsRawId");
								Log.d(TAG, "Audio read " + read + " rawid " + rawid);
								ReceiveSms.decreaseUnreadNumbersByOne(getChatNumber(), 1, mContext);
								Intent intent = new Intent("torribexUserLogInAndOut");
								intent.putExtra("ActionType", UIActionReceiver.TYPE_MARK_READ);
								intent.putExtra("email", mChatNumber);
								intent.putExtra("password", new long[] { rawid.longValue() });
								mContext.sendBroadcast(intent);
								final ImageView iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
								iv_unread.setVisibility(View.INVISIBLE);
								item.put("SmsRead", 1);
							}
							item.put("IsPlaying", false);
							closeAudioPlayer();
							// Type 4 clips and clips of size 0 are not played; only the previous
							// player is closed.
							if (type != 4) {
								if (size > 0) {
									mPlayingAudioId = lid;
									setPlayingView(lid, true);
									playAudio(body);
								}
							}
						}
						break;
					}
				} else {
					if (UIUtil.sdcardIsAbsent()) {
						showToast(R.string.sdcard_removed);
					} else {

						// A download is requested only when bit 4 of the flag is set, nothing has
						// arrived yet and no request is pending. Example: flag 6 gives 6 & 4 = 4,
						// so it downloads; the isdowloading mark stops repeat taps until the cache
						// entry is rebuilt.
						boolean isDownloading = (Boolean) item.get("isdowloading");
						if ((((Integer) item.get("SmsFlag") & 4) == 4)
								&& progress == 0 && !isDownloading) {
							item.put("isdowloading", true);
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_DOWNLOAD_ATTACHMENT);
							intent.putExtra("AttchId", body);
							intent.putExtra("SmsId", lid);
							intent.putExtra("SmsAddress", mContext.getChatNumber());
							mContext.sendBroadcast(intent);
						}
					}
					Log.w(TAG, "File doesn't exist with sdcard state " + Environment.getExternalStorageState());
				}
			}
		});
		// The list does not save its own state, and stacking from the bottom keeps the newest
		// message in view.
		mListView.setSaveEnabled(false);
		mListView.setStackFromBottom(true);
	}

	/**
	 * 继续处理
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "ChatsBox - onResume()!");
	}

	/** 按下返回键，回到主界面 **/
	@Override
	public void onBackPressed() {
		// Before finishing, the main tab screen is brought to the front with the stored front
		// status, so the back key leads there rather than to the screen below in the stack.
		int status = mPrefs.getInt("StatusUIInFront", 0);
		Intent intent = new Intent(mContext.getApplication().getBaseContext(), TabMainFrame.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("StatusUIInFront", status);
		mContext.startActivity(intent);
		super.onBackPressed();
	}

	/** 关闭传感器、语音播放器及录音器 **/
	@Override
	public void onPause() {
		super.onPause();
		// Playback and any recording in progress stop when the screen pauses; a recording is
		// closed unsaved and with no cancel broadcast.
		unregisterSensorListener();
		Log.d(TAG, "ChatsBox - onPause()!");
		if (mMediaPlayer != null) {
			closeAudioPlayer();
		}
		if (mAudioRecorder != null) {
			closeAudioRecorder(true, false);
		}
	}

	/** 保存草稿并更新前后台状态 **/
	@Override
	public void onStop() {
		Log.d(TAG, "ChatsBox - onStop()!");
		// The shared "viewing" marker is removed only if the stored number is still this chat's.
		if (mChatNumber.equals(mPrefs.getString("phoneno", null))) {
			mPrefs.edit().remove("StatusChatsViewOn").commit();
		}
		// Text and picture drafts are saved under this chat's number, so openThread or
		// changeThread can restore them later.
		String draft = mSendEditText.getText().toString();
		mDrafts.edit().putString(mChatNumber, draft).commit();
		mDrafts.edit().putString(mChatNumber + "_pic", mSelectedImageFilePath).commit();
		if (mInputmm.isActive()) {
			mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
		}
		// The audio mode goes back to normal whenever the screen stops.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		// The server is told about the background state only when the whole task leaves the
		// screen, not when another screen of the app covers this one.
		if (UIUtil.isTaskSwitch2Background(mContext)) {
			UIUtil.notifyServerFrontBackStatus(mContext, 1);
		}
		super.onStop();
	}

	/** 处理选择图片及拍照的返回结果 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		// Request code 1 is the gallery: the file path is read from the "_data" column of the
		// returned content Uri and then shown as a thumbnail.
		case 1: // select picture
			if (resultCode == RESULT_OK) {
				// get the image path of the selected image which information is
				// returned in imageReturnedIntent Intent parameter.
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { "_data" };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				String filePath = "";
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							filePath = cursor.getString(columnIndex);
						}
					}
					cursor.close();
				}

				insertIntoTextBox(filePath, 1);
			}
			break;
		// Request code 3 is the camera: the photo is read from the fixed file cap_tmp.jpg under
		// torribex/torribex image on external storage and is inserted only if that file exists.
		case 3: // take picture
			if (resultCode == RESULT_OK) {
				File path = new File(Environment.getExternalStorageDirectory(), "torribex/torribex image");
				path.mkdirs();
				File file = new File(path, "cap_tmp.jpg");
				Log.d(TAG, "camera take path " + file.getAbsolutePath());
				if (file.exists()) {
					insertIntoTextBox(file.getAbsolutePath(), 1);
				}
			}
			mSendEditText.requestFocus();
			break;
		}
	}

	/** 将选定的图片缩放后插入到文本框中 **/
	private void insertIntoTextBox(String filePath, int protocolImage) {
		// The picture is shown as a 50 dp square thumbnail set as the input box's left compound
		// drawable; the send button, the delete key handler and the text watcher all test for that
		// drawable to tell whether a picture is attached.
		if (!UIUtil.isFileExists(filePath)) {
			showToast(R.string.open_image_failed);
		} else {
			int edge = UIUtil.getPixel(50, mContext);
			Bitmap scaleImage = UIUtil.scaleImage(filePath, edge, edge);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);
			bitmapDrawable.setBounds(0, 0, edge, edge);
			mSendEditText.setCompoundDrawablePadding(10);
			mSendEditText.setCompoundDrawables(bitmapDrawable, null, null, null);
			// The send button is enabled even with an empty box, since a picture alone can be
			// sent.
			mSendButton.setEnabled(true);
			mSendButton.setTextColor(Color.WHITE);
			// The path is kept for the send button and for the picture draft saved in onStop.
			mSelectedImageFilePath = filePath;

			// Image mode shortens the length limit to 60, because the text becomes the picture's
			// subject.
			changeToImageInputMode();
		}
	}

	/** 保存并上传附件的一段数据（语音分段上传） **/
	private void saveAndUploadPieceOfAttachment(String filePath, int protocol, byte[] buffer, long offset,
			boolean lastModify) {
		// The first piece (offset 0) creates the message row and keeps its id in mAttachmentId;
		// later pieces of the same recording reuse that id.
		long fileSize = 0;
		if (offset == 0) {
			mAttachmentId = TorribexService.mTabCollection.sendSms(getChatNumber(), filePath, "", protocol);
		}

		Log.d(TAG, "lastModify " + lastModify + " offset " + offset + " file size " + fileSize + " filePath " + filePath);
		// Each piece puts a fresh HideTask on the shared timer and replaces the map entries for
		// this id, so only the last task can be found by restartHideTimer.
		Timer hideTimer = mHideTimer;
		mTimerMap.put(mAttachmentId, hideTimer);
		HideTask hideTask = new HideTask(mContext, mAttachmentId);
		mTaskMap.put(mAttachmentId, hideTask);
		hideTimer.schedule(hideTask, HIDE_DELAY);

		// The piece broadcast carries the message id in "email", the chat number in "password",
		// the recording timestamp in "confirm", the byte offset and the raw bytes.
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_SEND_PIECES);
		intent.putExtra("email", mAttachmentId);
		intent.putExtra("password", getChatNumber());
		intent.putExtra("confirm", Long.toString(mAttachmentTimestamp));
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("OffsetFirst", offset);
		intent.putExtra("SmsBody", buffer);
		// Only the last piece carries the full file size and the name of the copy saved to the SD
		// card; earlier pieces send a size of 0.
		if (lastModify) {
			fileSize = UIUtil.getFileSize(filePath);
			intent.putExtra("SmsFileName", UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol));
		}
		intent.putExtra("ContentSize", fileSize);
		mContext.sendBroadcast(intent);
	}

	/** 上传附件 **/
	public void saveAndUploadAttachment(String filePath, String subject, int protocol) {
		// Pictures (protocol 1) are scaled to fit 600 by 800 and saved again unless already in the
		// app's own folder; voice clips (protocol 2) are copied; other protocols keep the given
		// path.
		if (!UIUtil.isFileExists(filePath)) {
			showToast(R.string.open_image_failed);
			return;
		}

		String savePath = filePath;
		switch (protocol) {
		case 1:
			if (!UIUtil.alreadyExistInQxinDirButNotTmpFile(filePath)) {
				Bitmap scaleImage = UIUtil.scaleImage(filePath, 600, 800);
				savePath = UIUtil.saveImageToSDCard(scaleImage, mContext, false);
				if (scaleImage != null) {
					scaleImage.recycle();
				}
			}
			break;
		case 2:
			savePath = UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol);
			break;
		}

		// A null save path means the copy failed; the message row is not created.
		if (savePath == null) {
			Toast.makeText(mContext, R.string.send_image_failed, Toast.LENGTH_LONG).show();
			return;
		}

		// The row is inserted and the list refreshed first, so the new bubble is visible while the
		// upload request goes out.
		Long lid = TorribexService.mTabCollection.sendSms(getChatNumber(), savePath, subject, protocol);
		refreshCursor(true);

		Timer hideTimer = mHideTimer;
		mTimerMap.put(lid, hideTimer);
		HideTask hideTask = new HideTask(mContext, lid);
		mTaskMap.put(lid, hideTask);
		hideTimer.schedule(hideTask, HIDE_DELAY);

		notifyAttachmentSend(lid, getChatNumber(), savePath, subject, protocol);
	}

	/** 创建消息长按的上下文菜单 **/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// mSelectedItem was set by the long-click listener just before the menu opens; a missing
		// protocol counts as text.
		if (mSelectedItem != null) {
			Integer protocol = (Integer) mSelectedItem.get("SmsProtocol");
			if (protocol == null) {
				protocol = 0;
			}

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(protocol == 0 ? R.menu.chats_context_menu : R.menu.chatsattach_context_menu,
					menu);
			menu.setHeaderTitle(R.string.menu_operation);

			if (protocol >= 1) {
				MenuItem mitem = menu.findItem(R.id.item_forward_attachment);

				Long progress = (Long) mSelectedItem.get("SmsProgress");
				Long size = (Long) mSelectedItem.get("ContentSize");
				int type = (Integer) mSelectedItem.get("SmsType");

				// For attachments, forwarding is hidden until the transfer is complete unless the
				// type is 5, and also when the picture failed to open.
				if (progress < size && type != 5) {
					mitem.setVisible(false);
				}

				Boolean openResult = (Boolean) mSelectedItem.get("OpenResult");
				if (openResult == null) {
					openResult = true;
				}

				if (!openResult) {
					mitem.setVisible(false);
				}
			} else {
				// For text, a message of type 5 gets the resend item shown.
				if (((Integer) mSelectedItem.get("SmsType")).intValue() == 5) {
					MenuItem mitem = menu.findItem(R.id.item_resend);
					mitem.setVisible(true);
				}
			}
		}
	}

	/** 创建Menu选择 **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chatsbox, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** 与上面Menu相对应，切换 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOn;
		switch (item.getItemId()) {
		// The value is captured before toggling, so the title names the state just left. Example:
		// with the speaker on, one tap turns it off and the item then reads speaker_on.
		case R.id.item_speaker_onoff:
			isOn = mIsSpeakerOn;
			Log.d(TAG, "isSpeakerphoneOn() from " + isOn + " to " + !isOn);
			changeSpeakerMode();
			item.setTitle(isOn ? R.string.speaker_on : R.string.speaker_off);
			return true;
		case R.id.item_add_facial:
			// After showDialog the window is tied to the input box's token as an attached dialog;
			// FLAG_ALT_FOCUSABLE_IM on a focusable window lets it sit above the soft keyboard
			// without needing it.
			showDialog(FACIAL_DIALOG);
			Window w = mFacialDialog.getWindow();
			WindowManager.LayoutParams attrsList = w.getAttributes();
			attrsList.token = mSendEditText.getWindowToken();
			attrsList.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			w.setAttributes(attrsList);
			w.addFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 处理上下文菜单选项，如重发、复制、转发、删除 **/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Resend, copy, forward and remove all act on mSelectedItem from the last long press.
		case R.id.item_resend:
			resendTextSms();
			return true;
		case R.id.item_copy:
			if (mSelectedItem != null) {
				mClipboard.setText(mSelectedItem.get("SmsBody").toString());
			}
			return true;
		case R.id.item_forward:
			Intent intent = new Intent(mContext, NewFavoritesView.class);
			intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
			intent.putExtra("SmsProtocol", (Integer) mSelectedItem.get("SmsProtocol"));
			intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
			intent.putExtra("IsOnLine", mOnLine);
			mContext.startActivity(intent);
			return true;
		case R.id.item_remove_sms:
			// The confirmation dialog is built once and reused; its OK button calls
			// removeCurrentSms, which reads mSelectedItem at the time of the click.
			if (mConfirmDialog == null) {
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_remove).setMessage(R.string.msg_remove)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								removeCurrentSms();
							}
						}).setNegativeButton(R.string.button_cancel, null);
				mConfirmDialog = builder.create();
			}
			mConfirmDialog.show();
			return true;
		case R.id.item_forward_attachment:
			// One menu item does two jobs, chosen by its title: with the menu_forward text it
			// forwards, otherwise it starts a download.
			if (item.getTitle().equals(mContext.getText(R.string.menu_forward))) {
				intent = new Intent(mContext, NewFavoritesView.class);
				intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
				intent.putExtra("SmsProtocol", (Integer) mSelectedItem.get("SmsProtocol"));
				intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
				intent.putExtra("SmsSubject", (String) mSelectedItem.get("SmsSubject"));
				intent.putExtra("IsOnLine", mOnLine);
				mContext.startActivity(intent);
			} else {
				Log.d(TAG, "perform download!");
				View view = (View) mSelectedItem.get("View");
				int type = (Integer) mSelectedItem.get("SmsType");
				String body = (String) mSelectedItem.get("SmsBody");
				long lid = (Long) mSelectedItem.get("SmsId");
				final TextView tv_tip = (TextView) view.findViewById(R.id.tv_tip);
				// Only incoming pictures (type 1) that still need downloading are requested; if
				// the tip already begins with the downloading text, nothing more is sent.
				if (type == 1) {
					if (UIUtil.checkNeedDownload(body)) {
						if (tv_tip.getText().toString().startsWith(mContext.getString(R.string.downloading))) {
							return true;
						}
						tv_tip.setText(mContext.getText(R.string.downloading) + "(0%)");
						String suffix = (String) mSelectedItem.get("SmsSubject");
						// The suffix is the subject's text after its last dot, and "jpeg" becomes
						// "jpg". Example: "photo.jpeg" gives "jpg"; a subject with no dot gives
						// the whole subject.
						suffix = suffix.substring(suffix.lastIndexOf(".") + 1);
						Log.d(TAG, "subject " + mSelectedItem.get("SmsSubject") + " suffix " + suffix);
						if (suffix.equals("jpeg")) {
							suffix = "jpg";
						}
						intent = new Intent("torribexUserLogInAndOut");
						intent.putExtra("ActionType", UIActionReceiver.TYPE_DOWNLOAD_IMAGE);
						intent.putExtra("email", lid);
						intent.putExtra("password", suffix);
						intent.putExtra("confirm", body);
						mContext.sendBroadcast(intent);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** 重发消息 **/
	private void resendTextSms() {
		// Marks the row for resending in the table, shows the sending state at once, schedules its
		// HideTask and sends the stored body again under the same id.
		Long lid = (Long) mSelectedItem.get("SmsId");
		String smsBody = (String) mSelectedItem.get("SmsBody");

		TorribexService.mTabCollection.resendSms(lid);
		changeItemStatus(mSelectedItem, 4, lid);
		Timer hideTimer = mHideTimer;
		mTimerMap.put(lid, hideTimer);
		HideTask hideTask = new HideTask(mContext, lid);
		mTaskMap.put(lid, hideTask);
		hideTimer.schedule(hideTask, HIDE_DELAY);

		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_SEND_SMS);
		intent.putExtra("email", lid);
		intent.putExtra("password", getChatNumber());
		intent.putExtra("confirm", smsBody);
		mContext.sendBroadcast(intent);
	}

	/** 改变当前消息的状态 **/
	private void changeItemStatus(HashMap<String, Object> item, int type, Long lid) {
		// The cached type is always updated, but the view is changed only while it is still bound
		// to this id, since the list reuses row views; only type 4 has a visual update.
		item.put("SmsType", type);
		View view = (View) item.get("View");
		boolean visible = lid.equals(Long.parseLong(view.getContentDescription().toString()));
		if (view != null && visible) {
			TextView statusTV = (TextView) view.findViewById(R.id.tv_status);
			ImageView statusIV = (ImageView) view.findViewById(R.id.img_sms_status);
			switch (type) {
			case 4:
				statusTV.setVisibility(View.VISIBLE);
				statusTV.setText(R.string.status_sms_sending);
				statusIV.setImageResource(R.drawable.q_sending_l);
				break;
			}
		}
	}

	private void removeCurrentSms() {
		// The remove request says whether the transfer had finished (progress equal to size) and,
		// for attachments, adds the file path and subject; the entry leaves the cache at once.
		long lid = Long.parseLong(mSelectedItem.get("SmsId").toString());
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_REMOVE_SMS);
		intent.putExtra("email", lid);
		intent.putExtra("password", getChatNumber());
		intent.putExtra("SmsProgress", ((Long) mSelectedItem.get("SmsProgress")).equals(mSelectedItem.get("ContentSize")));
		if (((Integer) mSelectedItem.get("SmsProtocol")).intValue() >= 1) {
			intent.putExtra("confirm", (String) mSelectedItem.get("SmsBody"));
			intent.putExtra("par4", (String) mSelectedItem.get("SmsSubject"));
		}
		mContext.sendBroadcast(intent);
		mItemMap.remove(lid);
		mSelectedItem = null;
	}

	/** 添加表情 **/
	protected void addEmoticonAt(int pos) {
		// In text or image mode the emoticon's code text is inserted at the cursor with an
		// ImageSpan over it, so the box shows the picture but sends the code; in voice mode the
		// code is sent at once as a message.
		if (mTextAndImageInputMode) {
			SpannableString ss = new SpannableString(StringUtil.EMOTICON_TEXT[pos]);
			Drawable d = mContext.getResources().getDrawable(StringUtil.EMOTICON_DRAW[pos]);
			d.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH,
					mContext));
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start = mSendEditText.getSelectionStart();
			mSendEditText.getEditableText().insert(start, ss);
		} else {
			sendTextSms(StringUtil.EMOTICON_TEXT[pos]);
			scrollToBottom();
		}
	}

	/** 显示整个消息列表 **/
	private void showWholeThreadView() {
		Log.d(TAG, "showWholeThreadView() - open thread no " + getChatNumber());
		// Setting the content view replaces every view, and the timer and task maps are cleared;
		// tasks already scheduled on mHideTimer still fire but can no longer be restarted.
		setContentView(R.layout.list_messages);
		mTimerMap.clear();
		mTaskMap.clear();

		mListView = (ListView) findViewById(R.id.lv_message);

		mOuterLayout = (RelativeLayout) findViewById(R.id.rl_outer);
		mHeaderGap = (TextView) findViewById(R.id.tv_header_gap);
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mHeaderShadowTextView = (TextView) findViewById(R.id.tv_header_shadow);
		mSendEditText = (EditText) findViewById(R.id.et_send);
		mSendButton = (Button) findViewById(R.id.bt_send);
		mUploadImageView = (ImageView) findViewById(R.id.image_upload);
		mBackButton = (Button) findViewById(R.id.bt_left);

		mMicRemainSecondsTextView = (TextView) findViewById(R.id.tv_remain_counter);
		mAudioRecorderRL = (RelativeLayout) findViewById(R.id.rl_audio_recorder);
		mMicVolumnImageView = (ImageView) findViewById(R.id.iv_audio);
		// This touch listener only logs the position and returns false, so the touch is not
		// consumed.
		mMicVolumnImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent me) {
				Log.d(TAG, "MotionEvent " + me.getX() + " " + me.getY());
				return false;
			}
		});
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});

		mTextInputRL = (RelativeLayout) findViewById(R.id.rl_input);
		mMicInputRL = (RelativeLayout) findViewById(R.id.rl_audio_input);
		mMicInputTextView = (TextView) findViewById(R.id.tv_mic_text);
		mMicInputTextView.setText(R.string.press_to_talk);

		mMicInputButton = (ImageView) findViewById(R.id.bt_audio);
		// The handler runs for every touch event, including moves: over the recorder panel it
		// shows the cancel icon, elsewhere the current volume level; returning true keeps the
		// whole gesture on this view.
		mMicInputButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (UIUtil.sdcardIsAbsent()) {
					mIsAudioRecorderOn = false;
					showToast(R.string.sdcard_failed);
				} else {
					if (mAudioRecorderRL != null) {
						if (isInTheSquare(mAudioRecorderRL, event)) {
							mMicVolumnImageView.setImageResource(R.drawable.mic_cancel);
						} else {
							displayAudioVolumeChange();
						}
					}

					switch (event.getAction()) {
					// A press cancels and drops micEndTimer before opening the recorder.
					case MotionEvent.ACTION_DOWN:
						if (micEndTimer != null) {
							micEndTimer.cancel();
							micEndTimer = null;
						}
						openAudioRecorder();
						break;
					// Lifting the finger over the recorder panel cancels the clip; lifting it
					// anywhere else saves it.
					case MotionEvent.ACTION_UP:
						boolean isCanceled = isInTheSquare(mAudioRecorderRL, event);
						closeAudioRecorder(!isCanceled, isCanceled);
						break;
					}
				}
				return true;
			}
		});
		mSendEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap in the box resets the remembered cursor position, so the delete key's
				// picture check starts over.
				mLastSelectionStart = -1;
			}
		});

		// The length watcher starts with text mode's limit of 600; the change methods below set it
		// to 600 or 60 as the mode changes.
		mSendETTextWatcher = new MyMaxLengthTextWatcher(mContext, 600, String.format(
				mContext.getString(R.string.max_length_limit_different), 300, 600), false);
		mSendEditText.addTextChangedListener(mSendETTextWatcher);
		mSendEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Alter the text box color based on empty or not.
				boolean isAvailable = arg0.length() > 0 || mSendEditText.getCompoundDrawables()[0] != null;

				mSendButton.setEnabled(isAvailable);
				mSendButton.setTextColor(isAvailable ? Color.WHITE : Color.GRAY);
			}
		});

		mSendButton.setTextColor(Color.GRAY);

		mSendEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actioncode, KeyEvent arg2) {
				Log.d(TAG, "Editor Action code " + actioncode);
				// The action code is tested as a bit mask, so 6 (IME_ACTION_DONE) also passes,
				// since 6 & 4 = 4; returning false leaves the editor's own handling in place.
				if ((actioncode & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {
					mSendButton.performClick();
					mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
				}
				return false;
			}
		});
		mSendEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				// The picture prompt needs the cursor at 0 on two key events in a row. Example:
				// with one character left, DEL's down event sees 1, the up event sees 0 after 1,
				// and only the next DEL asks to delete the picture.
				if (keyCode == KeyEvent.KEYCODE_DEL && mSendEditText.getSelectionStart() == 0
						&& mLastSelectionStart <= 0) {
					Log.d(TAG, "KeyCode is " + keyCode);
					if (mSendEditText.getCompoundDrawables()[0] != null) {
						showDialog(CONFIRM_DELETE_PICTURE_DIALOG);
					}
				}
				mLastSelectionStart = mSendEditText.getSelectionStart();
				return false;
			}
		});

		// The opening mode follows the intent: protocol 2 starts in voice input, anything else in
		// text input.
		int protocolmode = getIntent().getIntExtra("SmsProtocol", 0);
		if (protocolmode == 2) {
			changeToAudioInputMode();
		} else {
			changeToTextInputMode();
		}

		mUploadImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The attachment panel's views and animations are looked up on the first tap only;
				// closeSelectList checks for null, so it works before that tap.
				if (mSelectList == null) {
					mSelectList = (LinearLayout) mContext.findViewById(R.id.ll_select);
					mSlideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in);
					mSlideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.transparent_out);
					RelativeLayout emoticonRL = (RelativeLayout) mSelectList.findViewById(R.id.rl_emoticon);
					emoticonRL.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The emoticon dialog is shown and attached to the input box's window
							// the same way as from the options menu.
							emoticonIV.setPressed(true);
							showDialog(FACIAL_DIALOG);
							Window w = mFacialDialog.getWindow();
							WindowManager.LayoutParams attrsList = w.getAttributes();
							attrsList.token = mSendEditText.getWindowToken();
							attrsList.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
							w.setAttributes(attrsList);
							w.addFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							closeSelectList();
						}
					});
					emoticonIV = (ImageView) mSelectList.findViewById(R.id.iv_emoji);
					photoIV = (ImageView) mSelectList.findViewById(R.id.iv_photo);
					RelativeLayout photoRl = (RelativeLayout) mSelectList.findViewById(R.id.rl_photo);
					photoRl.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							photoIV.setPressed(true);
							showDialog(OPEN_PICTURE_DIALOG);
							closeSelectList();
						}
					});
					mTextMicSelectRL = (RelativeLayout) mSelectList.findViewById(R.id.rl_mic_text);
					textMicImageView = (ImageView) mSelectList.findViewById(R.id.iv_mic_text);
					textMicSelectTextView = (TextView) mSelectList.findViewById(R.id.tv_mic_text);
					mTextMicSelectRL.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							textMicImageView.setPressed(true);
							// Switching back to text mode also focuses the box and shows the
							// keyboard.
							changeTextMicInputMode();
							if (mTextAndImageInputMode) {
								mSendEditText.requestFocus();
								mInputmm.showSoftInput(mSendEditText, 0);
							}
						}
					});
				}

				if (mSelectList.getVisibility() == View.VISIBLE) {
					closeSelectList();
				} else {
					// The switch button shows the mode it will change to: a microphone while in
					// text mode, a text icon while in voice mode.
					textMicImageView.setImageResource(mTextAndImageInputMode ? R.drawable.custom_mic_icon
							: R.drawable.custom_text_icon);
					textMicSelectTextView.setText(mTextAndImageInputMode ? R.string.attach_mic : R.string.attach_text);
					mSelectList.startAnimation(mSlideInAnimation);
					mSelectList.setVisibility(View.VISIBLE);
				}
			}
		});
		mHeaderTextView.setText(getChatName());
		mHeaderShadowTextView.setText(getChatName());

		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With a picture attached the typed text is its subject, or the share_image string
				// if empty; after the upload the picture and text are cleared. Otherwise non-empty
				// text is sent and the box cleared.
				if (mSendEditText.getCompoundDrawables()[0] != null) {
					String subject = mSendEditText.getText().toString();
					Log.d(TAG, "Send Image " + mSelectedImageFilePath + " with subject " + subject);
					if (subject.length() == 0) {
						subject = getString(R.string.share_image);
					}
					saveAndUploadAttachment(mSelectedImageFilePath, subject, 1);
					clearImageAndChange2TextMode(true);
				} else {
					if (mSendEditText.getText().length() > 0) {
						sendTextSms(mSendEditText.getText().toString());
						mSendEditText.setText("");
					}
				}
				scrollToBottom();
			}
		});
	}

	private void scrollToBottom() {
		// Posted to run after the list has taken in the new data. Example: header plus 20 rows
		// gives an adapter count of 20, and list position 20 is the last row because the header is
		// position 0.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mAdapter.getCount());
			}
		});
	}

	/** 清除已选图片并切换为文本模式，可选清空输入框 **/
	private void clearImageAndChange2TextMode(boolean clear) {
		// Clearing the left drawable is what takes the input out of picture mode for the send
		// button and the delete handler.
		mSelectedImageFilePath = "";
		mSendEditText.setCompoundDrawables(null, null, null, null);
		if (clear) {
			mSendEditText.setText("");
		}
		changeToTextInputMode();
	}

	/**
	 * 发送文本消息
	 * 
	 * @param smsBody
	 */
	private void sendTextSms(String smsBody) {
		// Text that trims to nothing sends nothing.
		String s = smsBody == null ? "" : StringUtil.customTrim(smsBody);
		if (s.length() == 0) {
			return;
		}

		mForwardSms = "";
		// The row is inserted first and the list rebuilt, then the hide task is scheduled and the
		// send broadcast carries the id, chat number and trimmed text.
		long lid = TorribexService.mTabCollection.sendSms(mChatNumber, s, "", 0);

		refreshCursor(true);
		Timer hideTimer = mHideTimer;
		mTimerMap.put(lid, hideTimer);
		HideTask hideTask = new HideTask(mContext, lid);
		mTaskMap.put(lid, hideTask);
		hideTimer.schedule(hideTask, HIDE_DELAY);

		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_SEND_SMS);
		intent.putExtra("email", lid);
		intent.putExtra("password", getChatNumber());
		intent.putExtra("confirm", s);
		mContext.sendBroadcast(intent);
	}

	/** 在文本与语音输入模式之间切换 **/
	private void changeTextMicInputMode() {
		if (mTextAndImageInputMode) {
			changeToAudioInputMode();
		} else {
			changeToTextInputMode();
		}
	}

	/** 改变为图片输入模式 **/
	private void changeToImageInputMode() {
		// Image mode keeps text input visible; the flag stays true, so emoticons still go into the
		// box as part of the subject.
		mSendEditText.setPadding(paddingLeft, padding, padding, padding);
		mSendEditText.setHint(R.string.hint_input_image);
		mTextAndImageInputMode = true;
		mSendETTextWatcher.changeParameters(60, String.format(mContext.getString(R.string.max_length_limit_different), 30,
				60), false);
		mMicInputRL.setVisibility(View.INVISIBLE);
		mTextInputRL.setVisibility(View.VISIBLE);
		closeSelectList();
	}

	/** 改变为文本输入模式 **/
	private void changeToTextInputMode() {
		// Text mode uses the smaller top and bottom padding and the 600-character limit.
		mSendEditText.setPadding(paddingLeft, paddingTopNoImage, padding, paddingBottomNoImage);
		mSendEditText.setHint(R.string.hint_input_sms);
		mTextAndImageInputMode = true;
		mSendETTextWatcher.changeParameters(600, String.format(mContext.getString(R.string.max_length_limit_different),
				300, 600), false);
		mMicInputRL.setVisibility(View.INVISIBLE);
		mTextInputRL.setVisibility(View.VISIBLE);
		closeSelectList();
	}

	/** 改变为语音输入模式 **/
	private void changeToAudioInputMode() {
		// Voice mode hides the text row and the keyboard and shows the push-to-talk button.
		mTextAndImageInputMode = false;
		mMicInputRL.setVisibility(View.VISIBLE);
		mTextInputRL.setVisibility(View.INVISIBLE);
		mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
		closeSelectList();
	}

	/** 关闭附件选择列表 **/
	private void closeSelectList() {
		// The slide-out runs only when the panel is open, so repeated calls do nothing.
		if (mSelectList != null && mSelectList.getVisibility() == View.VISIBLE) {
			mSelectList.startAnimation(mSlideOutAnimation);
			mSelectList.setVisibility(View.INVISIBLE);
		}
	}

	/** 根据录音音量更新麦克风图标 **/
	private void displayAudioVolumeChange() {
		if (mAudioRecorder != null) {
			// getMaxAmplitude gives the peak since the previous call, scaled to levels 0 to 4.
			// Example: 20000 × 5 / 32767 = 3 picks mic_4; a full 32767 gives 5, capped at 4.
			int maxAmplitude = mAudioRecorder.getMaxAmplitude();
			int level = Math.min(maxAmplitude * 5 / MAX_AMPLITUDE, 4);
			mMicVolumnImageView.setImageResource(mMicVolume[level]);
		}
	}

	/** 改变音量模式 **/
	private void changeSpeakerMode() {
		// "Speaker" here switches the music stream between full and half volume. Example: a
		// maximum of 15 gives 15 or 7.
		Log.d(TAG, "Change Speaker Mode to " + !mIsSpeakerOn);
		mIsSpeakerOn = !mIsSpeakerOn;
		showToast(mIsSpeakerOn ? R.string.speaker_on : R.string.speaker_off);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mIsSpeakerOn ? maxVolume : maxVolume / 2, 0);
	}

	/** 打开录音器开始录音 **/
	private void openAudioRecorder() {

		// The flag stops a second start while recording; it is cleared again if the SD card is
		// missing.
		if (!mIsAudioRecorderOn) {
			mIsAudioRecorderOn = true;
			scrollToBottom();
			closeAudioPlayer();

			if (UIUtil.sdcardIsAbsent()) {
				mIsAudioRecorderOn = false;
				showToast(R.string.sdcard_failed);
				return;
			}

			// A new recorder writes AMR narrow-band to the temp path and stops itself at
			// MAX_DURATION, 60 seconds; the info listener then closes and saves the clip.
			if (mAudioRecorder == null) {
				mMicVolumnImageView.setVisibility(View.VISIBLE);
				mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
				mMicInputTextView.setText(R.string.release_stop_talk);
				mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn2);
				mAudioRecorder = new MediaRecorder();
				mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mAudioRecorder.setOutputFile(UIUtil.getAudioTempFilePath());
				mAudioRecorder.setMaxDuration(MAX_DURATION);
				mAudioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

					@Override
					public void onInfo(MediaRecorder arg0, int what, int extra) {
						switch (what) {
						case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
							Log.d(TAG, "1 min reached!");
							closeAudioRecorder(true, false);
							scrollToBottom();
							break;
						}
					}
				});
			}

			try {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioRecorder.prepare();
				mAudioRecorder.start();
				Log.d(TAG, "Open Audio Recorder!");

				// A new record timer is made for each recording, because closeAudioRecorder
				// cancels the old one, and a cancelled Timer cannot schedule again.
				recordTimer = new Timer();
				// 每2秒上传一段录音
				recordTimer.schedule(new RecordTimerTask(), 2000);

				if (endCounterTimer != null) {
					endCounterTimer.cancel();
					endCounterTimer = null;
				}
				// The countdown starts at WILL_END_DURATION, 50 seconds, with 10 seconds left to
				// show.
				endCounterTimer = new Timer();
				endCounterTimer.schedule(new EndCounterTimerTask(), WILL_END_DURATION);
				mMicRemainSeconds = 10;
			} catch (Exception e) {
				e.printStackTrace();
				closeAudioRecorder(false, false);
			}
		}
	}

	/**
	 * 录取部分语音
	 * @param isEnd 是否结束了
	 */
	void recordCurrentPartAudio(boolean isEnd) {
		// A periodic run after the recorder closed finds recordTimer null and stops; the final
		// call from closeAudioRecorder passes isEnd and still reads the rest.
		if (!isEnd && recordTimer == null) {
			return; // 录音已关闭
		}
		try (RandomAccessFile raf = new RandomAccessFile(UIUtil.getAudioTempFilePath(), "r")) {
			Log.d(TAG, "Record CurrentPartAudio offset " + mAttachmentOffset + " isEnd " + isEnd);

			long endOffsize = raf.length();
			// Nothing is sent when the file has not grown past the last offset.
			if (endOffsize <= 0 || endOffsize <= mAttachmentOffset) {
				Log.w(TAG, "Record output is not updated with file size " + endOffsize + " last offset " + mAttachmentOffset);
			} else {
				// Non-final pieces hold back the last byte. Example: a 1200-byte file at offset 0
				// sends bytes 0 to 1198 and moves the offset to 1199; the final call sends the
				// rest.
				if (endOffsize > mAttachmentOffset + 1 && !isEnd) {
					endOffsize--;
				}
				byte[] buffer = new byte[(int) (endOffsize - mAttachmentOffset)];
				raf.seek(mAttachmentOffset);
				raf.read(buffer, 0, buffer.length);
				arros.write(buffer);
				// The timestamp is taken with the first piece and identifies the recording in each
				// piece and in any cancel request.
				if (mAttachmentOffset == 0) {
					mAttachmentTimestamp = System.currentTimeMillis();
				}
				saveAndUploadPieceOfAttachment(UIUtil.getAudioTempFilePath(), 2, buffer,
						mAttachmentOffset, isEnd);
				mAttachmentOffset = (int) endOffsize;
			}
			// The next piece is read two seconds later; after the final piece, the id and offset
			// are reset for the next recording.
			if (!isEnd) {
				recordTimer.schedule(new RecordTimerTask(), 2000);
			} else {
				mAttachmentId = -1;
				mAttachmentOffset = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Record Audio File failed!", e);
		}
	}

	/** 关闭录音器 **/
	private void closeAudioRecorder(boolean isSave, boolean isCanceled) {
		Log.d(TAG, "closeAudioRecorder isSave " + isSave);
		try {
			// Closing happens only while the recorder flag is on, so repeated calls do nothing.
			if (mIsAudioRecorderOn) {
				mIsAudioRecorderOn = false;
				if (mAudioRecorder != null) {
					try {
						// MediaRecorder.stop throws a RuntimeException when stopped right after
						// start with no data, yet release is still needed afterwards.
						mAudioRecorder.stop();
					} catch (RuntimeException e) {
						// 未开始或未录到数据时停止会抛出，录音器仍须释放
					}
					mAudioRecorder.release();
					mAudioRecorder = null;
					// The timers are cancelled before the final read so that no periodic piece
					// runs after the last one.
					if (recordTimer != null) {
						recordTimer.cancel();
						recordTimer = null;
					}
					if (endCounterTimer != null) {
						endCounterTimer.cancel();
						endCounterTimer = null;
					}
					mMicInputTextView.setText(R.string.press_to_talk);
					mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn);

					if (isSave) {
						// A clip counts only if UIUtil.getFileDuration reports more than 1; the
						// final piece then goes out. Shorter clips show the warning icon, which a
						// broadcast sent 800 ms later from the timer thread hides.
						if (UIUtil.getFileDuration(2, UIUtil.getAudioTempFilePath()) > 1) {
							hideAudioMicImageView();
							Log.d(TAG, "Active call recordCurrentPartAudio");
							recordCurrentPartAudio(true);
						} else {
							mMicVolumnImageView.setImageResource(R.drawable.mic_warning);
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									mContext.sendBroadcast(new Intent("torribexActionHideAudioImageView"));
								}
							}, 800);
						}
					} else {
						hideAudioMicImageView();
						// If pieces were already sent for this recording, a cancel request is sent
						// with its id and timestamp.
						if (isCanceled && mAttachmentId > -1) {
							Intent intent = new Intent("torribexUserLogInAndOut");
							intent.putExtra("ActionType", UIActionReceiver.TYPE_CANCEL_AUDIO);
							intent.putExtra("SmsId", mAttachmentId);
							intent.putExtra("SmsAddress", getChatNumber());
							intent.putExtra("SmsFileName", Long.toString(mAttachmentTimestamp));
							mContext.sendBroadcast(intent);
						}
					}
					mAttachmentOffset = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "closeAudioRecorder", e);
		}
	}

	/**  关闭传感器 **/
	private void unregisterSensorListener() {
		// The flag prevents registering twice and unregistering a listener that was never
		// registered.
		if (mIsSensorListenerRegistered) {
			mIsSensorListenerRegistered = false;
			mSensorManager.unregisterListener(this);
		}
	}

	/** 打开传感器监听 **/
	private void registerSensorListener() {
		if (!mIsSensorListenerRegistered) {
			mIsSensorListenerRegistered = true;
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**  播放语音 **/
	private void playAudio(String path) {
		// Each play starts a fresh MediaPlayer and turns on the proximity sensor; onSensorChanged
		// removes the sensor again once nothing is playing.
		try {
			registerSensorListener();
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			// With the music stream at volume 0 the player's own volume is set to 0 as well;
			// otherwise its default is kept.
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume == 0)
				mMediaPlayer.setVolume(volume, volume);
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					closeAudioPlayer();
				}
			});
			// prepare runs synchronously on the UI thread; an IOException is logged and no clip
			// plays.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "playAudio prepare() failed", e);
		}
	}

	/** 关闭语音播放器 **/
	private void closeAudioPlayer() {
		// The bubble's stop icon is switched back and its cached IsPlaying cleared before the
		// player is released, so a row bound later shows the idle icon.
		unregisterSensorListener();
		if (mPlayingAudioId != -1) {
			setPlayingView(mPlayingAudioId, false);
			HashMap<String, Object> item = mItemMap.get(mPlayingAudioId);
			if (item != null) {
				item.put("IsPlaying", false);
			}
			mPlayingAudioId = -1;
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/** 为当前的ChatsBoxer设置号码 **/
	public void setChatNumber(String mChatNumber) {
		this.mChatNumber = mChatNumber;
	}

	/** 获取当前ChatsBoxer的号码 **/
	public String getChatNumber() {
		return this.mChatNumber;
	}

	/**
	 * Status updates for other chats are ignored; each id in the array is checked against the
	 * cache and its bound view, and status indexes Sms.STATUS_TYPE_ARR and its matching arrays.
	 */
	public void updateSmsStatus(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		int source = intent.getIntExtra("SmsSource", 0);
		if (!number.equals(getChatNumber())) {
			Log.w(TAG, "Not fit sms address for update status " + number);
			return;
		}
		long lid[] = intent.getLongArrayExtra("SmsId");
		int status = intent.getIntExtra("SmsProgress", -1);

		for (long id : lid) {
			HashMap<String, Object> item = mItemMap.get(id);
			// An id not in the cache reloads the rows while keeping the cached entries.
			if (item == null) {
				Log.d(TAG, "Invalid sms id, no item found or visiable! " + id + " " + status);
				refreshCursor(false);
			} else {
				Long progress = (Long) item.get("SmsProgress");
				Long size = (Long) item.get("ContentSize");
				int protocol = (Integer) item.get("SmsProtocol");
				View smsView = (View) item.get("View");
				boolean visiable = id == Long.parseLong(smsView.getContentDescription().toString());
				if (smsView != null && visiable) {
					// Each visible update starts the hide delay again, so the status label stays
					// for another 3 seconds.
					restartHideTimer(id);
					Log.d(TAG, "update sms status " + status + " id " + id + " type " + Sms.STATUS_TYPE_ARR[status]);
					TextView statusTV = (TextView) smsView.findViewById(R.id.tv_status);
					ImageView iv = (ImageView) smsView.findViewById(R.id.img_sms_status);

					int type = (Integer) item.get("SmsType");

					ViewGroup smsRL = (ViewGroup) smsView.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);

					// While the row is still type 4 a status below 2 sets its type and label from
					// the Sms arrays; source 1 shows the private-mail icon instead of the status
					// icon.
					if (status < 2 && type == 4) { // type is sending status from relay server
						Log.d(TAG, "< 2");
						item.put("SmsSource", source);
						item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
						Log.d(TAG, "Sms status text " + Sms.STATUS_TEXT_ARR[status]);
						statusTV.setVisibility(View.VISIBLE);
						statusTV.setText(Sms.STATUS_TEXT_ARR[status]);
						statusTV.append(" ");
						if (source == 1)
							iv.setImageResource(R.drawable.q_private_mail_l);
						else
							iv.setImageResource(Sms.STATUS_LARGE_ICON_ARR[status]);
						if (protocol >= 1 && status == 0) {
							hideTipTextView(smsRL);
						}
					} else {
						Log.d(TAG, "Status >=2 status " + status + " progress " + progress + " size " + size + " protocol " + protocol);
						// Status 2 turns a finished row into delivered (type 8), but never
						// replaces a label that already says read.
						if (status == 2 && Sms.isSendingFinish(protocol, progress, size)
								&& type != 8) {
							if (statusTV.getText().equals(mContext.getString(R.string.status_sms_read))) {
								// 已显示已读状态时不再改为送达
							} else {
								Log.d(TAG, "update deliveray status");
								statusTV.setVisibility(View.VISIBLE);
								statusTV.setText(R.string.status_sms_delivery);
								statusTV.append(" ");
								iv.setImageResource(R.drawable.q_delivery_l);
								item.put("SmsType", 8);
							}
						} else if (status == 3) {
							statusTV.setVisibility(View.VISIBLE);
							statusTV.setText(R.string.status_sms_read);
							statusTV.append(" ");
							iv.setImageResource(R.drawable.q_read_l);
							item.put("SmsRead", 1);
							item.put("SmsType", 8);
						} else if (status == 1 && protocol == 2) {
							// show audio play icon
							refreshCursor(true);
							return;
						}
						if (protocol >= 1 && progress.equals(size)) {
							hideTipTextView(smsRL);
						}
					}
				} else {
					// For a row not on screen only the cache is changed; bindView shows the change
					// on the next bind.
					Log.w(TAG, "refreshSmsStatus() - view is invisible id " + id + " status " + status);
					item.put("SmsSource", source);
					item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
					if (status == 3) {
						item.put("SmsRead", 1);
					}
				}
			}
		}

	}

	/** 请求加载更多历史记录 **/
	private void openMoreRecords(boolean isMore) {
		// The request carries mMaxId, the global_id of the oldest row loaded, and the ismore flag
		// that loadMoreConversation later reads.
		showToast(R.string.status_loading);
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_LOAD_MORE_SMS);
		intent.putExtra("SmsAddress", getChatNumber());
		intent.putExtra("MaxId", mMaxId);
		intent.putExtra("ismore", isMore);
		mContext.sendBroadcast(intent);
	}

	/**刷新Cursor游标 **/
	public void refreshCursor(boolean needClean) {
		// Needs the service as openThread does; otherwise the Activity closes.
		if (!mRunnings.contains("Active") || TorribexService.mTabCollection == null) {
			Log.e(TAG, "Service is stopped, wait!");
			finish();
			return;
		}
		// A clean refresh clears the cache, so every row is read from the table again and the time
		// lines are decided anew; without it, cached state such as progress stays.
		if (needClean) {
			mLastTimeStamp = 0;
			if (mItemMap != null) {
				mItemMap.clear();
			}
		}
		int totalCount = TorribexService.mTabCollection.getWholeThreadCount(getChatNumber());
		Cursor cur = TorribexService.mTabCollection.getWholeThreadByAscWithLimit(getChatNumber(), mSmsCountLimit,
				totalCount - mSmsCountLimit);
		// mMaxId becomes the global_id of the oldest row in the new window; changeCursor closes
		// the previous cursor.
		if (cur.getCount() > 0 && cur.moveToFirst()) {
			mMaxId = cur.getLong(cur.getColumnIndex("global_id"));
		}
		mAdapter.changeCursor(cur);
	}

	/**
	 * 重启计时器
	 * @param id 通讯Id
	 */
	private void restartHideTimer(long id) {
		// The old task is cancelled and purge drops cancelled tasks from the timer queue before
		// the new delay starts.
		Timer hideTimer = mTimerMap.get(id);
		HideTask hidetask = mTaskMap.get(id);
		if (hidetask != null) {
			hidetask.cancel();
		}
		if (hideTimer != null) {
			hideTimer.purge();
			hidetask = new HideTask(mContext, id);
			hideTimer.schedule(hidetask, HIDE_DELAY);
		}
	}

	/** 隐藏提示文本视图 **/
	private void hideTipTextView(View smsView) {
		// The view passed in must contain tv_tip; callers give the bubble side that holds it.
		TextView tv_tip = (TextView) smsView.findViewById(R.id.tv_tip);
		tv_tip.setVisibility(View.INVISIBLE);
	}

	/** 更新附件下载的进度 **/
	public void updateDownloadingPictureStatus(Intent intent) {
		// Download progress for one row; a row not in the cache reloads the rows if the update is
		// for this chat.
		long rid = intent.getLongExtra("SmsId", -1);
		String body = intent.getStringExtra("SmsBody");
		long progress = intent.getLongExtra("SmsProgress", 0);
		boolean isFinish = intent.getBooleanExtra("IsFinish", false);
		String weiboid = intent.getStringExtra("SmsAddress");
		Long size = Long.valueOf(intent.getLongExtra("ContentSize", 0));

		HashMap<String, Object> item = mItemMap.get(rid);
		if (item == null) {
			Log.w(TAG, "this item is not visiable  " + rid);
			if (getChatNumber().equals(weiboid)) {
				refreshCursor(false);
			}
			return;
		} else {
			item.put("SmsProgress", progress);
		}
		Integer protocol = (Integer) item.get("SmsProtocol");
		View smsView = (View) item.get("View");
		int type = (Integer) item.get("SmsType");

		// Incoming rows (type 1) use the left bubble, all others the right.
		View smsRL = smsView.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);

		boolean visiable = rid == Long.parseLong(smsView.getContentDescription().toString());
		if (smsView != null && visiable) {
			// A size of 0 in the broadcast falls back to the cached size; voice clips store a
			// non-zero size they receive.
			if (protocol == 2 && size > 0) {
				item.put("ContentSize", size);
			}
			if (size == 0) {
				size = (Long) item.get("ContentSize");
			}
			TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
			Log.d(TAG, "rid " + rid + " progress " + progress + " size " + size + " finish " + isFinish);
			// While downloading, a voice clip shows an animated bubble of minimum width (duration
			// 0 gives log10 1 = 0, so 30 dp), started only once; other files show a percentage.
			// Example: 300 of 1200 bytes gives 25%.
			if (progress < size && !isFinish) {
				if (protocol == 2) {
					tv_tip.setVisibility(View.INVISIBLE);
					ImageView piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);
					LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
					if (picll.getAnimation() == null || !picll.getAnimation().isInitialized()) {
						piciv.setImageBitmap(null);
						piciv.getLayoutParams().width = calculateAudioBoxLength(0, mMaxBubbleWidth);
						piciv.getLayoutParams().height = UIUtil.getPixel(30, mContext);
						bubbleStartAnimation(smsRL, type);
					}
				} else {
					tv_tip.setVisibility(View.VISIBLE);
					tv_tip.setText(getText(R.string.downloading) + " (" + progress * 100 / size + "%)");
				}
			} else {
				// At the end a voice clip shows its duration read from the file and stops the
				// animation.
				if (protocol == 2) {
					tv_tip.setVisibility(View.INVISIBLE);
					TextView tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
					ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
					int duration = UIUtil.getFileDuration(2, body);
					item.put("duration", duration);
					Log.d(TAG, "Audio receive is finished! duration " + duration + " body " + body);
					bubbleStopAnimation(smsRL);
					tv_duration.setVisibility(View.VISIBLE);
					tv_duration.setText(duration + "\"");
					iv_audio.setVisibility(View.VISIBLE);
				}

				// A non-null body means the file arrived: it is scanned into the media store,
				// cached, and the rows requeried; a null body shows the retry text.
				if (body != null) {
					UIUtil.scanFile(mContext, body, false);
					item.put("SmsBody", body);
					notifyDataChanged();
					showToast(R.string.download_success);
					tv_tip.setVisibility(View.INVISIBLE);
				} else {
					showToast(R.string.download_fails);
					tv_tip.setText(R.string.click_to_retry_download);
				}
			}
		} else {
			Log.e(TAG, "update Picture Status wrong rid or invisible" + rid);
		}
	}

	/** 通知附件重新发送 **/
	private void notifyAttachmentReSend(long lid, String number, long progress, int protocol) {
		// The resend carries the progress already sent, so the transfer can continue from there.
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_RESEND_BIG_MSG);
		intent.putExtra("email", lid);
		intent.putExtra("password", number);
		intent.putExtra("confirm", progress);
		intent.putExtra("SmsProtocol", protocol);
		mContext.sendBroadcast(intent);
	}

	/** 通知附件发送 **/
	public void notifyAttachmentSend(Long lid, String number, String savePath, String subject, int protocol) {
		Intent intent = new Intent("torribexUserLogInAndOut");
		intent.putExtra("ActionType", UIActionReceiver.TYPE_SEND_BIG_MSG);
		intent.putExtra("email", lid);
		intent.putExtra("password", number);
		intent.putExtra("confirm", savePath);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("SmsSubject", subject);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 切换到新的对话：保存原对话的草稿，取新对话的图片草稿，更新标题，清空输入框并按请求切换输入模式
	 * @param intent
	 */
	public void changeThread(Intent intent) {
		// Drafts are saved under the old number before mChatNumber is replaced; the order matters,
		// since the keys come from that field.
		mDrafts.edit().putString(mChatNumber, mSendEditText.getText().toString()).commit();
		mDrafts.edit().putString(mChatNumber + "_pic", mSelectedImageFilePath).commit();
		setChatName(intent.getStringExtra("name"));
		mChatNumber = intent.getStringExtra("phoneno");
		mSelectedImageFilePath = mDrafts.getString(mChatNumber + "_pic", "");
		mHeaderTextView.setText(getChatName());
		mHeaderShadowTextView.setText(getChatName());
		// The box is cleared for the new chat; only its picture path is restored into the field.
		mSendEditText.setCompoundDrawables(null, null, null, null);
		mSendEditText.setText("");
		if (intent.getIntExtra("SmsProtocol", 0) == 2) {
			changeToAudioInputMode();
		} else {
			changeToTextInputMode();
		}
		displayAvatar();
		// A clean refresh loads the new chat's rows and drops the previous chat's cache.
		refreshCursor(true);
	}

	/** 隐藏指定消息的状态文本 **/
	public void hideSms(Intent intent) {
		// Hides the status label only when the row is still bound to this id; other rows are left
		// as they are.
		long lid = intent.getLongExtra("SmsId", -1);

		View smsView = getItemView(lid);
		if (smsView != null) {
			TextView statusTV = (TextView) smsView.findViewById(R.id.tv_status);
			statusTV.setVisibility(View.INVISIBLE);
		}
	}

	/** 打开对应的FavInfo界面 **/
	private void openFavInfo() {
		// Opens the contact info screen from the favorites row for this chat, then asks for fresh
		// data by account id and id; with no row nothing happens.
		Intent intent = new Intent(mContext, UserInfoView.class);
		Cursor cur = TorribexService.mTabCollection.weiFavsTable.query(null, "weiboid=?", new String[] { getChatNumber() }, null);
		if (cur.moveToFirst()) {
			intent.putExtra("UserNick", cur.getString(cur.getColumnIndex("nick")));
			intent.putExtra("UserSignature", cur.getString(cur.getColumnIndex("signature")));
			intent.putExtra("FavoritesId", cur.getLong(cur.getColumnIndex("accountid")));
			intent.putExtra("UserAvatarPath", cur.getString(cur.getColumnIndex("avatarlocalfile")));
			intent.putExtra("IsFavoriteAlready", true);
			intent.putExtra("UserGender", cur.getInt(cur.getColumnIndex("gender")));
			intent.putExtra("UserCity", cur.getString(cur.getColumnIndex("address")));
			intent.putExtra("UserNote", cur.getString(cur.getColumnIndex("intro")));
			intent.putExtra("UserWeiboId", cur.getString(cur.getColumnIndex("weiboid")));
			intent.putExtra("UserRelation", cur.getInt(cur.getColumnIndex("friend")));
			intent.putExtra("UserVerified", cur.getInt(cur.getColumnIndex("verified")));
			intent.putExtra("UserVerifiedType", cur.getInt(cur.getColumnIndex("verifiedtype")));
			intent.putExtra("UserVerifiedReason", cur.getString(cur.getColumnIndex("verifiedreason")));
			mContext.startActivity(intent);

			Intent queryIntent = new Intent("torribexUserLogInAndOut");
			queryIntent.putExtra("ActionType", UIActionReceiver.TYPE_SEARCH_FAVS_BY_GID);
			queryIntent.putExtra("FavoritesId", cur.getLong(cur.getColumnIndex("accountid")));
			queryIntent.putExtra("UserWeiboId", cur.getString(cur.getColumnIndex("weiboid")));
			mContext.sendBroadcast(queryIntent);
		}
		cur.close();
	}

	/**
	 * 改变在线的状态
	 * @param intent 携带是否在线的状态
	 */
	public void changeOnLine(Intent intent) {
		// Acting only on a change avoids rebuilding the banner and the rows when the state
		// repeats.
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", false);
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			if (!mOnLine) {
				showNotifyView(R.string.sta_logining);
			} else {
				hideNotifyView();
			}
			refreshCursor(true);
		}
	}

	/** 设置对话名称 **/
	public void setChatName(String mChatTitle) {
		this.mChatTitle = mChatTitle;
	}

	/** 获取对话名称 **/
	public String getChatName() {
		return this.mChatTitle;
	}

	/**
	 * Upload progress for a row of this chat.
	 */
	public void refreshImageProgress(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (!number.equals(getChatNumber())) {
			Log.w(TAG, "Not fit sms address for refresh Image Progress " + number);
			return;
		}
		long progress = intent.getIntExtra("SmsProgress", -1);
		long size = intent.getIntExtra("ContentSize", 0);
		long lid = intent.getLongExtra("SmsId", -1);
		int protocol = intent.getIntExtra("SmsProtocol", 1);

		int duration = intent.getIntExtra("Duration", 0);

		int source = intent.getIntExtra("SmsSource", 0);
		View view = getItemView(lid);
		HashMap<String, Object> item = mItemMap.get(lid);
		Log.d(TAG, "contentsize " + size + " progress " + progress);
		// For a row off screen only the cache is changed, and a complete upload turns type 4 into
		// type 2; an id not in the cache reloads the rows.
		if (view == null) {
			Log.w(TAG, "lid " + lid + " related view is invisable");
			if (item != null) {
				item.put("SmsProgress", progress);
				item.put("ContentSize", size);
				item.put("Duration", duration);
				if (progress == size && size != 0) {
					int oldtype = (Integer) item.get("SmsType");
					if (oldtype == 4) {
						item.put("SmsType", 2);
					}
				}
			} else {
				refreshCursor(false);
			}
			return;
		} else {
			// A bound view means the cache holds the item; uploads are outgoing, so the right
			// bubble is used.
			item.put("SmsProgress", progress);
			item.put("ContentSize", size);
			item.put("Duration", duration);

			ViewGroup smsRL = (ViewGroup) view.findViewById(R.id.rl_right);
			TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
			ImageView iv_status = (ImageView) view.findViewById(R.id.img_sms_status);

			// A complete voice upload shows its duration and a width scaled to the 60-second
			// maximum, then rebuilds the rows; a complete picture hides its tip and turns type 4
			// into type 2 with the sent or private-mail icon.
			if (progress >= size && size != 0) {
				if (protocol == 2) {
					TextView tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
					ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
					LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
					ImageView piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);
					picll.clearAnimation();
					tv_duration.setVisibility(View.VISIBLE);
					tv_duration.setText(duration + "\"");
					iv_audio.setVisibility(View.VISIBLE);
					piciv.getLayoutParams().width = calculateAudioBoxLength(duration, MAX_DURATION / 1000);
					refreshCursor(true);
				} else {
					tv_tip.setVisibility(View.INVISIBLE);
					int oldtype = (Integer) item.get("SmsType");
					if (oldtype == 4) {
						item.put("SmsType", 2);
						item.put("SmsSource", source);
						iv_status.setImageResource(source == 1 ? R.drawable.q_private_mail_l
								: R.drawable.q_sent_l);
					}
				}
			} else {
				if (protocol == 2) {
					tv_tip.setVisibility(View.INVISIBLE);
				} else {
					tv_tip.setVisibility(View.VISIBLE);
					// The percentage avoids division by a zero size. Example: 512 of 2048 bytes
					// gives 25%.
					tv_tip.setText(getText(R.string.uploading) + " (" + (size == 0 ? 0 : progress * 100 / size) + "%)");
				}
				item.put("SmsType", 4);
				iv_status.setImageResource(R.drawable.q_sending_l);
			}
		}
	}

	private boolean isInTheSquare(View view, MotionEvent event) {
		// Touch coordinates are screen positions, while getLeft, getTop, getRight and getBottom
		// are relative to the view's parent.
		float rawX = event.getRawX();
		float rawY = event.getRawY();
		return rawX >= view.getLeft() && rawX <= view.getRight() && rawY >= view.getTop() && rawY <= view.getBottom();
	}

	/**
	 * Shows the stop icon while playing, otherwise the voice icon for the bubble's side, and
	 * caches IsPlaying for later binds.
	 */
	private void setPlayingView(Long lid, boolean isPlay) {
		View view = getItemView(lid);
		HashMap<String, Object> item = mItemMap.get(lid);

		if (item != null) {
			int type = (Integer) item.get("SmsType");
			if (view != null) {
				ViewGroup smsRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);
				ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
				iv_audio.setImageResource(isPlay ? R.drawable.mic_stop_btn
						: (type == 1 ? R.drawable.voice_left : R.drawable.voice_right));
				item.put("IsPlaying", isPlay);
			}
		}
	}

	/**
	 * Returns the row view only while its content description still equals this id; a recycled or
	 * unknown row gives null.
	 */
	private View getItemView(Long lid) {
		View view = null;
		HashMap<String, Object> item = mItemMap.get(lid);
		boolean visiable;
		if (item == null) {
			Log.w(TAG, "Cannot find related item!");
		} else {
			view = (View) item.get("View");
			visiable = lid.equals(Long.parseLong(view.getContentDescription().toString()));

			if (view == null || !visiable) {
				Log.w(TAG, "Cannot find responding view, or view is invisible");
				view = null;
			}
		}
		return view;
	}

	/** 隐藏语音麦克 **/
	public void hideAudioMicImageView() {
		// The icon is set back to the start symbol before hiding, so the next recording opens on
		// it.
		if (mMicVolumnImageView != null) {
			mMicVolumnImageView.setImageResource(R.drawable.mic_symbol_start);
			mMicVolumnImageView.setVisibility(View.INVISIBLE);
			mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
		}
	}

	/** toast提示框 **/
	public void showToast(int toastResource) {
		// One Toast is reused, so a new message replaces the text shown instead of stacking.
		mToast.setText(toastResource);
		mToast.show();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 监听传感器信号，改变当前音量类型 **/
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The speaker mode switches when its state equals nearness: held near with the speaker on,
		// or away with it off. Example: with a maximum range of 5.0, a reading of 0 is near.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			float distance = event.values[0];
			boolean isNear = distance < mProximity.getMaximumRange();
			Log.d(TAG, "distance " + distance + " " + mProximity.getMaximumRange() + " " + mIsSpeakerOn + " " + isNear);
			if (mIsSpeakerOn == isNear) {
				changeSpeakerMode();
			}
		} else {
			unregisterSensorListener();
		}
	}

	/**
	 * Shown only while the recording icon is visible. Example: 7 shows "00 : 07"; a negative value
	 * closes and saves the clip.
	 */
	public void updateAudioRemainTime(Intent intent) {
		int remain = intent.getIntExtra("Remainder", 0);
		Log.d(TAG, "Remain seconds " + remain);
		if (mMicVolumnImageView.getVisibility() == View.VISIBLE) {
			if (remain >= 0) {
				mMicRemainSecondsTextView.setVisibility(View.VISIBLE);
				mMicRemainSecondsTextView.setText(String.format("00 : %1$02d", remain));
			} else {
				closeAudioRecorder(true, false);
			}
		}
	}

	/**
	 * Length grows with the log of the duration. Example: width 720, 30 dp = 60 px at density 2:
	 * duration 8 with maximum 60 gives 0.903 / 1.778 × 372 + 60 ≈ 249 px; 60 seconds gives 432 px;
	 * 0 gives 60 px.
	 */
	private int calculateAudioBoxLength(int duration, int max_duration) {
		return (int) (Math.log10(duration == 0 ? 1 : duration) / Math.log10(max_duration)
				* (mDisplayWidth * 0.6 - UIUtil.getPixel(30, mContext)) + UIUtil.getPixel(30, mContext));
	}

	public void endAudioRecord(Intent intent) {
		// A missing extra counts as a cancel.
		boolean isCanceled = intent.getBooleanExtra("IsCancel", true);
		Log.d(TAG, "After 1 second, audio cancel " + isCanceled);
		closeAudioRecorder(!isCanceled, isCanceled);
	}

	/**
	 * A "more" request widens the window by 20 and keeps the old limit; the offset is clamped at
	 * 0. Example: 35 rows, limit 20 to 40: offset 0, all 35 load.
	 */
	public void loadMoreConversation(Intent intent) {
		intent.getIntExtra("Count", 0);
		boolean ismore = intent.getBooleanExtra("ismore", false);
		int totalCount = TorribexService.mTabCollection.getWholeThreadCount(getChatNumber());

		if (ismore) {
			mLastSmsCountLimit = mSmsCountLimit;
			mSmsCountLimit = mSmsCountLimit + 20;
		}

		Cursor cur = TorribexService.mTabCollection.getWholeThreadByAscWithLimit(getChatNumber(), mSmsCountLimit, totalCount
				- mSmsCountLimit > 0 ? totalCount - mSmsCountLimit : 0);
		if (cur.getCount() > 0 && cur.moveToFirst()) {
			mMaxId = cur.getLong(cur.getColumnIndex("global_id"));
		}
		Log.d(TAG, "Total " + totalCount + " mSmsCountLimit " + mSmsCountLimit + " mMaxId " + mMaxId);
		cur.moveToPosition(mLastSmsCountLimit);
		// Normal transcript mode scrolls to new rows only when the list already sits at the
		// bottom, so loading older rows keeps the place.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// After a first load the header appears when more than 20 rows exist.
		if (totalCount > 20 && !ismore) {
			mMoreRecordRL.setVisibility(View.VISIBLE);
		}
		mAdapter.changeCursor(cur);
	}

	public void notifyDataChanged() {
		if (mAdapter != null) {
			// requery runs the cursor's query again in place, keeping the cache, so fresh file
			// paths and thumbnails show on the next bind.
			boolean result = mAdapter.getCursor().requery();
			Log.d(TAG, "notifyDataChanged! requery " + result);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Duration and play icon are hidden while the bubble pulses, using the left or right scale
	 * animation for the bubble's side.
	 */
	private void bubbleStartAnimation(View smsRL, int type) {
		LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
		TextView tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
		ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);

		tv_duration.setBackgroundResource(0);
		tv_duration.setVisibility(View.INVISIBLE);

		iv_audio.setVisibility(View.INVISIBLE);
		picll.startAnimation(type == 1 ? mScaleLeftAnimation : mScaleRightAnimation);
	}

	private void bubbleStopAnimation(View smsRL) {
		LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
		picll.clearAnimation();
	}

	/**
	 * Thumbnail updates for other chats are ignored.
	 */
	public void changeThumbnail(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (!getChatNumber().equals(number)) {
			Log.w(TAG, "This is not right conversation! from " + number);
			return;
		}
		notifyDataChanged();
	}

	/**
	 * The header gap grows by 40 dp for the banner, and any old banner is removed first, so only
	 * one is shown; only the two offline strings are handled.
	 */
	private void showNotifyView(int res) {
		Log.d(TAG, "show Notify view!");
		mHeaderGap.getLayoutParams().height = UIUtil.getPixel(40, mContext);
		if (mNoticeLayout != null) {
			mOuterLayout.removeView(mNoticeLayout);
		}
		switch (res) {
		case R.string.sta_logining:
		case R.string.notice_offline:
			mNoticeLayout = (RelativeLayout) mInflater.inflate(R.layout.head_notification, null);
			mNoticeTextView = (TextView) mNoticeLayout.findViewById(R.id.tv_noti);
			mNoticeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping the banner requests a login and shows the logging-in text at once.
					Intent intent = new Intent("torribexUserLogInAndOut");
					intent.putExtra("ActionType", UIActionReceiver.TYPE_LOGIN);
					mContext.sendBroadcast(intent);
					mNoticeTextView.setText(R.string.sta_logining);
				}
			});
			mOuterLayout.addView(mNoticeLayout);
			mNoticeTextView.setText(TorribexService.isLogging() ? R.string.sta_logining : R.string.notice_offline);
			break;
		}
	}

	/**
	 * The gap goes back to 0 only when a banner was shown.
	 */
	private void hideNotifyView() {
		if (mNoticeLayout != null) {
			Log.d(TAG, "Hide notify view!");
			mHeaderGap.getLayoutParams().height = 0;
			mOuterLayout.removeView(mNoticeLayout);
			mNoticeLayout = null;
			mNoticeTextView = null;
		}
	}

	/**
	 * Runs on the timer thread and hands the read to the UI thread, in order with
	 * closeAudioRecorder, which clears recordTimer there.
	 */
	class RecordTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "RecordTimer is triggered!");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordCurrentPartAudio(false);
				}
			});
		}
	}

	/**
	 * Its own mContext field hides the Activity's; the broadcast uses category 7 and the message
	 * id.
	 */
	private class HideTask extends TimerTask {
		private Context mContext = null;
		private Long lid;

		public HideTask(Context context, long id) {
			mContext = context;
			lid = id;
		}

		@Override
		public void run() {
			Intent intent = new Intent("torribexChatsBoxRefresh");
			intent.putExtra("torribexParActionCategory", 7);
			intent.putExtra("SmsId", lid);
			mContext.sendBroadcast(intent);
		}
	}

	/** 主要将通讯信息加载 **/
	public class MessageListAdapter extends ResourceCursorAdapter {

		/**
		 * Binds one table row to the two-sided bubble layout; all state kept between binds lives
		 * in mItemMap, not in the view.
		 */
		public MessageListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			long lid = cur.getLong(cur.getColumnIndex("_id"));
			boolean isPlaying = lid == mPlayingAudioId && lid > -1;
			boolean isDownloading = false;
			// Both widths are recomputed on each bind, so a rotation changes rows bound after it.
			mMaxBubbleWidth = (int) (mDisplayWidth * 0.71);

			int maxSujectWidth = (int) ((mDisplayWidth < mDisplayHeight ? mDisplayWidth : mDisplayHeight) * 0.5);

			HashMap<String, Object> item = mItemMap.get(lid);
			int type;
			Integer protocol;
			int read;
			String body;
			long date;
			long progress;
			int duration;
			long size;
			int source;
			int flag;
			String thumbnail;

			String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
			// The first bind of an id reads every column and caches it; later binds take most
			// fields from the cache, so broadcast updates win over the table, but duration and
			// size come from the cursor unless it holds 0.
			if (item == null) {
				type = cur.getInt(cur.getColumnIndex("type"));
				protocol = cur.getInt(cur.getColumnIndex("protocol"));
				read = cur.getInt(cur.getColumnIndex("read"));
				body = StringUtil.parseNull(cur.getString(cur.getColumnIndex("body")));
				date = cur.getLong(cur.getColumnIndex("date"));
				progress = StringUtil.parseNull(cur.getLong(cur.getColumnIndex("status")));
				duration = cur.getInt(cur.getColumnIndex("duration"));
				size = cur.getLong(cur.getColumnIndex("size"));
				long raw_id = cur.getLong(cur.getColumnIndex("rawId"));
				source = cur.getInt(cur.getColumnIndex("source"));
				flag = cur.getInt(cur.getColumnIndex("flag"));
				thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));

				item = new HashMap<String, Object>();
				item.put("SmsId", lid);
				item.put("SmsBody", body);
				item.put("SmsType", type);
				item.put("SmsRead", read);
				item.put("SmsDate", date);
				item.put("SmsProtocol", protocol == null ? 0 : protocol);
				item.put("SmsSubject", subject);
				item.put("ContentSize", cur.getLong(cur.getColumnIndex("size")));
				item.put("SmsSource", source);
				item.put("SmsProgress", progress);
				item.put("Duration", duration);
				item.put("ContentSize", size);
				item.put("SmsRawId", raw_id);
				item.put("IsPlaying", isPlaying);
				item.put("isdowloading", isDownloading);
				item.put("SmsFlag", flag);

				item.put("thumb", thumbnail);
				// 与上一条显示时间相差一小时以内的消息不再显示时间
				if (mLastTimeStamp != 0 && mLastTimeStamp - date <= 3600 * 1000 && !cur.isFirst()) {
					item.put("TimeStamp", false);
				} else {
					mLastTimeStamp = date;
					item.put("TimeStamp", true);
				}
				mItemMap.put(lid, item);
			} else {
				type = (Integer) item.get("SmsType");
				read = (Integer) item.get("SmsRead");
				body = (String) item.get("SmsBody");
				protocol = (Integer) item.get("SmsProtocol");
				date = (Long) item.get("SmsDate");
				progress = (Long) item.get("SmsProgress");
				duration = StringUtil.parseNull(cur.getInt(cur.getColumnIndex("duration")));
				if (duration == 0) {
					duration = (Integer) item.get("Duration");
				}
				size = cur.getLong(cur.getColumnIndex("size"));
				if (size == 0) {
					size = (Long) item.get("ContentSize");
				}
				source = (Integer) item.get("SmsSource");

				isPlaying = (Boolean) item.get("IsPlaying");
				isDownloading = (Boolean) item.get("isdowloading");
				flag = (Integer) item.get("SmsFlag");

				thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));
			}
			// The content description tags the view with its current id, which the other methods
			// compare to spot reused views.
			item.put("View", view);
			view.setContentDescription(Long.toString(lid));
			// The time line is added as child 0 of the row when needed and removed otherwise,
			// because row views are reused.
			TextView timeTextView = (TextView) view.findViewById(R.id.tv_smstime);
			if ((Boolean) item.get("TimeStamp")) {
				if (timeTextView == null) {
					LayoutInflater inflater = LayoutInflater.from(mContext);
					timeTextView = (TextView) inflater.inflate(R.layout.sms_time, null);
					((LinearLayout) view).addView(timeTextView, 0);
				}
				timeTextView.setText(formatter.format(date));
			} else {
				if (timeTextView != null) {
					((LinearLayout) view).removeView(timeTextView);
				}
			}

			// Incoming rows (type 1) use the left side and hide the right; all others do the
			// opposite.
			ViewGroup hideRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_right : R.id.rl_left);
			ViewGroup smsRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);

			hideRL.setVisibility(View.INVISIBLE);
			smsRL.setVisibility(View.VISIBLE);
			LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
			TextView subjectTV = (TextView) smsRL.findViewById(R.id.tv_subject);
			subjectTV.setText("");
			ImageView piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);
			TextView smsContentView = (TextView) smsRL.findViewById(R.id.tv_smstext);
			RelativeLayout smsContentRL = (RelativeLayout) smsRL.findViewById(R.id.rl_text_msg);
			TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
			TextView tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
			ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);

			// Every reusable part is reset before filling, so no state leaks from the row bound
			// before.
			ImageView iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
			iv_unread.setVisibility(View.INVISIBLE);

			RelativeLayout hideSmsContentRL = (RelativeLayout) hideRL.findViewById(R.id.rl_text_msg);
			ImageView hpiciv = (ImageView) hideRL.findViewById(R.id.iv_piccontent);
			TextView hsmsContentView = (TextView) hideRL.findViewById(R.id.tv_smstext);
			TextView htv_tip = (TextView) hideRL.findViewById(R.id.tv_tip);
			TextView hidesubjectTV = (TextView) hideRL.findViewById(R.id.tv_subject);

			hideSmsContentRL.setVisibility(View.VISIBLE);
			hidesubjectTV.setText("");
			htv_tip.setVisibility(View.INVISIBLE);
			tv_tip.setVisibility(View.INVISIBLE);
			TextView statusTV = (TextView) view.findViewById(R.id.tv_status);
			statusTV.setVisibility(View.INVISIBLE);
			tv_duration.setVisibility(View.INVISIBLE);
			iv_audio.setVisibility(View.INVISIBLE);
			picll.clearAnimation();
			// Outgoing rows get a clickable status icon; only type 5, drawn with q_fail_l, acts on
			// a tap: text is resent whole, attachments resume from their progress.
			if (type != 1) {
				ImageView statusImageView = (ImageView) smsRL.findViewById(R.id.img_sms_status);
				statusImageView.setContentDescription(Long.toString(lid));
				statusImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View statusiv) {
						long lid = Long.parseLong(statusiv.getContentDescription().toString());
						HashMap<String, Object> item = mItemMap.get(lid);
						if (item == null) {
							Log.e(TAG, "clicked item null id " + lid);
							return;
						}
						View view = getItemView(lid);
						if (view == null) {
							Log.e(TAG, "Can't find related view for lid " + lid);
							return;
						}
						Integer protocol = (Integer) item.get("SmsProtocol");
						int type = (Integer) item.get("SmsType");
						if (type == 5) {
							if (protocol == 0) {
								mSelectedItem = item;
								resendTextSms();
							} else {
								long progress = (Long) item.get("SmsProgress");
								long size = (Long) item.get("ContentSize");

								TextView statusTV = (TextView) view.findViewById(R.id.tv_status);
								statusTV.setText(R.string.status_sms_sending);
								statusTV.append(" ");
								((ImageView) statusiv).setImageResource(R.drawable.q_sending_l);
								item.put("SmsType", 4);

								View smsRL = (ViewGroup) view.findViewById(type == 1 ? R.id.rl_left
										: R.id.rl_right);
								TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
								if (size > 0) {
									tv_tip.setText(getText(R.string.uploading) + " (" + progress * 100 / size + "%)");
								}
								notifyAttachmentReSend(lid, getChatNumber(), (Long) item.get("SmsProgress"), protocol);
							}
						}
					}
				});
				// Read beats the type icons; source 1 replaces the icon with the private-mail
				// icon.
				if (read > 0) {
					statusImageView.setImageResource(R.drawable.q_read_l);
				} else {

					switch (type) {
					case 4:
						statusImageView.setImageResource(R.drawable.q_sending_l);
						break;
					case 2:
						statusImageView.setImageResource(R.drawable.q_sent_l);
						break;
					case 8:
						statusImageView.setImageResource(R.drawable.q_delivery_l);
						break;
					case 5:
						statusImageView.setImageResource(R.drawable.q_fail_l);
						break;
					}
					if (source == 1)
						statusImageView.setImageResource(R.drawable.q_private_mail_l);
				}
			} else {
				// Incoming rows show the chat's avatar, which opens the contact info screen.
				ImageView iconIV = (ImageView) smsRL.findViewById(R.id.image_icon);
				iconIV.setImageBitmap(mAvatarBitmp);
				iconIV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						openFavInfo();
					}
				});
			}

			if (Sms.isTextLikeProtocol(protocol)) {
				Editable bodyEditable = StringUtil.translateToEditable(body, mContext, FACIAL_WIDTH);
				smsContentRL.setVisibility(View.VISIBLE);

				smsContentView.setVisibility(View.VISIBLE);
				smsContentView.setContentDescription(Long.toString(lid));
				// Protocol 10000 is drawn as HTML with "%1$s" replaced by the session id and
				// clickable links; other text gets emoticons and Linkify.
				if (protocol.intValue() == 10000) {
					smsContentView.setMovementMethod(LinkMovementMethod.getInstance());
					smsContentView.setText(Html.fromHtml(body.replace("%1$s", XmsConn.getSessionId())));
					Log.d(TAG, body);
				} else {
					smsContentView.setText(bodyEditable);
					Linkify.addLinks(smsContentView, Linkify.ALL);
				}
				smsContentView.setMaxWidth(mMaxBubbleWidth);

				piciv.setImageBitmap(null);
				subjectTV.setText("");
				picll.setVisibility(View.INVISIBLE);
				tv_tip.setVisibility(View.INVISIBLE);

				hpiciv.setImageBitmap(null);
				hsmsContentView.setText("");

				piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				Bitmap selectedImage = null;
				boolean openImageFailed = false;
				switch (protocol) {
				case 1:

					// Pictures decode the local file; if a download is still needed and the
					// thumbnail is on the device, it is used; otherwise the default photo is drawn
					// and marked failed only if the transfer reports complete.
					selectedImage = BitmapFactory.decodeFile(body);
					if (Sms.isDownloadNeed(flag, progress) && selectedImage == null
							&& !UIUtil.checkNeedDownload(thumbnail)) {
						selectedImage = BitmapFactory.decodeFile(thumbnail);
					}

					if (selectedImage == null) {
						selectedImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo);
						if (progress == size) {
							openImageFailed = true;
							Log.w(TAG, "Open image failed! " + body);
						}
					}
					break;
				}

				tv_tip.getBackground().setAlpha(TIP_ALPHA);
				if (openImageFailed) {
					tv_tip.setVisibility(View.VISIBLE);
					tv_tip.setText(R.string.open_image_failed);
					if (UIUtil.sdcardIsAbsent()) {
						tv_tip.setText(R.string.sdcard_not_prepared);
					}
				}

				// rate divides both sides: first the longer side fits 140 dp, then the picture is
				// widened for the tip text and line height. Example: 140 dp = 280 px; 1000 by 500
				// gives rate 3.57, 280 by 140; a 300 px tip gives 300 by 150.
				float targetHeight = 0, targetWidth = 0;
				final float MAX_EDGE = UIUtil.getPixel(140, mContext);
				float rate = 0;
				switch (protocol) {
				case 1:
					subjectTV.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					subjectTV.setText(StringUtil.translateToEditable(subject, mContext, FACIAL_WIDTH));
					subjectTV.setMaxWidth(maxSujectWidth);
					targetHeight = selectedImage.getHeight();
					if (targetHeight < 0) {
						targetHeight = UIUtil.getPixel(10, mContext);
					}
					targetWidth = selectedImage.getWidth();
					if (targetWidth < 0) {
						targetWidth = UIUtil.getPixel(10, mContext);
					}

					rate = targetHeight / MAX_EDGE;
					if (progress < size && !Sms.isDownloadNeed(flag, progress)) {
						tv_tip.setVisibility(View.VISIBLE);
						tv_tip.setText((type == 1 ? getText(R.string.downloading) : getText(R.string.uploading)) + " ("
								+ progress * 100 / size + "%)");
					}

					if (Sms.isDownloadNeed(flag, progress)) {
						tv_tip.setVisibility(View.VISIBLE);
						tv_tip.setText(R.string.download_big_image);
						if (UIUtil.sdcardIsAbsent()) {
							tv_tip.setText(R.string.sdcard_not_prepared);
						}
					}

					float tipwidth = tv_tip.getPaint().measureText(tv_tip.getText().toString())
							+ UIUtil.getPixel(10, mContext);

					float tipheight = tv_tip.getLineHeight();
					if (rate < targetWidth / MAX_EDGE) {
						rate = targetWidth / MAX_EDGE;
					}
					if (targetWidth / rate < tipwidth) {
						rate = targetWidth / tipwidth;
					}
					if (targetHeight / rate < tipheight) {
						rate = targetHeight / tipheight;
					}
					break;
				// Finished clips and type 5 show duration and unread dot; others animate. A clip
				// to download gets the download button and a width for 8 seconds; the width is
				// capped at mMaxBubbleWidth with rate 1.
				case 2:
					subjectTV.getLayoutParams().height = 0;
					subjectTV.setText("");
					tv_tip.setVisibility(View.INVISIBLE);
					if ((progress >= size && size != 0) || type == 5) {
						iv_unread.setVisibility(read == 1 ? View.INVISIBLE : View.VISIBLE);
						tv_duration.setBackgroundResource(0);
						tv_duration.setVisibility(View.VISIBLE);
						tv_duration.setText(duration + "\"");
						iv_audio.setVisibility(View.VISIBLE);
					} else {
						bubbleStartAnimation(smsRL, type);
					}

					setPlayingView(lid, isPlaying);
					if (Sms.isDownloadNeed(flag, progress)) {
						bubbleStopAnimation(smsRL);
						duration = 8;
						tv_tip.setVisibility(View.INVISIBLE);
						tv_duration.setVisibility(View.VISIBLE);
						tv_duration.setText("");
						tv_duration.setBackgroundResource(R.drawable.mic_download_btn);
						iv_audio.setVisibility(View.VISIBLE);

						if (UIUtil.sdcardIsAbsent()) {
							tv_tip.setText(R.string.sdcard_not_prepared);
						}
					}
					targetHeight = UIUtil.getPixel(30, mContext);
					targetWidth = calculateAudioBoxLength(duration, MAX_DURATION / 1000);

					rate = 1;
					if (mMaxBubbleWidth < targetWidth) {
						targetWidth = mMaxBubbleWidth;
						rate = targetWidth / mMaxBubbleWidth;
					}
					break;
				}

				targetHeight = targetHeight / rate;
				targetWidth = targetWidth / rate;
				// Pictures are drawn scaled plus 10 dp on each side; voice bubbles have no bitmap
				// and take the computed size.
				if (selectedImage != null) {
					piciv.setImageBitmap(Bitmap.createScaledBitmap(selectedImage, (int) targetWidth + UIUtil.getPixel(10, mContext),
							(int) targetHeight + UIUtil.getPixel(10, mContext), true));
					piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					piciv.setImageBitmap(null);
					piciv.getLayoutParams().width = (int) targetWidth;
					piciv.getLayoutParams().height = (int) targetHeight;
				}
				picll.setVisibility(View.VISIBLE);

				smsContentRL.setVisibility(View.INVISIBLE);
				smsContentView.setText("");
				smsContentView.setVisibility(View.INVISIBLE);

				hpiciv.setImageBitmap(null);
				hsmsContentView.setText("");
			}
		}
	}

	/**
	 * endAudioRecord reads the same IsCancel extra.
	 */
	class MicEndTimerTask extends TimerTask {
		boolean isCanceled = false;

		public MicEndTimerTask(boolean iscan) {
			this.isCanceled = iscan;
		}

		@Override
		public void run() {
			Intent intent = new Intent("torribexActionEndAudio");
			intent.putExtra("IsCancel", isCanceled);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Starts at 50 s with 10: it sends 10 down to 1 every 950 ms, 0 after 800 ms, then -1, which
	 * closes the clip about 59.4 s in, before the recorder's 60-second limit.
	 */
	class EndCounterTimerTask extends TimerTask {
		@Override
		public void run() {
			Intent intent = new Intent("torribexActionUpdateAudioRemainTime");
			intent.putExtra("Remainder", mMicRemainSeconds);
			mContext.sendBroadcast(intent);
			mMicRemainSeconds--;
			if (mMicRemainSeconds > 0) { // one second update
				endCounterTimer.schedule(new EndCounterTimerTask(), 950);
			} else if (mMicRemainSeconds == 0) {
				endCounterTimer.schedule(new EndCounterTimerTask(), 800);
			} else {
				Log.d(TAG, "maxium duration reached!");
				Intent intent1 = new Intent("torribexActionUpdateAudioRemainTime");
				intent1.putExtra("Remainder", mMicRemainSeconds);
				mContext.sendBroadcast(intent1);
			}
		}
	}
}
