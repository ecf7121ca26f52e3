/*
 * Shows the user's favorites in one of two modes chosen by the "OpenGroupView" preference: an
 * expandable list of groups with favorites as children, or a flat list split into sections by the
 * first letter of a pinyin column. onCreate builds the content area, registers one broadcast
 * receiver, builds the list for the current mode and calls filterContent. filterContent is the
 * central switch: non-empty search text loads a single search-result group, and empty text
 * rebuilds the list for the stored mode. Both adapters bind rows through bindFavoriteItem, which
 * caches each favorite in mItemMap under its id string and also writes that id into the row's
 * content description; clicks, long presses and the change* handlers all find items through that
 * key. List building finishes the activity when the running-state preference lacks "Active".
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.service.TorribexService;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;
import cn.torribex.utils.PinYinUtil;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs either on its own or inside a parent activity; back presses and state saving are handled
 * differently when a parent exists.
 */
public class NewFavoritesView extends Activity {
	private static final String TAG = "FavoritesView";
	public static final float SEARCH_ICON_WIDTH = 26;
	public static final float SEARCH_ICON_BIG_WIDTH = 43;

	private static int SEARCHBARSHOW_BOUND = 100;
	private static int SEARCHBARHIDE_BOUND = -100;

	protected static final int PICK_CONTACT = 3;

	private boolean friendlistViewShow = true;
	private boolean maybefriendlistViewShow = true;
	private boolean blacklistViewShow = true;

	private NewFavoritesView mContext;

	private SharedPreferences mRunnings;
	private SharedPreferences mPrefs;

	private ListView mHeaderScrollView;

	/**
	 * Per-favorite field maps keyed by the id string that bindFavoriteItem writes into each row.
	 * Each map also keeps the row view it was last bound to under "View". The map is cleared on
	 * every new search, on refreshCursor(true) and on changeStatus, so entries for dropped rows
	 * disappear and changed rows are read again.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Set by a long press on a row or a click on its avatar, then read by the context menu and
	 * openFavInfoView.
	 */
	private HashMap<String, Object> mSelectedItem = null; // 长按时所选择的项

	private TextView mHeaderTextView;
	private TextView mHeaderShadowTextView;
	private ImageView mAddFavImageView;
	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchBar = null;

	private GestureDetector mGestureDetector = null;

	/**
	 * mFilterStr holds the live search text; mRestoreFilterStr holds text from saved state, which
	 * refreshFavoritesView puts back into the search box once.
	 */
	private String mFilterStr = "";
	private String mRestoreFilterStr = "";
	private ListView mListView;
	private LinearLayout mContentLL;

	private PinYinUtil mPinyinUtil = new PinYinUtil();

	private Handler mHandler = new Handler();

	private EditText searchET = null;
	private String mTitle = null;
	private boolean inSaveInstanceState = false;
	private boolean mIsQuickSearchBarOn = false;
	private InputMethodManager mInputMM;
	/**
	 * SQL LIKE pattern built by filterContent and also read by getChildrenCursor for the
	 * search-result group.
	 */
	private StringBuffer mLikepattern;
	private boolean mOnLine = true;
	private Toast mToast;
	private Drawable closeDraw;
	private Drawable searchDraw;
	private LayoutInflater mInflater;
	/**
	 * Soft references let decoded avatars be reclaimed under memory pressure; bindFavoriteItem
	 * decodes again when an entry is gone or cleared.
	 */
	private HashMap<String, SoftReference<Bitmap>> avatarMap = new HashMap<String, SoftReference<Bitmap>>();
	private FavoritesListAdapter mAdapter;
	private FavoritesAlphabetAdapter mAlphabetAdapter;
	/**
	 * Number of group rows; expandAllGroup expands only when this is exactly 1.
	 */
	private int mGroupCount = 0;
	/**
	 * True selects the flat alphabet list. It is the inverse of "OpenGroupView", which defaults to
	 * true, so the grouped list is the default.
	 */
	private boolean mAlphabetMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
		mPrefs = getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mInflater = getLayoutInflater();
		// When false, avatars are drawn grayed and the online count in group headers is shown as
		// 0.
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		Log.d(TAG, "FavoritesView - onCreate()!  mOnLine " + mOnLine);

		mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mAlphabetMode = !mPrefs.getBoolean("OpenGroupView", true);

