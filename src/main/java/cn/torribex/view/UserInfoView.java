/*
 * Shows one user's profile, read entirely from the extras of the launching intent, and hides any
 * optional section whose text is blank. The text and voice buttons open NewChatsBox for the same
 * user and close this screen. A broadcast receiver is registered in onCreate and released in
 * onDestroy, and changeAvatar redraws the avatar when a broadcast names the user on show. onStart
 * and onStop report foreground and background status to the server through UIUtil.
 */
package cn.torribex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torribex.R;
import cn.torribex.receiver.ActionReceiver;
import cn.torribex.receiver.ActionType;
import cn.torribex.receiver.ReceiverFactory;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

public class UserInfoView extends Activity{

	private static final String TAG = "UserInfoView";
	/**
	 * Holds this same Activity, so the inner click listeners can call finish and start intents
	 * through it.
	 */
	private UserInfoView mContext;
	/**
	 * Stays null until registerReceivers creates it, and goes back to null after
	 * unregisterReceivers.
	 */
	private ActionReceiver mRefreshReceiver = null;
	private SharedPreferences mPrefs;
	private String name;
	/**
	 * Kept after the view is filled, so changeAvatar can tell whether a broadcast concerns the
	 * user on show.
	 */
	private String weiboid;
	private ImageView avatarIV = null;
	private ImageView relationIV = null;
	/**
	 * Gender 1 shows the girl icon and 2 shows the boy icon; any other value hides it. The value
	 * is also passed to getAvatarBitmap.
	 */
	private int gender = 0;
	private int relation = 0;

