/*
 * Shows the recent conversation threads in a pull-down list, fed by the cursor from
 * TorribexService.mTabCollection.getThreadsList() and drawn by the inner ResourceCursorAdapter. Each
 * row's values are copied into mItemMap under the thread address, and later binds reuse that cache
 * instead of the cursor. This lets handlers such as updateSmsStatus and changeAvatar patch one row
 * in place, while refreshCursor(true) drops the cache so every row is rebuilt. Taps on a row, its
 * avatar or its context menu pick an entry from that map and open the chat, profile or remove
 * flow. onCreate must build the layout through showThreadsView before setupListView, and the list
 * only loads while the "Active" key exists in the running-info preferences; otherwise the activity
 * finishes itself.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import cn.torribex.R;
import cn.torribex.contacts.Sms;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.service.TorribexService;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.DateUtil;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;

public class NewThreadsView extends Activity implements PullDownView.UpdateHandle
{
    private static final String TAG = "ThreadsView";
    /**
     * Built in onCreate as a 24-hour or am/pm pattern, following the system setting, and used to
     * stamp the pull-down header with the current time.
     */
    private java.text.SimpleDateFormat formatter;
    private ThreadsListAdapter mAdapter;

    /**
     * Created in onCreate; onUpdate uses it to close the pull-down header one second later on the
     * UI thread.
     */
    private Handler mHandler;

    /**
     * Passed to the summary text conversion as the width of an inline emoticon.
     */
    private static final float FACIAL_WIDTH = 15F;

    /**
     * Pull-to-refresh callback from PullDownView. It only starts the recent-chats request and does
     * not wait for a result: the header is closed after a fixed 1000 ms and labelled with the time
     * of closing. The list itself changes only when refreshCursor or refreshThreadsView next runs.
     */
    @Override
    public void onUpdate()
    {
        TorribexService.mTabCollection.getRecentChatsFromWeibo();

        mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDownView.endUpdate(formatter.format(Long.valueOf(System.currentTimeMillis())));
                        }
                    },  1000);
    }

    /**
     * Binds the thread cursor to item_thread rows and keeps a per-address value cache in mItemMap.
     */
    public class ThreadsListAdapter extends ResourceCursorAdapter
    {
        public ThreadsListAdapter(Context context, int layout, Cursor c)
        {
            super(context, layout, c);
        }

        /**
         * The address (column 0) and the verified flag (column 18) are read on every bind. All
         * other values come from the cursor only the first time an address is seen, and from
         * mItemMap after that. A row therefore shows cached values until refreshCursor(true)
         * clears the map, and edits to the cached map, as in updateSmsStatus, change what the next
         * bind draws.
         */
        @Override
        public void bindView(View view, Context context, Cursor cur)
        {
        	String number = cur.getString(0);
            int verified = cur.getInt(18);
            int smstype = cur.getInt(19);

            // A cached entry means this row's cursor columns 1 to 17 are ignored.
            HashMap<String, Object> item = mItemMap.get(number);
            String sms_body;
            Long smsdate;
            int read;
            int unread_count;
            int sms_protocol;
            String contactname;
            int status;
            Long favoritesid;
            String statustext;
            Long lastsmsid;
            String weiboid;
            int smssource;
            int gender;
            int smsflag;
            String favicon;
            if (item == null)
            {
            	// The name comes from TableCollection.getContactName using columns 7, 1 and the
            	// address; the group address is renamed just below.
            	contactname = TableCollection.getContactName(cur.getString(7),
                        cur.getString(1), cur.getString(0));
            	sms_body = cur.getString(2);
            	smsdate = cur.getLong(3);
            	smstype = cur.getInt(4);
            	read = cur.getInt(5);
            	favicon = StringUtil.parseNull(cur.getString(6));
            	unread_count = cur.getInt(8);
            	sms_protocol = cur.getInt(9);
            	status = cur.getInt(10);
            	favoritesid = cur.getLong(11);
            	statustext = StringUtil.parseNull(cur.getString(12));
                lastsmsid = cur.getLong(13);
            	weiboid = cur.getString(14);
            	smssource = cur.getInt(15);
            	gender = cur.getInt(16);
                smsflag = StringUtil.parseNull(Integer.valueOf(cur.getInt(17)));

                item = new HashMap<String, Object>();
                item.put("SmsAddress", number);

                Log.d(TAG, "name " + contactname + " weiboid " + weiboid);
                // The fixed group address always shows SettingView.TORRIBEX_GROUP_NICK. Because the
                // name is cached, later binds keep that nick too.
                if (number.equals(SettingView.TORRIBEX_GROUP_ID))
                {
                	contactname = SettingView.TORRIBEX_GROUP_NICK;
                }
                item.put("SmsBody", sms_body);
                item.put("SmsDate", smsdate);
                item.put("SmsType", smstype);
                item.put("SmsRead", read);
                item.put("UserAvatarId", favicon);
                item.put("SmsUnreadCount", unread_count);
                item.put("SmsProtocol", sms_protocol);
                item.put("UserStatus", status);
                item.put("FavoritesId", favoritesid);
                item.put("UserStatusText", statustext);
                item.put("SmsId", lastsmsid);
                item.put("UserWeiboId", weiboid);
                item.put("SmsSource", smssource);
                item.put("UserGender", gender);
                item.put("SmsFlag", smsflag);
                item.put("ContactFullName", contactname);
                mItemMap.put(number, item);
            }
            else
            {
                // These values were written by the first bind or patched since, so the casts rely
                // on the types stored above, for example SmsDate as Long and SmsType as Integer.
                contactname = (String)item.get("ContactFullName");
                sms_body = (String)item.get("SmsBody");
                smsdate = (Long)item.get("SmsDate");
                smstype = (Integer)item.get("SmsType");
                read = (Integer)item.get("SmsRead");
                favicon = (String)item.get("UserAvatarId");
                unread_count = (Integer)item.get("SmsUnreadCount");
                sms_protocol = (Integer)item.get("SmsProtocol");
                lastsmsid = (Long)item.get("SmsId");
                status = (Integer)item.get("UserStatus");
                weiboid = (String)item.get("UserWeiboId");
                favoritesid = (Long)item.get("FavoritesId");
                smssource = (Integer)item.get("SmsSource");
                gender = (Integer)item.get("UserGender");
                smsflag = (Integer)item.get("SmsFlag");
            }
            // The list recycles row views, so this View may later show another address. The
            // content description set next records which address it currently shows, and
            // getItemView and updateSmsStatus check it before touching the view.
            item.put("View", view);
            view.setContentDescription(number);
            ImageView icon_image = (ImageView)view.findViewById(R.id.image_icon);
            icon_image.setImageBitmap(UIUtil.getAvatarBitmap(favicon, mContext, gender));
            ImageView vicon_image = (ImageView)view.findViewById(R.id.image_v_icon);
            // Only a verified value of exactly 1 shows the badge. INVISIBLE keeps the badge's
            // space, so the row layout does not shift.
            vicon_image.setVisibility(verified == 1 ? View.VISIBLE : View.INVISIBLE);
            // The filter argument is 1 only when the contact status is positive and this screen is
            // online; for example, status 2 while offline gives 0.
            UIUtil.setGrayColorFilter(icon_image, status > 0 && mOnLine ? 1 : 0, favicon);
            TextView name = (TextView)view.findViewById(R.id.tv_name);
            name.setText(contactname);
            TextView tv_unread = (TextView)view.findViewById(R.id.tv_unread);
            // A count of zero or below hides the badge while keeping its space.
            if (unread_count > 0)
            {
                tv_unread.setVisibility(View.VISIBLE);
                tv_unread.setText(Integer.toString(unread_count));
            }
            else
            {
                tv_unread.setVisibility(View.INVISIBLE);
            }
            TextView tv_summary = (TextView)view.findViewById(R.id.tv_summary);
                // A missing body becomes an empty summary, so the text calls below always get a
                // non-null string.
                if (sms_body == null)
                {
                    sms_body = "";
                    Log.w(TAG, "Error on summary! Maybe last sms id is invalid!");
                }

                // Text-like protocols show the body with emoticons converted, cut to the screen
                // width minus REST_LENGTH_DP in pixels. Other protocols show the protocol's name
                // instead of the body.
                if (Sms.isTextLikeProtocol(sms_protocol))
                {
                    tv_summary.setText(StringUtil.translateToEditableWithMaxWidth(sms_body, mContext, FACIAL_WIDTH,
                            mDisplayWidth - UIUtil.getPixel(REST_LENGTH_DP, mContext), tv_summary)); 
                }
                else
                {
                    tv_summary.setText(Sms.getProtocolName(sms_protocol));
                }
            TextView time = (TextView)view.findViewById(R.id.tv_date);
            // Bit 1 of the flag hides the time: flag 3 gives 3 & 2 = 2 and hides it, while flag 1
            // gives 0 and shows it. The shown time is relative to mCurrentTime, which
            // refreshThreadsView stamps.
            if ((smsflag & 2) == 2)
            {
                time.setVisibility(View.INVISIBLE);
            }
            else
            {
                time.setVisibility(View.VISIBLE);
                time.setText(DateUtil.getDisplaytime(smsdate.longValue(), mCurrentTime, mContext));
            }
            // The icon is chosen in priority order: type 1 takes q_2me_s, then a positive read
            // value takes q_read_s, otherwise statusDrawable is indexed by type. Source 1 then
            // overrides all of these unless the type is 8. Example: type 2, read 0, source 0 gives
            // q_sent_s; the same row with source 1 gives q_private_mail_s.
            ImageView typeImageView = (ImageView)view.findViewById(R.id.tv_type);
            if (smstype == 1)
            {
                typeImageView.setImageResource(R.drawable.q_2me_s);
            }
            else if (read > 0)
            {
                typeImageView.setImageResource(R.drawable.q_read_s);
            }
            else
            {
                typeImageView.setImageResource(statusDrawable[smstype]);
            }
            if (smssource == 1 && smstype != 8)
            {
                typeImageView.setImageResource(R.drawable.q_private_mail_s);
            }

            // The avatar carries its own address, so the click handler can find the entry by what
            // the view shows now.
            icon_image.setContentDescription(number);
            icon_image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the address at click time, because the row may have been rebound since
                    // this listener was set.
                    String number = v.getContentDescription().toString();
                    mSelectedItem = mItemMap.get(number);
                    if (mSelectedItem == null)
                    {
                        Log.w(TAG,  "imageIcon click - wrong threadView ");
                    }
                    else
                    {
                        openFavInfoView();
                    }
                }
            });
        }
    }

    /**
     * Indexed by message type in bindView. Index 1 is never reached, because type 1 takes q_2me_s
     * first. Types 2 and 5 map to the sent and fail icons, and type 8 uses the same delivery icon
     * as index 1.
     */
    private int[] statusDrawable = {
        0, R.drawable.q_delivery_s, R.drawable.q_sent_s, 0, R.drawable.q_sending_s, R.drawable.q_fail_s,
        0, 0, R.drawable.q_delivery_s };

    private LayoutInflater mInflater;

    /**
     * Created once through ReceiverFactory and registered from onCreate until onDestroy for the
     * thread broadcast actions.
     */
    private ActionReceiver mThreadsShowReceiver;

    /**
     * Set while the Instrumentation call in onSaveInstanceState runs, so the nested call it
     * triggers takes the plain super path.
     */
    private boolean inSaveInstanceState = false;

    /**
     * Reused to build the single remove-confirmation dialog.
     */
    private AlertDialog.Builder mBuilder;

    private SharedPreferences mPrefs;

    /**
     * Holds the "Active" key; it must be present before the list is loaded or refreshed.
     */
    private SharedPreferences mRunnings;

    private SharedPreferences mUserInfo;

    /**
     * The inflated empty-list tip while it is attached to mMainLayout, and null otherwise. The
     * null check in refreshThreadsView keeps it from being added twice.
     */
    private View nothreadTipRL = null;

    private TextView mHeaderTextView;

    private LinearLayout mMainLayout = null;
    private LinearLayout mOuterLinearLayout = null;
    private RelativeLayout mOuterLayout;
    private RelativeLayout mNoticeLayout;
    private TextView mNoticeTextView;
    private TextView mHeaderShadowTextView;
    private TextView mHeaderGap;
    private PullDownView mDownView;
    private ListView mListView;
    private NewThreadsView mContext;
    /**
     * The cached entry that the next context-menu, remove or profile action works on. A long press
     * or an avatar tap sets it, and removal clears it.
     */
    private HashMap<String, Object> mSelectedItem;

    /**
     * Reference time for the relative dates in rows, reset on each refreshThreadsView.
     */
    private long mCurrentTime = 0;

    /**
     * Built on the first remove request and shown again on later ones. Its OK button calls
     * removeCurrentThread, which reads mSelectedItem when clicked, so the reused dialog always
     * acts on the current selection.
     */
    private AlertDialog mConfirmDialog = null;

    /**
     * Starts from the launching Intent's IsOnLine extra (default true) and changes only in
     * changeOnLine.
     */
    private boolean mOnLine = true;

    /**
     * Screen width in pixels, read in onCreate and on configuration changes, and used for the
     * summary width limit.
     */
    private int mDisplayWidth;

    /**
     * Maps each address to its cached row values, plus the bound row View under "View".
     * refreshCursor(true) clears the whole map; removeCurrentThread drops one entry.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

    /**
     * Width in dp taken off the screen width to get the space left for the summary.
     */
    private static float REST_LENGTH_DP = 170F;

    private int mOrientation;

    /**
     * The order matters here. showThreadsView must set the content view before setupListView and
     * the notice methods look up their views, and the formatter must exist before setupListView
     * writes the update time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
        mRunnings = getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
        mUserInfo = getSharedPreferences("PerfUserInfo", Context.MODE_PRIVATE);
        mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
        mInflater = getLayoutInflater();

        mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
        mOrientation = getWindowManager().getDefaultDisplay().getOrientation();

        Log.d(TAG, "ThreadsView - onCreate() bundle null " + (savedInstanceState == null) + " onLine " + mOnLine);
        registerReceivers();
        mBuilder = new AlertDialog.Builder(mContext);
        // 24-hour systems get an HH pattern; others get hh with the a am/pm marker.
        if (DateFormat.is24HourFormat(mContext))
            {
                formatter = new SimpleDateFormat("最后更新： yyyy-MM-dd HH:mm");
            }
        else
            {
                formatter = new SimpleDateFormat("最后更新  yyyy-MM-dd ahh:mm");
            }
        mHandler = new Handler();
        showThreadsView();
        setupListView();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return super.onCreateDialog(id);
    }

    /**
     * Later binds use the new width. The notice background is notice2 at ROTATION_0 and
     * notice2_long otherwise. mNoticeTextView is null exactly when no notice is shown, since
     * hideNotifyView clears it together with the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();

        if (mNoticeTextView != null)
        {
            mNoticeLayout.setBackgroundResource(mOrientation == Surface.ROTATION_0 ? 
                    R.drawable.notice2 : R.drawable.notice2_long);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "ThreadsView - Onstart()");
    }

    /**
     * On every return to the screen, this shows or hides the notice for the online state, reloads
     * the list with a cleared cache, and marks StatusUIInFront as 3 (onPause writes 2). commit
     * stores the value synchronously.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "ThreadsView - onResume(): refresh threads view!");
        if (!mOnLine)
        {
            showNotifyView(R.string.sta_logining);
        }
        else
        {
            hideNotifyView();
        }
        this.refreshThreadsView();
        mPrefs.edit().putInt("StatusUIInFront", 3).commit();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "ThreadsView - onStop()!");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "ThreadsView - onPause()!");
        mPrefs.edit().putInt("StatusUIInFront", 2).commit();
    }

    /**
     * When hosted inside a parent activity, the back press is handed to the parent.
     */
    @Override
    public void onBackPressed()
    {
        if (getParent() != null)
        {
            getParent().onBackPressed();
            return;
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Returning false suppresses the search UI for this screen.
     */
    @Override
    public boolean onSearchRequested()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_threads, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens the same contact picker as the header add button.
            case R.id.item_new_thread:
                {
                    composeNewThreadView();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Inside a parent activity, save through Instrumentation; the flag guards against re-entry
        if (getParent() != null && !inSaveInstanceState)
        {
            Log.d(TAG, "onSaveInstanceState");
            inSaveInstanceState = true;
            try
            {
                Instrumentation mInstrumentation;
                mInstrumentation = new Instrumentation();
                // This call routes back into onSaveInstanceState. With the flag set, the nested
                // call falls to the else branch and saves through super. If the call throws, the
                // state is saved through super here instead.
                mInstrumentation.callActivityOnSaveInstanceState(this, outState);
            }
            catch (Exception e)
            {
                super.onSaveInstanceState(outState);
            }
            finally
            {
                inSaveInstanceState = false;
            }
        }
        else
        {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * This runs after the long-click listener has stored mSelectedItem; with no selection, no
     * items are added. The info item is added in code, and only when the entry has a FavoritesId.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (mSelectedItem == null)
        {
            Log.d(TAG, "mSelectedItem is null!");
        }
        else
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.threads_context_menu, menu);
            if (mSelectedItem.get("FavoritesId") != null)
            {
                menu.add(0, R.id.item_info, 0, R.string.menu_info);
            }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        Log.d(TAG, "ContextMenu is closed!");
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The dialog is built only once; cancel just closes it.
            case R.id.item_remove_thread:
                {
                    if (mConfirmDialog == null)
                    {
                        mBuilder.setTitle(R.string.title_remove)
                                .setMessage(R.string.thread_remove)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        removeCurrentThread();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, null);
                        mConfirmDialog = mBuilder.create();
                    }
                    mConfirmDialog.show();
                    return true;
                }
            case R.id.item_info:
                {
                    openFavInfoView(); 
                    return true;
                }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Requires a non-null mSelectedItem. It broadcasts torribexUserLogInAndOut with ActionType 23 and
     * the address under "email", then drops the cached entry. The row leaves the list only when
     * the cursor is next refreshed.
     */
    private void removeCurrentThread()
    {
        String number = mSelectedItem.get("SmsAddress").toString();
        Intent intent = new Intent("torribexUserLogInAndOut");
        intent.putExtra("ActionType", UIActionReceiver.TYPE_THREAD_REMOVE);
        intent.putExtra("email", number);
        mContext.sendBroadcast(intent);
        mItemMap.remove(number);
        mSelectedItem = null;
    }

    /**
     * Does nothing unless "Active" is present. Otherwise it reloads with a cleared cache and
     * toggles the empty tip: zero rows add it once, and any rows remove it.
     */
    public void refreshThreadsView()
    {
        if (mRunnings.contains("Active"))
        {
            mCurrentTime = System.currentTimeMillis();
            refreshCursor(true);
            Cursor cur = mAdapter.getCursor();
            if (cur.getCount() == 0)
            {
                if (nothreadTipRL == null)
                {
                    showNoThreadTip(); 
                }
            }
            else
            {
                if (nothreadTipRL != null)
                {
                    Log.d(TAG, "remove it!");
                    mMainLayout.removeView(nothreadTipRL);
                    nothreadTipRL = null;
                }
            }
        }
    }

    /**
     * Adds the tip at the end of mMainLayout; callers check nothreadTipRL first so it is added
     * only once.
     */
    private void showNoThreadTip() 
    {
        nothreadTipRL = mInflater.inflate(R.layout.nothreadtip, null);
        mMainLayout.addView(nothreadTipRL);
    }

    /**
     * Receivers are unregistered before super.onDestroy, so no broadcast reaches a destroyed
     * screen; the adapter's threads cursor is closed.
     */
    @Override
    public void onDestroy()
    {
        unregisterReceivers();
        if (mAdapter != null)
        {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
        Log.d(TAG, "ThreadsView - OnDestroy()!");
    }

    /**
     * Reuses an existing receiver, and one filter covers all the listed actions.
     */
    private void registerReceivers()
    {
        if (mThreadsShowReceiver == null)
        {
            mThreadsShowReceiver = ReceiverFactory.create(ActionType.REFRESH_THREADS);
        }
        IntentFilter filter = new IntentFilter("torribexThreadsShow");
        filter.addAction("torribexFavoritesRefresh");
        filter.addAction("torribexActionChangeFavorites");
        filter.addAction("torribexChangeAvatar");
        filter.addAction("torribexFavoriteStatusChange");
        filter.addAction("torribexUpdateSmsStatus");
        filter.addAction("torribexActionOnLine");
        filter.addAction("torribexActionLoginFail");
        filter.addAction("torribexActionRemoveThreadFinished");
        filter.addAction("torribexActionFavNickUpdate");
        registerReceiver(mThreadsShowReceiver, filter);
    }

    /**
     * Nulling the field makes repeated calls do nothing and lets a later registerReceivers create
     * a new receiver.
     */
    private void unregisterReceivers()
    {
        if (mThreadsShowReceiver != null)
        {
            Log.d(TAG, "unregister receiver");
            unregisterReceiver(mThreadsShowReceiver);
            mThreadsShowReceiver = null;
        }
    }

    /**
     * Replaces any shown notice with one for the given string id and opens a 40 dp gap under the
     * header; ids without a case only open the gap and remove the old notice.
     */
    private void showNotifyView(int id)
    {
        Log.d(TAG, "show Notify view!");
        mHeaderGap.getLayoutParams().height =  UIUtil.getPixel(40.0F, mContext);
        if (mNoticeLayout != null)
        {
            mOuterLayout.removeView(mNoticeLayout);
        }
        switch (id)
        {
            // Logging-in and offline share one layout, and its text follows
            // TorribexService.isLogging() rather than the id passed in. Tapping it broadcasts
            // torribexUserLogInAndOut with ActionType 0 and switches the text to logging-in.
            case R.string.sta_logining:
            case R.string.notice_offline:
                {
                    mNoticeLayout = (RelativeLayout)mInflater.inflate(R.layout.head_notification, null);
                    mNoticeTextView = (TextView)mNoticeLayout.findViewById(R.id.tv_noti);
                    mNoticeLayout.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            {
                                Intent intent = new Intent("torribexUserLogInAndOut");
                                intent.putExtra("ActionType", UIActionReceiver.TYPE_LOGIN);
                                mContext.sendBroadcast(intent);
                                mNoticeTextView.setText(R.string.sta_logining);
                            }
                        }
                    });
                    mOuterLayout.addView(mNoticeLayout);
                    mNoticeTextView.setText(TorribexService.isLogging() ? R.string.sta_logining : R.string.notice_offline);
                }
                break;
            // Uses a second layout; tapping it calls UIUtil.sendStatus2TabView with -1.
            case R.string.notice_noavatar:
                {
                    mNoticeLayout = (RelativeLayout)mInflater.inflate(R.layout.head_notification_2, null);
                    mNoticeTextView = (TextView)mNoticeLayout.findViewById(R.id.tv_noti);
                    mNoticeLayout.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            {
                                UIUtil.sendStatus2TabView(mContext, -1);
                            }
                        }
                    });
                    mOuterLayout.addView(mNoticeLayout);
                    mNoticeTextView.setText(id);
                }
                break;
        }
    }

    /**
     * Undoes showNotifyView and nulls both notice fields, so onConfigurationChanged and the next
     * showNotifyView see no notice.
     */
    private void hideNotifyView()
    {
        if (mNoticeLayout != null)
        {
            Log.d(TAG, "Hide notify view!");
            mHeaderGap.getLayoutParams().height = 0;
            mOuterLayout.removeView(mNoticeLayout);
            mNoticeLayout = null;
            mNoticeTextView = null;
        }
    }

    /**
     * Sets the content view and caches the header and container views that setupListView,
     * showNotifyView and refreshThreadsView later use.
     */
    public void showThreadsView()
    {
        Log.d(TAG, "showThreadsView!");
        setContentView(R.layout.list_threads);
        mHeaderTextView = (TextView)findViewById(R.id.tv_header);
        mOuterLinearLayout = (LinearLayout)findViewById(R.id.ll_outer);
        mOuterLayout = (RelativeLayout)findViewById(R.id.rl_outer);
        mHeaderGap = (TextView)findViewById(R.id.tv_header_gap);
        mHeaderTextView.setText(R.string.app_name);
        mMainLayout = (LinearLayout)findViewById(R.id.ll_main);
        ImageView addImageView = (ImageView)findViewById(R.id.tv_add);
        addImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                composeNewThreadView();
            }
        });
    }


    /**
     * Opens NewFavoritesView with the select_fav title and the current online flag.
     */
    private void composeNewThreadView()
    {
        Intent intent = new Intent(mContext, NewFavoritesView.class);
        intent.putExtra("Title", mContext.getText(R.string.select_fav));
        intent.putExtra("IsOnLine", mOnLine);
        mContext.startActivity(intent);
    }

    /**
     * If the favorites table has the thread address as a weiboid, its profile is passed with
     * IsFavoriteAlready 0. Otherwise an empty profile is passed with FavoritesId -1 as an int,
     * IsFavoriteAlready 2 and the thread address as the id.
     */
    protected void openFavInfoView()
    {
        Intent intent = new Intent(mContext, UserInfoView.class);
        Long accountid = (Long)mSelectedItem.get("FavoritesId");
        Cursor cur = TorribexService.mTabCollection.weiFavsTable.query(null, "weiboid=?", 
                new String[] {(String)mSelectedItem.get("SmsAddress")}, null);
        if (cur.moveToFirst())
        {
            intent.putExtra("UserNick", cur.getString(cur.getColumnIndex("nick")));
            intent.putExtra("UserSignature", cur.getString(cur.getColumnIndex("signature")));
            intent.putExtra("FavoritesId", accountid);
            intent.putExtra("UserAvatarPath", cur.getString(cur.getColumnIndex("avatarlocalfile")));
            intent.putExtra("IsFavoriteAlready", 0);
            intent.putExtra("UserGender", cur.getInt(cur.getColumnIndex("gender")));
            intent.putExtra("UserCity", cur.getString(cur.getColumnIndex("address")));
            intent.putExtra("UserNote", cur.getString(cur.getColumnIndex("intro")));
            intent.putExtra("UserWeiboId", cur.getString(cur.getColumnIndex("weiboid")));
            intent.putExtra("UserRelation", cur.getInt(cur.getColumnIndex("friend")));
            intent.putExtra("UserVerified", cur.getInt(cur.getColumnIndex("verified")));
            intent.putExtra("UserVerifiedType", cur.getInt(cur.getColumnIndex("verifiedtype")));
            intent.putExtra("UserVerifiedReason", cur.getString(cur.getColumnIndex("verifiedreason")));
            mContext.startActivity(intent);
        }
        else
        {
            intent.putExtra("UserNick", "");
            intent.putExtra("UserSignature", "");
            intent.putExtra("FavoritesId", -1);
            intent.putExtra("UserAvatarPath", "");
            intent.putExtra("IsFavoriteAlready", 2);
            intent.putExtra("UserGender", 0);
            intent.putExtra("UserCity", "");
            intent.putExtra("UserNote", "");
            intent.putExtra("UserWeiboId", (String)mSelectedItem.get("SmsAddress"));
            mContext.startActivity(intent);
        }

        // Runs after either branch has started the profile screen; the broadcast with ActionType
        // 20 carries the thread address.
        cur.close();
        Intent queryIntent = new Intent("torribexUserLogInAndOut");
        queryIntent.putExtra("ActionType", UIActionReceiver.TYPE_SEARCH_FAVS_BY_GID);
        queryIntent.putExtra("UserWeiboId", (String)mSelectedItem.get("SmsAddress"));
        mContext.sendBroadcast(queryIntent);
        }

    /**
     * Converts by display density and rounds to the nearest pixel: 40 at density 1.5 gives 60.5,
     * which becomes 60.
     */
    public int getPixel(float sp)
    {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (sp * scale + 0.5f);
    }

    public void refreshStatus(Intent intent)
    {
        Log.d(TAG, "TODO: refreshStatus()");
    }

    /**
     * The cached avatar is updated so later binds draw the new one, and the new avatar is applied
     * at once if the thread's row is currently shown. If the avatar bitmap does not exist yet, the
     * mask over the icon is also made visible.
     */
    public void changeAvatar(Intent intent)
    {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");

        if (mItemMap.containsKey(weiboid))
        {
            mItemMap.get(weiboid).put("UserAvatarId", avatarfile);
        }
        View threadView = getItemView(weiboid);
        if (threadView != null){
        	if (!UIUtil.avatarBitmapExists(avatarfile))
        	{
            View mask = threadView.findViewById(R.id.image_icon_mask);
            mask.setVisibility(View.VISIBLE);
        	}
            ImageView imageicon = (ImageView)threadView.findViewById(R.id.image_icon);
            imageicon.setImageBitmap(UIUtil.getAvatarBitmap(avatarfile, mContext));
        }
    }

    /**
     * Returns the bound row view only if it still shows this address. It returns null when the
     * address is not cached or the view has been rebound to another address.
     */
    private View getItemView(String weiboid)
    {
        View view = null;
        HashMap<String, Object> item = mItemMap.get(weiboid);
        if (item == null)
        {
            Log.w(TAG,  "Cannot find related item!");
        }
        else
        {
            view = (View)item.get("View");
            boolean visiable = weiboid.equals(view.getContentDescription().toString());
            if (view == null || !visiable)
            {
                Log.w(TAG,  "Cannot find responding view," + (view != null) + " or view is invisible " + visiable);
                view = null;
            }
        }
        return view;
    }

    /**
     * Updates the status icon of a thread whose last message is in the broadcast id list. An
     * address missing from the cache just reloads the cursor without clearing it, since the new
     * row will be built fresh anyway.
     */
    public void updateSmsStatus(Intent intent)
    {
        String number = intent.getStringExtra("SmsAddress");
        long[] lidArr = intent.getLongArrayExtra("SmsId");
        int status = intent.getIntExtra("SmsProgress", 0);
        HashMap<String, Object> item = mItemMap.get(number);
        if (item == null)
        {
            Log.d(TAG, "Invalid sms id, no item found or visiable!");
            refreshCursor(false);
        }
        else
        {
        View view = (View)item.get("View");
        boolean visiable = number.equals(view.getContentDescription());
        if (view != null && visiable)
        {
            long lastSmsId = (Long)item.get("SmsId");
            int type = (Integer)item.get("SmsType");
            // binarySearch assumes lidArr is sorted ascending, and a non-negative result means the
            // row's last message id is in the batch. For example, lidArr {5, 9, 12} with id 9
            // gives index 1.
            if (Arrays.binarySearch(lidArr, lastSmsId) > -1)
            {
                ImageView tv_type = (ImageView)view.findViewById(R.id.tv_type);
                // Status 0 applies only while the cached type is 4, and status 2 is ignored once
                // the type is 8; other statuses always apply. For example, type 4 with status 0
                // updates the icon, while type 2 with status 0 changes nothing.
                switch (status)
                {
                    case 0:
                        {
                            if (type != 4)
                            {
                                return;
                            }
                        }
                        break;
                    case 2:
                        {
                            if (type == 8)
                            {
                                return;
                            }
                        }
                        break;
                }
                // Both tables are indexed by status. Updating the cached SmsType keeps the next
                // cached bind showing the same icon.
                tv_type.setImageResource(Sms.STATUS_SMALL_ICON_ARR[status]);
                item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
            }
        }
        else
        {
            // For an off-screen row, the id list is not checked; only the cache is updated so the
            // next bind shows the new state, and status 3 also marks it read.
            Log.w(TAG, "refreshSmsStatus() - view is invisible number " + number + " status " + status);
            item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
            if (status == 3)
            {
                item.put("SmsRead", 1);
            }
        } 
    }
    }

    /**
     * Acts only when the flag actually changes. It swaps the notice and reloads with a cleared
     * cache, so every row redraws its gray filter for the new state.
     */
    public void changeOnLine(Intent intent)
    {
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        Log.d(TAG, "ChangeOnline " + isOnLine);
        if (isOnLine != mOnLine)
        {
            mOnLine = isOnLine;
            if (!mOnLine)
            {
                showNotifyView(R.string.sta_logining);
            }
            else
            {
                hideNotifyView();
            }
            refreshCursor(true);
        }
    }

    /**
     * Finishes the activity when "Active" is missing. Otherwise changeCursor swaps in a fresh
     * threads cursor and closes the old one; isClear also empties the cache so rows rebind from
     * the new data.
     */
    private void refreshCursor(boolean isClear)
    {
        if (!mRunnings.contains("Active"))
        {
            Log.e(TAG, "Service is stopped, wait!");
            this.finish();
        }
        else
        {
            if (isClear)
            {
                mItemMap.clear();
            }
                Cursor cur = TorribexService.mTabCollection.getThreadsList();
            mAdapter.changeCursor(cur);
        }
    }

    /**
     * Shows the shared notice; its text comes from TorribexService.isLogging(), so it reads
     * logging-in or offline.
     */
    public void loginFail()
    {
        showNotifyView(R.string.sta_logining);
    }

    /**
     * Finishes the activity when the service is inactive or its table collection is missing.
     * Otherwise it creates the adapter over a new threads cursor and hooks up the pull-down view
     * and the list listeners.
     */
    private void setupListView()
    {
        if (!mRunnings.contains("Active") || (TorribexService.mTabCollection == null))
        {
            Log.e(TAG, "Service is stoped wait! Database is null " + (TorribexService.mTabCollection == null));
            this.finish();
        }
        else
        {
            mListView = (ListView)findViewById(R.id.lv_content);
                Cursor cur = TorribexService.mTabCollection.getThreadsList();
            mAdapter = new ThreadsListAdapter(mContext, R.layout.item_thread, cur);
            mDownView = (PullDownView) findViewById(R.id.pd_blog_list);
            mDownView.setUpdateHandle(this);
            mDownView.setUpdateDate(formatter.format(Long.valueOf(System.currentTimeMillis())));
            mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
            mListView.setOnCreateContextMenuListener(this);
        mListView.setCacheColorHint(0);
        mListView.setSaveEnabled(false);
        // Returns false so the long press goes on to the context menu, which then sees the
        // mSelectedItem stored here.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view.getContentDescription() != null)
                {
                    mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                }
                    return false;
                }
        });
        // Finds the cached entry through the address on the row view and opens its chat. A row
        // whose thread was just removed has no entry until the list drops it, and opens nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view.getContentDescription() != null && mItemMap.containsKey(view.getContentDescription().toString()))
                {
                    showWholeThreadView(mItemMap.get(view.getContentDescription().toString()));
                }
            }
        });
    }
    }

	/**
	 * Opens NewChatsBox with the cached name, address, FavoritesId and the current online flag.
	 */
	protected void showWholeThreadView(HashMap<String, Object> hashMap) {
        Intent intent = new Intent(mContext.getApplicationContext(), NewChatsBox.class);

		intent.putExtra("name", hashMap.get("ContactFullName").toString());
		intent.putExtra("phoneno", hashMap.get("SmsAddress").toString());
		intent.putExtra("FavoritesId", (Long)hashMap.get("FavoritesId"));
		intent.putExtra("IsOnLine", mOnLine);
		startActivity(intent);
	}
}
