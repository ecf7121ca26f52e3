/*
 * Lets the user look up a favorite by a number of up to 11 digits, shows the result as a card, and
 * broadcasts a request to add it. onCreate registers a receiver for three actions and builds the
 * screen, and the search button sends a broadcast restricted to this app's package while a
 * progress dialog blocks input. The public showSearchResults, networkFail and refreshAvatar then
 * update the screen. queryUserDialog being non-null marks a pending search, and mIntent holds the
 * extras of the last successful result for the add button to resend.
 */
package cn.torribex.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torribex.R;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.receiver.UIActionReceiver;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

public class SearchFavsView extends Activity {
    private static final String TAG = "SearchFavsView";

    /**
     * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    private static final int SEARCHING_DIALOG = 1;
    
    private SearchFavsView mContext;

    /**
     * Created once by ReceiverFactory and registered for three actions in registerReceivers; set
     * back to null after unregistering.
     */
    private ActionReceiver SearchFavsRefreshRec = null;

    private ProgressDialog queryUserDialog;

    private InputMethodManager mInputmm;

    private Intent mIntent = null;

    private LayoutInflater inflater;
    private LinearLayout mainRL;
    private TextView mHeaderTV;
    private TextView mHeaderShadowTV;
    private EditText searchET;
    private RelativeLayout searchRL;
    private RelativeLayout inviteMobileRL;
    private ScrollView svlist;

    private ImageView avatariv = null;
    /**
     * Avatar id of the current result card; 0 means no avatar, and refreshAvatar then does
     * nothing.
     */
    private long avatarid = 0x0;

    private String mNumber;

    private Drawable closeDraw;

    private Toast mToast = null;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mContext = this;
        inflater = this.getLayoutInflater();

        mInputmm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        // Must run before setContentView, which happens in showSearchView, because Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        registerReceivers();