		// Pulling the list down at its top moves it and the header
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			float mLastRawY = 0;

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Acts only when the first child touches the top edge and an earlier event
						// has recorded mLastRawY. Moves of 3 px or less are treated as jitter.
						// Example: last rawY 400 and now 420 gives distance 20. The top margin
						// grows by 20 only if the sum stays above 0, and the header scrolls to its
						// scrollY minus 20 only if that target is negative.
						int topMargin = ((RelativeLayout.LayoutParams) mListView
								.getLayoutParams()).topMargin;
						float rawY = e2.getRawY();
						if (mListView.getChildCount() > 0
								&& mListView.getChildAt(0).getTop() == 0
								&& mLastRawY > 0) {
							int distance = (int) (rawY - mLastRawY);
							if (distance > 3 || distance < -3) {
								int headerscrollY = mHeaderScrollView
										.getScrollY() - distance;
								if (topMargin + distance > 0) {
									((RelativeLayout.LayoutParams) mListView
											.getLayoutParams()).topMargin += distance;
									if (headerscrollY < 0) {
										mHeaderScrollView.scrollTo(0,
												headerscrollY);
									}
								}
								mListView.invalidateViews();
							}
						}
						// Recorded on every event, even ignored ones, so the next event measures
						// from this position.
						mLastRawY = rawY;
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

				});

		// The receiver created here is unregistered in onDestroy.
		registerReceivers();

		// Order matters: showFavoritesView creates mContentLL and mSearchRL, which setupListView
		// then fills. filterContent then loads the cursor and applies any search text.
		showFavoritesView();
		setupListView(mAlphabetMode);
		filterContent();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// callActivityOnSaveInstanceState calls back into this method. The inSaveInstanceState
		// flag sends that nested call to super, and the finally block resets the flag even if the
		// call throws.
		if (this.getParent() != null && !inSaveInstanceState) {
			outState.putString("Input", mFilterStr);
			outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
			inSaveInstanceState = true;
			try {
				Instrumentation i = new Instrumentation();
				i.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
			return;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Kept until refreshFavoritesView runs, which writes it into the search box and so
		// triggers a new filter.
		mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
		mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);
		Log.d(TAG, "filter str " + mRestoreFilterStr);
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onSearchRequested() {
		searchET.requestFocus();
		mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (this.getParent() != null) {
			this.getParent().onBackPressed();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Empty search text matches every favorite. Otherwise "name nick" is converted to pinyin, and
	 * the original characters are appended when conversion changed them, so both forms can match.
	 * Both sides are upper-cased, which makes matching case-insensitive.
	 */
	protected boolean isFavoriteMatch(String name, String nick, String searchStr) {
		if (searchStr.length() == 0)
			return true;
		String hanzi = name + " " + nick;
		String pinyin = HanziToPinyin.getInstance().getPinyin(hanzi);
		if (!hanzi.equals(pinyin))
			pinyin += (" " + hanzi);
		return mPinyinUtil.match(pinyin.toUpperCase(), searchStr.toUpperCase());
	}

	protected void hideSearchBar() {
		if (searchET != null) {
			searchET = null;
		}
		if (mSearchBar != null) {
			mSearchRL.removeView(mSearchBar);
			mSearchBar = null;
		}
		mIsQuickSearchBarOn = false;
	}

	/**
	 * Wires up the EditText inside the mSearchRL header, so mSearchRL must already be inflated.
	 * mIsQuickSearchBarOn records that searchET is set, which onDestroy relies on.
	 */
	protected void showSearchBox() {
		searchET = (EditText) mSearchRL.findViewById(R.id.et_search);
		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH,
				mContext), UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
		// Adds a length watcher with limit 16 and a message formatted with 8 and 16, alongside the
		// filtering watcher added below.
		searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,
				16, String.format(
						mContext.getString(R.string.search_nick_length_limit),
						8,
						16)));

		searchET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mInputMM.showSoftInputFromInputMethod(searchET.getWindowToken(),
						0);
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Filters again only when the text really differs, ignoring case. A case-only
				// edit, or setText with the same text, therefore does not requery.
				if (!mFilterStr.equalsIgnoreCase(s.toString())
						&& s.toString() != null) {
					Log.d(TAG, "after changed " + s.toString());
					mFilterStr = s.toString();
					filterContent();
				}
				// The close icon shows only while the box has text.
				searchET.setCompoundDrawables(null, null, s.length() > 0 ? closeDraw
						: null, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		mIsQuickSearchBarOn = true;
	}

	private boolean getStoredAlphabetMode() {
		return !mPrefs.getBoolean("OpenGroupView", true);
	}

	/**
	 * Non-empty text is turned into a LIKE pattern with '%' around each character, so "ab" becomes
	 * "%a%b%" and matches those characters in order with anything between them.
	 */
	public void filterContent() {
		if (mFilterStr.length() != 0)
		{
			mLikepattern = new StringBuffer("%");
			for (int i = 0; i < mFilterStr.length(); i++) {
				mLikepattern.append(mFilterStr.charAt(i)).append("%");
			}
			Cursor cur = TorribexService.mTabCollection
					.getSearchGroup(mLikepattern.toString());
			mItemMap.clear();
			// Search results always use the grouped list. setupListView(false) also clears
			// mAlphabetMode, so the adapterChangeCursor call below targets the group adapter. In
			// grouped mode the old cursor is detached first.
			if (mAlphabetMode)
				setupListView(false);
			else{
				adapterChangeCursor(null);
			}
			searchET.requestFocus();
			
			adapterChangeCursor(cur);
			// The search cursor is shown as one group, so mGroupCount is forced to 1 and that
			// group is expanded.
			mGroupCount = 1;
			expandAllGroup();
		} else // 若搜索内容为空
		{
			// Empty text restores the stored mode and reloads. Only the grouped list is expanded,
			// and only when it has a single group.
			boolean storedAlphabetMode = getStoredAlphabetMode();
			setupListView(storedAlphabetMode);
			refreshFavoritesView();
			if (!storedAlphabetMode)
				expandAllGroup();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A "Title" extra makes the screen act as a picker: the header shows the title, the left
		// button finishes, and showWholeThreadView finishes after opening a chat.
		mTitle = mContext.getIntent().getStringExtra("Title");
		if (mTitle != null) {
			mHeaderTextView.setText(mTitle);
			mHeaderShadowTextView.setText(mTitle);
			Button bt_left = (Button) findViewById(R.id.bt_left);
			bt_left.setVisibility(View.VISIBLE);
			bt_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		Log.d(TAG, "Favs - onStart() " + mTitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Favs - onResume()");
		// The preference may have changed while paused. A mode change rebuilds the list through
		// filterContent; otherwise the current cursor is only requeried.
		if (getStoredAlphabetMode() != mAlphabetMode)
		{
			mAlphabetMode = getStoredAlphabetMode();
			filterContent();
		}
		else
			notifyAdapterDataChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	final protected void focusTotheUp() {
		mHandler.postDelayed(new Runnable() {
			public void run() {

			}
		}, 10);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_favs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_add_fav: {
			openAddFavoritesView();
			return true;
		}
		case R.id.item_filter_fav: {
			// Sends the quick-search broadcast 500 ms later from a Timer thread, which then ends;
			// this activity's receiver is registered for that action.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent("torribexActionOpenQuickSearch");
					mContext.sendBroadcast(intent);
					timer.cancel();
				}
			};
			timer.schedule(tt, 500);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu appears only after a long press has recorded an item. The long-press listener
		// returns false, so the list still goes on to build this context menu.
		if (mSelectedItem != null) {
			getMenuInflater().inflate(R.menu.favs_context_menu, menu);
			menu.setHeaderTitle((String) mSelectedItem.get("ContactFullName"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_info:
			openFavInfoView();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void refreshFavoritesView() {
		// The "Active" key in the running preferences serves as the running flag checked before
		// any table access.
		if (!mRunnings.contains("Active")) {
			Log.w(TAG, "Service is not active!");
		} else {
			refreshCursor(true);
			// setText fires the search watcher, which reapplies the restored filter through
			// filterContent. It is used once, so a later empty search box stays empty.
			if (StringUtil.isNotBlank(mRestoreFilterStr)) {
				searchET.setText(mRestoreFilterStr);
				mRestoreFilterStr = "";
			}
		}
	}

	/**
	 * The cast holds because every caller reaches here only in grouped mode: after a search
	 * switches to grouped, or when the stored mode is grouped.
	 */
	private void expandAllGroup() {
		if (mGroupCount == 1) {
			((ExpandableListView) mListView).expandGroup(0);
		}
	}

	private void showFavoritesView() {
		setContentView(R.layout.list_favs);
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mHeaderShadowTextView = (TextView) findViewById(R.id.tv_header_shadow);

		mHeaderTextView.setText(R.string.menu_favs);
		mHeaderShadowTextView.setText(R.string.menu_favs);

		// Inflated without a parent so it can be added as a list header. The same instance is
		// reused each time the list is rebuilt.
		mSearchRL = (RelativeLayout) mInflater
				.inflate(R.layout.search_bar, null);
		mContentLL = (LinearLayout) findViewById(R.id.ll_content);
	}

	private void openAddFavoritesView() {
		startActivity(new Intent(mContext, SearchFavsView.class));
	}

	/**
	 * Hides the keyboard, then opens the chat screen for the favorite with its nick, id,
	 * FavoritesId and online flag.
	 */
	private void showWholeThreadView(HashMap<String, Object> hashMap) {
		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);// 隐藏输入法
		Intent intent = new Intent(mContext.getApplicationContext(),
				NewChatsBox.class);
		// Brings an existing chat activity forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("name", hashMap.get("UserNick").toString());
		intent.putExtra("phoneno", hashMap.get("UserWeiboId").toString());
		intent.putExtra("FavoritesId", (Long) hashMap.get("FavoritesId"));
		intent.putExtra("IsOnLine", mOnLine);
		String smsbody = mContext.getIntent().getStringExtra("SmsBody");
		// When launched to forward a message, the body, protocol (default 0) and subject go into
		// the running preferences before the chat starts, and this screen always finishes.
		if (smsbody != null) {
			mRunnings.edit().putString("SmsBody", smsbody).commit();
			mRunnings.edit()
					.putInt("SmsProtocol",
							mContext.getIntent().getIntExtra("SmsProtocol", 0))
					.commit();
			String subject = mContext.getIntent().getStringExtra("SmsSubject");
			Log.d(TAG, "Forward Subject " + subject);
			mRunnings.edit().putString("SmsSubject", subject).commit();
			startActivity(intent);
			mContext.finish();
		} else {
			startActivity(intent);
			if (mTitle != null) // 设定mTitle判断启动Activity不为直接接收短信则finish
				mContext.finish();
		}
	}

	private ActionReceiver mRefreshRec = null;

	/**
	 * The receiver is created only once. A single filter covers refresh, new and changed
	 * favorites, avatar, status, quick search, online state, signature, content and nick updates.
	 */
	private void registerReceivers() {
		if (mRefreshRec == null)
			mRefreshRec = ReceiverFactory
					.create(ActionType.REFRESH_FAVORITES);
		IntentFilter intentFilter = new IntentFilter(
				"torribexFavoritesRefresh");
		intentFilter.addAction("torribexActionNewFavPush");
		intentFilter.addAction("torribexActionChangeFavorites");
		intentFilter.addAction("torribexChangeAvatar");
		intentFilter.addAction("torribexFavoriteStatusChange");
		intentFilter.addAction("torribexActionOpenQuickSearch");
		intentFilter.addAction("torribexActionOnLine");
		intentFilter.addAction("torribexActionFavSignatureChange");
		intentFilter.addAction("torribexActionFavContentUpdate");
		intentFilter.addAction("torribexActionFavNickUpdate");

		registerReceiver(mRefreshRec, intentFilter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "FavoritesView - OnDestroy()!");
		// The keyboard is hidden only when the search box was set up, since searchET is otherwise
		// null.
		if (mInputMM.isActive() && mIsQuickSearchBarOn)
			mInputMM
					.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		unregisterReceivers();
		closeAdapterCursors();
		super.onDestroy();
	}

	private void unregisterReceivers() {
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	/**
	 * Looks up the selected favorite in weiFavsTable by its id. If a row is found, its profile
	 * columns are passed with IsFavoriteAlready 0; if not, blank fields are sent with FavoritesId
	 * -1, IsFavoriteAlready 2 and the item's "SmsAddress" as the id.
	 */
	private void openFavInfoView() {
		Intent intent = new Intent(mContext, UserInfoView.class);
		Cursor cur = TorribexService.mTabCollection.weiFavsTable.query(null,
				"weiboid=?", new String[] { (String) mSelectedItem
						.get("UserWeiboId") }, null);
		if (cur.moveToFirst()) {
			intent.putExtra("UserNick", cur.getString(cur
					.getColumnIndex("nick")));
			intent.putExtra("UserSignature", cur.getString(cur
					.getColumnIndex("signature")));
			intent.putExtra("FavoritesId", cur.getInt(cur
					.getColumnIndex("accountid")));
			intent.putExtra("UserAvatarPath", cur.getString(cur
					.getColumnIndex("avatarlocalfile")));
			intent.putExtra("IsFavoriteAlready", 0);
			intent.putExtra("UserGender", cur.getInt(cur
					.getColumnIndex("gender")));
			intent.putExtra("UserCity", cur.getString(cur
					.getColumnIndex("address")));
			intent.putExtra("UserNote", cur.getString(cur
					.getColumnIndex("intro")));
			intent.putExtra("UserWeiboId", cur.getString(cur
									.getColumnIndex("weiboid")));
			intent.putExtra("UserRelation", cur.getInt(cur
					.getColumnIndex("friend")));
			intent.putExtra("UserVerified", cur.getInt(cur
					.getColumnIndex("verified")));
			intent.putExtra("UserVerifiedType", cur.getInt(cur
					.getColumnIndex("verifiedtype")));
			intent.putExtra("UserVerifiedReason", cur.getString(cur
					.getColumnIndex("verifiedreason")));
			mContext.startActivity(intent);
		} else {
			intent.putExtra("UserNick", "");
			intent.putExtra("UserSignature", "");
			intent.putExtra("FavoritesId", -1);
			intent.putExtra("UserAvatarPath", "");
			intent.putExtra("IsFavoriteAlready", 2);
			intent.putExtra("UserGender", 0);
			intent.putExtra("UserCity", "");
			intent.putExtra("UserNote", "");
			intent.putExtra("UserWeiboId", (String) mSelectedItem
					.get("SmsAddress"));
			mContext.startActivity(intent);
		}
		// Closed only after all values have been copied into the intent, on both branches.
		cur.close();
		// After the info screen starts, a "torribexUserLogInAndOut" broadcast with ActionType 20
		// carries the selected favorite's ids.
		Intent queryIntent = new Intent("torribexUserLogInAndOut");
		queryIntent.putExtra("ActionType", UIActionReceiver.TYPE_SEARCH_FAVS_BY_GID);
		queryIntent.putExtra("FavoritesId", (Long) mSelectedItem
				.get("FavoritesId"));
		queryIntent.putExtra("UserWeiboId", (String) mSelectedItem
				.get("UserWeiboId"));
		mContext.sendBroadcast(queryIntent);
	}

	public void changeStatus(Intent intent) {
		Log.d(TAG, "Notify Adapter Data Changed!");
		mItemMap.clear();
		notifyAdapterDataChanged();
	}
	
	/**
	 * Requeries whichever adapter matches the current mode, so setupListView must have created
	 * that adapter. Nothing happens while the table collection is null.
	 */
	private void notifyAdapterDataChanged() {
		if (TorribexService.mTabCollection != null)
		{
			if (mAlphabetMode)
			{
				mAlphabetAdapter.getCursor().requery();
				mAlphabetAdapter.notifyDataSetChanged();
			}
			else
			{
				mAdapter.getCursor().requery();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row views are recycled, so the view stored for an id may now show another favorite.
	 * Comparing its content description with sid detects this, and the method returns null so
	 * callers fall back.
	 */
	private View getItemView(String sid) {
		View view;
		HashMap<String, Object> item = mItemMap.get(sid);
		if (item == null) {
			Log.w(TAG, "Cannot find related item!");
			return null;
		} else {
			view = (View) item.get("View");
			boolean visiable = (sid.equals(view.getContentDescription()
					.toString()));
			if (view == null || !visiable) {
				Log.w(TAG, "Cannot find responding view, or view is invisible");
				return null;
			}
		}
		return view;
	}

	/**
	 * Updates the visible row directly, then drops the cached bitmap so the next bind decodes the
	 * new avatar, then requeries.
	 */
	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");
		Log.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		View view = getItemView(weiboid);
		if (view != null) {
			ImageView imageMask = (ImageView) view
					.findViewById(R.id.image_icon_mask);
			if (UIUtil.avatarBitmapExists(avatarfile))
				imageMask.setVisibility(View.VISIBLE);
			ImageView imageIcon = (ImageView) view
					.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(UIUtil.getAvatarBitmap(avatarfile, mContext));
		}
		avatarMap.remove(weiboid);
		notifyAdapterDataChanged();
	}

	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		// Refreshes only on a real change, because the online flag alters graying and group
		// counts.
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			notifyAdapterDataChanged();
		}

	}

	/**
	 * isClear empties the field cache so every row is rebuilt from the cursor. In alphabet mode
	 * mGroupCount receives the row count, which nothing uses outside grouped mode.
	 */
	public void refreshCursor(boolean isClear) {
		if (!mRunnings.contains("Active")) {
			Log.e(TAG, "Service is stopped, wait!");
			finish();
		} else {
			if (isClear)
				mItemMap.clear();
			Cursor cur;
			if (mAlphabetMode)
				cur = TorribexService.mTabCollection
				.getAlphabetFavoritesList(0);
			else
				cur = TorribexService.mTabCollection.getGroupsList();
			mGroupCount = cur.getCount();
			adapterChangeCursor(cur);
		}
	}

	private void closeAdapterCursors() {
		if (mAlphabetAdapter != null)
			mAlphabetAdapter.changeCursor(null);
		if (mAdapter != null)
			mAdapter.changeCursor(null);
	}

	private void adapterChangeCursor(Cursor cur) {
		if (mAlphabetMode)
			mAlphabetAdapter.changeCursor(cur);
		else
			mAdapter.changeCursor(cur);
	}

	/**
	 * The list is inflated anew on every call because the two modes use different list layouts. A
	 * freshly inflated list has no header, so the search header is added and wired on each
	 * rebuild.
	 */
	private void setupListView(boolean newAlphabetMode) {
		if (!mRunnings.contains("Active")) {
			Log.e(TAG, "Service is stoped wait!");
			finish();
		} else {
			Log.d(TAG, "AlphabetMode " + newAlphabetMode + " prefs " + mPrefs.getBoolean("OpenGroupView", true));
			mAlphabetMode = newAlphabetMode;
			// The adapters being replaced close their cursors.
			closeAdapterCursors();
			
			mListView = null;
			mListView = (ListView)mInflater.inflate(mAlphabetMode ?  R.layout.listview_favs : R.layout.expandablelistview_favs, null);
			mContentLL.removeAllViews();
			mContentLL.addView(mListView);
			// Set after addView, which gives the list layout params, since it was inflated with no
			// parent.
			mListView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
			if (mListView.getHeaderViewsCount() == 0) {
				Log.d(TAG, "Add SearchBox Header");
				mListView.addHeaderView(mSearchRL);
				showSearchBox();
			}
			
			if (mAlphabetMode){
				// The flat adapter receives its cursor at creation, and fast scroll uses its
				// SectionIndexer. The grouped adapter starts with null and gets a cursor later
				// from filterContent or refreshCursor.
				mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext, R.layout.item_favorite, TorribexService.mTabCollection
						.getAlphabetFavoritesList(0));
				mListView.setAdapter(mAlphabetAdapter);
				mListView.setFastScrollEnabled(true);
				
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (view.getContentDescription() != null) {
							NewFavoritesView.this.showWholeThreadView(mItemMap
									.get(view.getContentDescription().toString()));
						}
					}
					
				});
			}
			else {
				mAdapter = new FavoritesListAdapter(mContext, null,
						R.layout.header_friend, R.layout.item_favorite);
				((ExpandableListView) mListView).setAdapter(mAdapter);
				((ExpandableListView) mListView)
						.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(
									ExpandableListView listview, View groupview,
									int groupPosition, long id) {
								// Runs before the list toggles the group, so it reads the old
								// state: an expanded group gets cat_arrow1, which matches
								// bindGroupView's icon for a collapsed group. Returning false lets
								// the default expand or collapse happen.
								ImageView iv = (ImageView) groupview
										.findViewById(R.id.iv_group_indicator);
								iv.setImageResource(listview
										.isGroupExpanded(groupPosition) ? R.drawable.cat_arrow1
										: R.drawable.cat_arrow2);
								return false;
							}
						});

				((ExpandableListView) mListView)
						.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(
									ExpandableListView parent, View view,
									int groupPosition, int childPosition,
									long id) {
								if (view.getContentDescription() != null) {
									NewFavoritesView.this.showWholeThreadView(mItemMap
											.get(view.getContentDescription()
													.toString()));
								}
								return false;
							}
						});
			}

			mListView.setDividerHeight(0);
			mListView.setOnCreateContextMenuListener(this);
			mListView.setCacheColorHint(0);
			// Framework state saving is off because the list is rebuilt from scratch on mode and
			// search changes.
			mListView.setSaveEnabled(false);

			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					if (view.getContentDescription() != null) {
						mSelectedItem = mItemMap.get(view.getContentDescription()
								.toString());
					}

					return false;
				}

			});
		
		}
	}

	/**
	 * Reads columns by fixed position, and column 8 is the cache key. A new key builds a field map
	 * from columns 1–12, with the display name from TableCollection.getContactName. A cached key
	 * reuses most fields but refreshes status (3) and nick (5). The avatar id and row view are
	 * always updated.
	 */
	private void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String name, signature, status_text, weiboid, avatarfile;
		String nick, number;
		int status, gender;
		Long lid;
		number = StringUtil.parseNull (cur.getString(2)); // tel
		lid = StringUtil.parseNull (cur.getLong(0));
		weiboid = cur.getString(8);
		HashMap<String, Object> item = mItemMap.get(weiboid);
		avatarfile = StringUtil.parseNull(cur.getString(7));
		int verified = cur.getInt(13);
		cur.getInt(14);
		
		if (item == null) {
			name = TableCollection.getContactName(cur.getString(5),
					cur.getString(1), cur.getString(2));
			status = cur.getInt(3); // status
			status_text = StringUtil.parseNull(cur.getString(4)); //statustext
			nick = StringUtil.parseNull(cur.getString(5));
			signature = StringUtil.parseNull(cur.getString(6)); // signature
			weiboid = cur.getString(8);
			gender = cur.getInt(9);
			String city = StringUtil.parseNull(cur.getString(10));
			String note = StringUtil.parseNull(cur.getString(11));
			int relation = StringUtil.parseNull(cur.getInt(12));
			
			item = new HashMap<String, Object>();
			item.put("ContactFullName", name);
			item.put("FavoritesNumber", number);
			item.put("UserStatus", status);
			item.put("UserStatusText", status_text);
			item.put("UserNick", nick);
			item.put("UserSignature", signature);
			item.put("FavoritesId", lid);
			item.put("UserWeiboId", weiboid);
			item.put("UserGender", gender);
			item.put("UserCity", city);
			item.put("UserNote", note);
			item.put("UserRelation", relation);
			mItemMap.put(weiboid, item);
		} else {
			lid = (Long) item.get("FavoritesId");
			name = (String) item.get("ContactFullName");

			status = cur.getInt(3);
			item.put("UserStatus", status);

			status_text = (String) item.get("UserStatusText");
			nick = StringUtil.parseNull(cur.getString(5));
			item.put("UserNick", nick);

			signature = (String) item.get("UserSignature");
			weiboid = (String) item.get("UserWeiboId");
			gender = (Integer) item.get("UserGender");
		}
		item.put("UserAvatarId", avatarfile);
		item.put("View", rl);
		rl.setContentDescription(weiboid);

		ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
		
		// Each favorite's avatar is decoded once and then served from the soft cache until it is
		// reclaimed or changeAvatar removes it.
		SoftReference<Bitmap> avatarBitmap = avatarMap.get(weiboid);
		if (avatarBitmap == null || avatarBitmap.get() == null) {
			avatarMap.put(weiboid, new SoftReference<Bitmap>(UIUtil
					.getAvatarBitmap(avatarfile, mContext, gender)));
			avatarBitmap = avatarMap.get(weiboid);
		}

		image_icon.setImageBitmap(avatarBitmap.get());
		image_icon.setContentDescription(weiboid);
		image_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedItem = mItemMap.get(v.getContentDescription()
						.toString());
				openFavInfoView();
			}
		});

		ImageView vicon = (ImageView) rl
				.findViewById(R.id.image_v_icon);
		// The verified badge shows only when column 13 equals 1.
		vicon.setVisibility(verified == 1?View.VISIBLE:View.INVISIBLE);
	
		TextView tv_statusText = (TextView) rl
				.findViewById(R.id.tv_statustext);
		// Status text shows only for status 1 with non-blank text. The avatar is colored only when
		// status > 0 and the app is online.
		if (status == 1
				&& StringUtil.isNotBlank(status_text)) {
			tv_statusText.setVisibility(View.VISIBLE);
			tv_statusText.setText(status_text);
		} else {
			tv_statusText.setVisibility(View.INVISIBLE);
		}

		UIUtil.setGrayColorFilter(image_icon, status > 0 && mOnLine ? 1 : 0, avatarfile);
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(name);

	
		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		if (signature == null)
			signature = "";
		tv_signature.setText(signature);
	}
	
	/**
	 * Group cursor columns are group id, name, online count and total. Each header reads "name
	 * (3/10)", with the online part forced to 0 when offline.
	 */
	public class FavoritesListAdapter extends ResourceCursorTreeAdapter {

		public FavoritesListAdapter(Context context, Cursor cursor,
				int groupLayout, int childLayout) {
			super(context, cursor, groupLayout, childLayout);
		}

		@Override
		protected void bindChildView(View rl, Context context, Cursor cur,
				boolean isLastChild) {
			bindFavoriteItem (rl, context, cur);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			cursor.getLong(0);
			String name = cursor.getString(1);
			int onlinecount =  mOnLine? cursor.getInt(2) : 0;
			int count = cursor.getInt(3);
			TextView tv = (TextView) view.findViewById(R.id.tv_classheader);
			tv.setText(name + " (" + onlinecount + "/" + count +")");             
			ImageView iv = (ImageView) view
					.findViewById(R.id.iv_group_indicator);
			iv.setImageResource(isExpanded ? R.drawable.cat_arrow2
					: R.drawable.cat_arrow1);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			long groupid = groupCursor.getLong(0);
			Cursor cur;

			if (groupid != -1) {
				cur = TorribexService.mTabCollection
						.getFavoritesInOneGroup(groupid);
			} else {
				cur = TorribexService.mTabCollection
						.getFavoritesList(mLikepattern.toString());
			}
			return cur;

		}
	}
	
	/**
	 * Flat list with two view types. A row whose pinyin starts with a different letter than the
	 * row before uses the layout that has a letter header. Fast-scroll sections come from an
	 * AlphabetIndexer on column 15 with a leading space section followed by A–Z.
	 */
	public class FavoritesAlphabetAdapter extends ResourceCursorAdapter
	implements SectionIndexer {
		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private int mPinYinColumn = 15;
		private static final int VIEW_TYPE_COUNT = 2;
		
		public FavoritesAlphabetAdapter(Context context, int layout, Cursor c){
			super(context, layout, c);
			mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		
		@Override
	    public int getViewTypeCount() {
	        return VIEW_TYPE_COUNT;
	    }
		
		@Override
	    public int getItemViewType(int position) {
	        if (position == 0) {
	            return VIEW_TYPE_GROUP_START;
	        }
	        Cursor cursor = getCursor();
	        cursor.moveToPosition(position);
	        boolean newGroup = isNewGroup(cursor, position);
	        return newGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
	    }
		
	    private boolean isNewGroup(Cursor cursor, int position) {
	    	String pinyin = cursor.getString(mPinYinColumn);
	    	
	    	cursor.moveToPosition(position - 1); //  이전 커서 이동
	    	String prevPinyin = cursor.getString(mPinYinColumn);
	    	cursor.moveToPosition(position);
	    	boolean result;
	    	// Compares only first characters: "WANG" after "WU" continues the group, while "ZHAO"
	    	// after "WU" starts one. An empty string on either side counts as a new group.
	    	if (pinyin.length() > 0 && prevPinyin.length() > 0)
	    		result =  (pinyin.charAt(0) != prevPinyin.charAt(0));
	    	else
	    	{
	    		Log.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
	    		result = true;
	    	}
	    	return result;
	    	
		}
		
	    AlphabetIndexer mAlphaIndexer ;
	    
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Uses the same rule as getItemViewType, so recycled views always match their row's
			// type. The cursor is already at the row being created.
			int nViewType = 0;
	        int position = cursor.getPosition();
	        if (position == 0) {
	        	nViewType = VIEW_TYPE_GROUP_START;
	        }
	        else 
	        {
	        	boolean newGroup = isNewGroup(cursor, position);
		        nViewType = newGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
	        }
	        View v;
	        if (nViewType == VIEW_TYPE_GROUP_START)
	        {
        		v = mInflater.inflate(R.layout.item_favorite_with_header, parent, false);
        		TextView headerTV = (TextView) v.findViewById(R.id.tv_alphabet_header);
        		headerTV.setOnClickListener(new View.OnClickListener() {
        			
					@Override
					public void onClick(View view) {
						
					}
        		});
	        }
        	else
        		v = mInflater.inflate(R.layout.item_favorite, parent, false);
	        return v;
		}

		@Override
		public void changeCursor(Cursor cur) {
			// The indexer is pointed at the new cursor before the swap, so section lookups never
			// read the replaced cursor.
			mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}
		
		@Override
		public int getPositionForSection(int section) {
			return mAlphaIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			Log.d(TAG, "getSections " + mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			bindFavoriteItem (rl, context, cur);
			// Only the header layout has this TextView. It shows the first pinyin character, or
			// nothing when the pinyin is empty.
			TextView headerTV = (TextView) rl.findViewById(R.id.tv_alphabet_header);
			if (headerTV != null)
			{
				String pinyin = cur.getString(mPinYinColumn);
				headerTV.setText(pinyin.length() > 0 ? pinyin.substring(0, 1) : "");
			}
			
		}
		
	}
	
	/**
	 * Returns a fixed label for 0, another for 2, and a third for any other number.
	 */
	String getGroupName(int groupNum) {
		String groupName;
		switch (groupNum) {
		case 0:
			groupName = "\u6240\u6709\u597d\u53cb";
			break;
		case 2:
			groupName = "\u6211\u6240\u5173\u6ce8\u7684\u4eba";
			break;
		default:
			groupName = "\u641c\u7d22\u7ed3\u679c";
			break;
		}
		return groupName;
	}

	public void showToast(String message) {
		mToast.setText(message);
		mToast.show();
	}

	public void changeSignature(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String signature = intent.getStringExtra("UserSignature");
		View view = getItemView(weiboid);
		// When the row is not visible, the cache is cleared and reloaded so the next bind reads
		// the new signature. Otherwise the row text and cached field are updated in place.
		if (view == null) {
			refreshCursor(true);
		} else {
			TextView tv_signature = (TextView) view
					.findViewById(R.id.tv_signature);
			if (signature == null)
				signature = "";
			tv_signature.setText(signature);
			mItemMap.get(weiboid).put("UserSignature", signature);
		}
	}
}