	/**
	 * Called when the Activity is first created.
	 * Registers the receivers and displays the user info passed in the intent.
	 * @param savedInstanceState Bundle object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      Log.d(TAG, "onCreate()!");
	      mContext = this;
	      mPrefs = mContext.getSharedPreferences("PerfStatus", Context.MODE_PRIVATE); 
	      // Registration here is paired with unregisterReceivers in onDestroy, so the receiver
	      // lives exactly as long as this Activity.
	      registerReceivers();
	      showUserInfoView(getIntent());
	}
	
	@Override
	public void onStart() {
	       // Status 0 is sent each time the Activity becomes visible.
	       UIUtil.notifyServerFrontBackStatus(mContext, 0);
	       super.onStart();
	}
	
	@Override
	public void onStop() {
		// Status 1 is sent only when isTaskSwitch2Background returns true, not on every stop.
		if(UIUtil.isTaskSwitch2Background(mContext)){
			UIUtil.notifyServerFrontBackStatus(mContext, 1);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}	
	
	public void showUserInfoView(Intent intent){
		Log.d(TAG, "Show UserInfoView !");
		// The layout is set before the null check, so a null intent leaves the bare layout with no
		// listeners attached.
		setContentView(R.layout.user_info);
		if(intent!=null){
			name =  StringUtil.parseNull(intent.getStringExtra("UserNick"));
			weiboid = intent.getStringExtra("UserWeiboId");
			String signature = intent.getStringExtra("UserSignature");
			String city = intent.getStringExtra("UserCity");
			gender = intent.getIntExtra("UserGender",0);
			String intro = intent.getStringExtra("UserNote");
			String avatarpath = StringUtil.parseNull(intent.getStringExtra("UserAvatarPath"));
			int verified = intent.getIntExtra("UserVerified", 0);
			intent.getIntExtra("UserVerifiedType", -1);
			String verifiedreason = StringUtil.parseNull(intent.getStringExtra("UserVerifiedReason"));
			relation = intent.getIntExtra("UserRelation", 0);

			relationIV = (ImageView)findViewById(R.id.iv_relation);
	    	relationIV.setImageResource(getRelationResource(relation));

	        /* Set the back button callback. 返回上个界面*/
	        Button backButton = (Button) findViewById(R.id.bt_left);
	        backButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mContext.finish();
	        	}
	        });
			  
	        // adjust layout
	        RelativeLayout veriRL = (RelativeLayout) findViewById(R.id.rl_verified);
	        RelativeLayout signRL = (RelativeLayout) findViewById(R.id.rl_signature);
	        RelativeLayout cityRL = (RelativeLayout) findViewById(R.id.rl_address);
	        RelativeLayout introRL = (RelativeLayout) findViewById(R.id.rl_introduction);
            // Each section whose value is blank gets a height of 0 instead of being removed.
            // Because this runs before the first layout pass, a blank city, for example, takes up
            // no space at all.
            if (!StringUtil.isNotBlank(verifiedreason)){
            	veriRL.getLayoutParams().height = 0;
            }
            if (!StringUtil.isNotBlank(signature)){
            	signRL.getLayoutParams().height = 0;
            }
            if (!StringUtil.isNotBlank(city)){
            	cityRL.getLayoutParams().height = 0;
            }
            if (!StringUtil.isNotBlank(intro)){
            	introRL.getLayoutParams().height = 0;
            }
            
			  
			  TextView verifiedTV = (TextView) findViewById(R.id.tv_verified_value);
			  verifiedTV.setText(verifiedreason);
			  
			  TextView nickNameTV = (TextView) findViewById(R.id.tv_nick_name2);
			  nickNameTV.setText(name);
			  
			  // user signature
			  TextView signatureTV = (TextView) findViewById(R.id.tv_signature_value);
			  signatureTV.setText(signature);
			  
			  // user city
			  TextView cityTV = (TextView) findViewById(R.id.tv_city_value);
			  cityTV.setText(city);
			  
			  // user introduction
			  TextView introductionTV = (TextView) findViewById(R.id.tv_introduction_value);
			  introductionTV.setText(intro);
			  
			  // user gender			  
			  ImageView genderIV = (ImageView) findViewById(R.id.iv_gendar);
				switch (gender) {
				case 1:
					genderIV.setVisibility(View.VISIBLE);
					genderIV.setImageResource(R.drawable.profile_girl);
					break;
				case 2:
					genderIV.setVisibility(View.VISIBLE);
					genderIV.setImageResource(R.drawable.profile_boy);
					break;
				default:
					genderIV.setVisibility(View.INVISIBLE);
					break;
				}
				avatarIV = (ImageView) findViewById(R.id.iv_avatar);
			  avatarIV.setImageBitmap(UIUtil.getAvatarBitmap(avatarpath, mContext,gender));
			  ImageView vicon = (ImageView) findViewById(R.id.image_v_icon);
			  // The verified icon shows only when UserVerified is exactly 1; a missing extra gives
			  // 0 and hides it.
			  vicon.setVisibility(verified==1?View.VISIBLE:View.INVISIBLE);
			  
				// txt message 文字消息相关操作
				Button txtSendButton = (Button) findViewById(R.id.bt_txt);
				txtSendButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Protocol 0 opens the chat in text mode; the voice button below passes 2
						// for the same user.
						openWholeThreadView(name, weiboid, 0);
					}
				});
	
				// mic message 语音消息相关操作
				Button micSendButton = (Button) findViewById(R.id.bt_mic);
				micSendButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openWholeThreadView(name, weiboid,
								2);
					}
				});
		}
	}
	
	/**
	 * Relation 0, 1 and 2 select friend_status_1, friend_status_2 and friend_status_3. Any other
	 * value returns the initial -1.
	 */
	private int getRelationResource(int relation) {
		int resid = -1;
    	switch(relation){
    		case 0:
    	    	resid = R.drawable.friend_status_1;
    			break;
    		case 1:
    			resid = R.drawable.friend_status_2;
    			break;
    		case 2:
    			resid = R.drawable.friend_status_3;
    			break;
    	}
    	return resid;
	}
	
	/**
	 * The user's weibo id is sent under the "phoneno" key, and the protocol under "SmsProtocol".
	 */
	private void openWholeThreadView(String name, String id, int protocol) {
		Log.d(TAG,"openWholeThreadView "+name+" "+id);
		Intent intent = new Intent(mContext.getApplicationContext(),
				NewChatsBox.class);
		// REORDER_TO_FRONT brings a running NewChatsBox forward instead of stacking a new one.
		// Finishing this Activity afterwards means Back does not return to the profile.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("name", name);
		intent.putExtra("phoneno", id);
		intent.putExtra("SmsProtocol", protocol);
		startActivity(intent);
		mContext.finish();
	}
	
	/**
	 * register receiver for UI refresh
	 */
	private void registerReceivers() {
		// The receiver is built once through ReceiverFactory and reused if this is called again.
		if (mRefreshReceiver == null) {
			mRefreshReceiver = ReceiverFactory.create(ActionType.REFRESH_USERINFO);
        }
        // One receiver listens for both the search-result action and the avatar-change action.
        IntentFilter filter = new IntentFilter("torribexActionSearchResultsShow");
        filter.addAction("torribexChangeAvatar");
        registerReceiver(mRefreshReceiver, filter);

	}

	/**
	 * unregister receiver for UI refresh
	 */
	private void unregisterReceivers() {
		// The null check and the reset to null make a second call do nothing.
		if (mRefreshReceiver != null) {
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}
	
	/**
	 * The new path is read from the "UserAvatarId" extra, not "UserAvatarPath". If the broadcast
	 * carries a different user's id, nothing is changed. The avatarIV check skips the redraw when
	 * showUserInfoView has not yet bound the image view.
	 */
	public void changeAvatar(Intent intent){
		String wbid = intent.getStringExtra("UserWeiboId");
		String avatarpath = intent.getStringExtra("UserAvatarId");
		if(weiboid.equals(wbid)){
			if(avatarIV!=null) avatarIV.setImageBitmap(UIUtil.getAvatarBitmap(avatarpath, mContext,gender));
		}
	}
}