        showSearchView();
    }

    /**
     * The null check keeps a repeat call from building a second receiver.
     */
    private void registerReceivers() {
        if (SearchFavsRefreshRec == null)
            SearchFavsRefreshRec = ReceiverFactory.create(ActionType.SEARCHRESULTS_SHOW);

        IntentFilter filter = new IntentFilter("torribexActionSearchResultsShow");
        filter.addAction("torribexActionNetworkFail");
        filter.addAction("torribexChangeAvatar");
        mContext.registerReceiver(SearchFavsRefreshRec, filter);
    }

    private void unregisterReceivers() {
        if (SearchFavsRefreshRec != null) {
            // Clearing the field after unregistering stops a second call from unregistering again,
            // which Android rejects with an exception.
            mContext.unregisterReceiver(SearchFavsRefreshRec);
            SearchFavsRefreshRec = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();

        Log.d(TAG, "SearchFavsView - onDestroy()");

        super.onDestroy();
    }

    private void showSearchView() {
        setContentView(R.layout.search_fav);

        mainRL = (LinearLayout) findViewById(R.id.rl_main);
        mHeaderTV = (TextView) findViewById(R.id.tv_header);
        mHeaderShadowTV = (TextView) findViewById(R.id.tv_header_shadow);

        Button searchBT = (Button) findViewById(R.id.bt_search);
        searchBT.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String number = searchET.getText().toString();
                if (number == null)
                    number = "";
                
                // Input of only spaces is ignored, so no request is sent and no dialog appears.
                if (number.trim().length() != 0) {
                    Log.d(TAG, "Search Number " + number);

                    Intent vloginIntent = new Intent("torribexUserLogInAndOut");
                    vloginIntent.putExtra("ActionType", UIActionReceiver.TYPE_SEARCH_FAVS_BY_GID);
                    vloginIntent.putExtra("UserWeiboId", number);
                    // Setting the package keeps the broadcast inside this app.
                    vloginIntent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(vloginIntent);

                    // The dialog cannot be cancelled, so it stays up until showSearchResults or
                    // networkFail removes it.
                    showDialog(SEARCHING_DIALOG);
                }
            }
        });

        Button backBT = (Button) findViewById(R.id.bt_left);
        backBT.setVisibility(View.VISIBLE);
        backBT.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mContext.onBackPressed();
            }
        });

        searchET = (EditText) findViewById(R.id.et_search);
        svlist = (ScrollView) findViewById(R.id.sv_list);

        closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
        // setCompoundDrawables draws a drawable within its own bounds, so these bounds must be set
        // before the icon can appear.
        closeDraw.setBounds(0, 0, UIUtil.getPixel(43f, mContext), UIUtil.getPixel(26f, mContext));

        // Watchers run in the order added: the digits-only check first, then the 11-character
        // limit, whose message is formatted with 11.
        searchET.addTextChangedListener(new MyOnlyNumberTextWatcher(mContext, mContext.getText(R.string.onlynumber_limit)));
        searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 11, String.format(
                mContext.getString(R.string.phoneno_length_limit), 11)));
        
        // Show the clear icon only while there is text
        searchET.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            
            @Override
            public void afterTextChanged(Editable arg0) {
                // For example, typing "5" shows the icon, and deleting the last character removes
                // it.
                searchET.setCompoundDrawables(null, null, arg0.length() > 0?closeDraw:null, null);
            }
        });
        
        searchRL = (RelativeLayout) findViewById(R.id.rl_search);
        inviteMobileRL = (RelativeLayout) findViewById(R.id.rl_invite_mobile);
        inviteMobileRL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the platform SMS view with the invite text prefilled in the sms_body
                // extra.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:#"));
                smsIntent.putExtra("sms_body", mContext.getString(R.string.text_invite_mobile));
                mContext.startActivity(smsIntent);
            }
        });

        // A launch intent with a FavoritesId other than -1 already carries a result, so it is
        // shown directly and the keyboard is kept hidden. No dialog is pending yet, so nothing is
        // removed.
        if (getIntent() != null && getIntent().getLongExtra("FavoritesId", -1) != -1) {
            showSearchResults(getIntent());
            mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the system search UI from opening on this screen.
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SEARCHING_DIALOG:
            // The reference is stored because a non-null queryUserDialog is how showSearchResults
            // and networkFail know a search is pending. Other ids give null.
            queryUserDialog = new ProgressDialog(mContext);
            queryUserDialog.setMessage(mContext.getString(R.string.status_searching));
            queryUserDialog.setCancelable(false);
            dialog = queryUserDialog;
            break;
        }

        return dialog;
    }

    public void showSearchResults(final Intent intent) {
        if (queryUserDialog != null) {
            // removeDialog discards the cached dialog, so the next showDialog calls onCreateDialog
            // again and sets the field anew.
            removeDialog(SEARCHING_DIALOG);
            queryUserDialog = null;
        }

        // A missing RespCode reads as 0 and is treated as a found result.
        int resCode = intent.getIntExtra("RespCode", 0);
        Log.d(TAG, "showSearchResults " + resCode);
        
        if (resCode == 0) { //--找到结果
            mInputmm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);

            String fullname = intent.getStringExtra("ContactFullName");
            String nick = intent.getStringExtra("UserNick");
            String signature = intent.getStringExtra("UserSignature");
            avatarid = intent.getLongExtra("UserAvatarId", 0x0);
            mNumber = intent.getStringExtra("FavoritesNumber");
            int status = intent.getIntExtra("UserStatus", 0); // 用户状态: 0 = leaving, 1 = available
            String statusText = intent.getStringExtra("UserStatusText");
            boolean isFav = intent.getBooleanExtra("IsFavoriteAlready", false);
            boolean isFavInfoView = intent.getBooleanExtra("FavoriteInfoView", false);
            // The copy keeps every result extra so the add button can send them all again later.
            mIntent = new Intent(intent);

            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.display_box, null);

            if (svlist != null) {
                // Removing old views first leaves only the newest card in the list.
                svlist.removeAllViews();
            }

            svlist.addView(view);

            Button addBT = (Button) findViewById(R.id.bt_right);
            
            // In info-view mode the search and invite rows are taken out of the layout and both
            // header texts change, so this screen no longer offers a search.
            if (isFavInfoView) {
                mainRL.removeView(inviteMobileRL);
                mainRL.removeView(searchRL);
                mHeaderTV.setText(R.string.fav_info);
                mHeaderShadowTV.setText(R.string.fav_info);
            }

            Log.d(TAG, "isFav " + isFav + " mIntent " + (mIntent == null));

            // A result that is already a favorite disables the add button and gives it the
            // already-added text and background.
            if (isFav) {
                addBT.setEnabled(false);
                addBT.setText(R.string.bt_already_fav);
                addBT.setBackgroundResource(R.drawable.fav_already_bt);
            } else {
                addBT.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (mIntent != null) {
                            Log.d(TAG, "add new favs");
                            Intent vloginIntent = new Intent("torribexUserLogInAndOut");
                            vloginIntent.putExtra("ActionType", UIActionReceiver.TYPE_ADD_FAV);
                            // putExtras copies all of the stored result's extras into the add
                            // request next to its ActionType.
                            vloginIntent.putExtras(mIntent);
                            vloginIntent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(vloginIntent);
                        }
                    }
                });
            }

            TextView numbertv = (TextView) view.findViewById(R.id.tv_id_value);
            TextView nametv = (TextView) view.findViewById(R.id.tv_name);
            TextView statustv = (TextView) view.findViewById(R.id.tv_statustext);
            TextView nicktv = (TextView) view.findViewById(R.id.tv_ds_nick);
            TextView signaturetv = (TextView) view.findViewById(R.id.tv_ds_sign);

            avatariv = (ImageView) view.findViewById(R.id.image_avatar);

            avatariv.setImageBitmap(UIUtil.getBigAvatarBitmap(avatarid, mContext));
            
            numbertv.setText(mNumber);
            
            // Server status text wins when not blank. Otherwise status 0 shows the leaving text
            // and any other value shows the free text, so status 1 with no text shows free.
            if (StringUtil.isNotBlank(statusText))
                statustv.setText(statusText);
            else
                statustv.setText(status == 0 ? R.string.status_leave : R.string.status_free);            
            // The full name is used when present and the nick otherwise.
            nametv.setText(fullname != null ? fullname : nick);
            nicktv.setText(nick);
            signaturetv.setText(signature);
        } else {
            mToast.setText(R.string.favid_invalid);
            mToast.show();
            // Clearing mIntent makes a later add click send nothing.
            mIntent = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }  

    /**
     * Rebuilds the bitmap from avatarid saved by the last successful showSearchResults, not from
     * the intent's extras.
     */
    public void refreshAvatar(Intent intent) {
        // Avatar id 0 means no avatar, so nothing is refreshed. Like showSearchResults, this loads
        // the big avatar for the result card.
        if (avatariv != null && avatarid != 0x0) {
            avatariv.setImageBitmap(UIUtil.getBigAvatarBitmap(avatarid, mContext));
        }
    }

    public void networkFail(Intent intent) {
        // Only a pending search gets the failure toast, so a failure broadcast with no search open
        // changes nothing.
        if (queryUserDialog != null) {
            removeDialog(SEARCHING_DIALOG);
            queryUserDialog = null;

            showToast(R.string.toast_network_fails);
        }
    }

    /**
     * One shared Toast is reused, so quick calls replace its text rather than stacking new toasts.
     */
    public void showToast(String str) {
        mToast.setText(str);
        mToast.show();
    }

    public void showToast(int strRes) {
        mToast.setText(strRes);
        mToast.show();
    }
}
