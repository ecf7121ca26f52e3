package cn.torribex.receiver;

/**
 * Holds the action strings used as intent filter actions and the integer categories passed to
 * ReceiverFactory.create. Every action string is APP_NAME followed by a suffix, so changing
 * APP_NAME changes every action at once, and senders and receivers must agree.
 */
public class ActionType {

	/** APP Name. **/
	public final static String APP_NAME = "torribex";

	/**
	 * Filtered together with ACTION_CHANGE_USER on the same receiver in ReceiverCollection.
	 */
	public static final String ACTION_UIACTION = APP_NAME + "UserLogInAndOut";

	public static final String ACTION_CHANGE_USER = APP_NAME + "ChangeUser";

	public static final String ACTION_CHANGE_AVATAR = APP_NAME + "ChangeAvatar";

	public static final String ACTION_CHANGE_ONLINE = APP_NAME + "ActionOnLine";

	/**
	 * Handled by SearchResultsShowReceiver, which passes the intent to networkFail.
	 */
	public static final String ACTION_NETWORK_FAIL = APP_NAME
			+ "ActionNetworkFail";

	/** Sync data to server. **/
	public static final String ACTION_SYNCING = APP_NAME + "Syncing";

	/** Wipe data. **/
	public static final String ACTION_WIPEDATA = APP_NAME + "WipeData";

	/** Force exit application. **/
	public static final String ACTION_FORCE_EXIT = APP_NAME + "ActionForceExit";

	/** Cancel upload or download action. **/
	public static final String ACTION_CANCEL_AUDIO_FINISH = APP_NAME
			+ "ActionCancelAudioFinish";

	/** Update audio progress. **/
	public static final String ACTION_UPDATE_AUDIO_REMAIN_TIME = APP_NAME
			+ "ActionUpdateAudioRemainTime";

	/** End audio download or upload. **/
	public static final String ACTION_END_AUDIO = APP_NAME + "ActionEndAudio";

	/** Hide audio imageviews. **/
	public static final String ACTION_HIDE_AUDIO_IMAGEVIEW = APP_NAME
			+ "ActionHideAudioImageView";

	/** Change user profile's avatar. **/
	public static final String ACTION_CHANGE_SELF_AVATAR = APP_NAME
			+ "ChangeMyselfAvatar";

	/** Remove thread finish action. **/
	public static final String ACTION_REMOVE_THREAD_FINISH = APP_NAME
			+ "ActionRemoveThreadFinished";

	/** Update sms status. */
	public static final String ACTION_UPDATE_SMS_STATUS = APP_NAME
			+ "UpdateSmsStatus";

	/** Remove sms finish action. */
	public static final String ACTION_REMOVE_SMS_FINISH = APP_NAME
			+ "ActionRemoveSmsFinish";

	/** Clear history finish. */
	public static final String ACTION_CLEAR_HISTORY_FINISH = APP_NAME
			+ "ActionClearHistoryFinish";

	/** Open quick search. */
	public static final String ACTION_OPEN_QUICK_SEARCH = APP_NAME
			+ "ActionOpenQuickSearch";

	/**
	 * Dispatched to NewChatsBox.loadMoreConversation with the full intent.
	 */
	public static final String ACTION_LOAD_MORE_CONVERSATION = APP_NAME
			+ "ActionLoadMoreConversation";

	/** Fail to login. */
	public static final String ACTION_LOGIN_FAIL = APP_NAME
			+ "ActionLoginFail";

	/** When new sent sms, sender would get a response. */
	public static final String ACTION_SMS_SENT = APP_NAME + "SMS_SENT";

	/** When sent sms arrived receiver. */
	public static final String ACTION_SMS_DELIVERED = APP_NAME
			+ "SMS_DELIVERED";

	/** When new sms coming, notify ThreadsView & ChatsBox. */
	public static final String ACTION_SMS_SYNC = APP_NAME + "SMS_SYNC";

	/** Check whether there is unsync sms & contacts. */
	public static final String ACTION_UNSYNC_SMS_CHECK = APP_NAME
			+ "CheckUnSyncSms";

	/** Check whether there is unsync contacts or not. */
	public static final String ACTION_UNSYNC_CONTACT_CHECK = APP_NAME
			+ "CheckUnSyncContacts";

	/** Add or modify a contact. */
	public static final String ACTION_CONTACT_ADDORMOD = APP_NAME
			+ "ContactAddOrMod";

	/** Sync contact from all to Contacts DB. */
	public static final String ACTION_CONTACT_SYNC = APP_NAME + "ContactSync";

	/** Package one or more sms into packet for posting. */
	public static final String ACTION_SMS_PACK = APP_NAME + "PackSms";

	/** Download pictures sent from server. */
	public static final String ACTION_DOWNLOAD_PROGESS = APP_NAME
			+ "ActionDownloadProgress";

	/** Package and sending contact data. */
	public static final String ACTION_CONTACT_PACK = APP_NAME + "PackContacts";

	/** Start sending data to server. */
	public static final String ACTION_DATA_POST = APP_NAME + "DataPost";

	/** Send ACK to server. */
	public static final String ACTION_SEND_ACK = APP_NAME + "SendAck";

	/** Show searchFavsView's search results. */
	public static final String ACTION_SEARCH_FAV_SHOW = APP_NAME
			+ "ActionSearchResultsShow";

	/** When someone send sms to currently chat user, refresh chats box. */
	public static final String ACTION_CHATSBOX_REFRESH = APP_NAME
			+ "ChatsBoxRefresh";

	/** Choose a new user to chat. */
	public static final String ACTION_ACHIEVE_FAVORITES = APP_NAME
			+ "AchieveFavorites";

	/** User may have add new user when launch application, refresh favorites. */
	public static final String ACTION_FAVS_REFRESH = APP_NAME
			+ "FavoritesRefresh";

	/** Add new user to favorites or delete some one from favorites. */
	public static final String ACTION_CHANGE_FAVS = APP_NAME
			+ "ActionChangeFavorites";

	/** When new sms comes, threadsview would refresh. */
	public static final String ACTION_THREADS_REFRESH = APP_NAME
			+ "ThreadsShow";

	/** Update user info, refresh self view for debugging. */
	public static final String ACTION_VIEW_REFRESH = APP_NAME + "ViewRefresh";

	/** Upload user info. */
	public static final String ACTION_USERINFO_UPLOAD = APP_NAME
			+ "ActionUserInfoUpload";

	/** Upload signature. */
	public static final String ACTION_SIGNATURE_UPLOAD = APP_NAME
			+ "ActionSignatureUpload";

	/** Favorite status change. */
	public static final String ACTION_FAV_STATUS_CHANGE = APP_NAME
			+ "FavoriteStatusChange";

	/** Favorite signature change. */
	public static final String ACTION_FAV_SIGNATURE_CHANGE = APP_NAME
			+ "ActionFavSignatureChange";

	/** Favorite content update. */
	public static final String ACTION_FAV_CONTENT_UPDATE = APP_NAME
			+ "ActionFavContentUpdate";

	/** Big message progress. */
	public static final String ACTION_BIGMSG_PROGRESS = APP_NAME
			+ "ActionBigMsgProgress";

	/** Favorite nick update. */
	public static final String ACTION_FAV_NICK_UPDATE = APP_NAME
			+ "ActionFavNickUpdate";

	/** Battery status change. */
	public static final String ACTION_BATTERY_CHANGED = APP_NAME
			+ "BatteryChanged";

	/** Restart Womobo. */
	public static final String ACTION_WOMOBO_RESTART = APP_NAME
			+ "WomoboRestart";

	/** Download complete of a user avatar. */
	public static final String ACTION_THUMBNAIL_DOWNLOAD_FINISH = APP_NAME
			+ "ActionThumnailDownloadFinish";

	/** New favorite comes. */
	public static final String ACTION_NEW_FAV_PUSH = APP_NAME
			+ "ActionNewFavPush";

	/**
	 * The action strings from here down carry no description. The shown receivers handle
	 * ACTION_SENDER_CANCEL_AUDIO, which refreshes the chats box cursor, and do not filter on the
	 * other four.
	 */
	public static final String ACTION_UPDATE_VERSION = APP_NAME
			+ "ActionUpdateVersion";

	public static final String ACTION_SMS_SYNC_OK = APP_NAME + "SmsSyncOK";

	public static final String ACTION_PROFILE_AVATAR_CHANGE = APP_NAME
			+ "ActionProfileAvatarChange";

	public static final String ACTION_DOWNLOAD_FAILS = APP_NAME
			+ "ActionDownloadFails";

	public static final String ACTION_SENDER_CANCEL_AUDIO = APP_NAME
			+ "ActionSenderCancelAudio";

	/**
	 * Operation category.
	 */
	public static final int CONTACT_ADDORMOD = 0;
	/**
	 * These integers select receiver classes in ReceiverFactory.create. The values are not in
	 * declaration order.
	 */
	public static final int CONTACT_SYNC = 1;
	public static final int SMS_SEND = 3;
	public static final int SMS_DELIVERED = 4;
	public static final int SMS_SYNC = 5;
	public static final int SMS_PACK = 6;
	public static final int UNSYNC_CONTACT_CHECK = 7;
	public static final int UNSYNC_SMS_CHECK = 8;
	public static final int ACK_SEND = 9;
	public static final int NOTIFY_SEND = 10;
	public static final int BATTERY_CHANGED = 12;
	/**
	 * CONTACT_PACK is 2, declared out of order but distinct from the other categories.
	 */
	public static final int CONTACT_PACK = 2;
	public static final int DATA_POST = 11;
	/** Refresh Chatsbox and threadsview. **/
	public static final int VIEW_REFRESH = 13;
	public static final int UI_ACTION = 14;
	/** Womobo restart. **/
	public static final int WOMOBO_RESTART = 15;
	/** Connect status has changed. **/
	public static final int CONNECT_STATUS_CHANGED = 16;
	/** System status has changed, e.g. wifi has been turn on or off. **/
	public static final int SYSTEM_STATUS_CHANGED = 17;
	/** Wipe data includes database and file. **/
	public static final int WIPE_DATA = 18;
	/** Sync data to server. **/
	public static final int SYNCING = 19;
	public static final int REFRESH_THREADS = 20;
	/** Sync asked by the server. **/
	public static final int SERVER_SYNC = 21;
	public static final int ACHIEVE_FAVORITES = 22;
	public static final int CHATSBOX_REFRESH = 23;
	public static final int USERINFO_UPLOAD = 24;
	public static final int MARK_SMS_READ = 25;
	public static final int REFRESH_FAVORITES = 26;
	public static final int SEARCH_FAV_ID = 27;
	public static final int SEARCHRESULTS_SHOW = 28;
	public static final int SEARCH_FAV_NUMBER = 29;
	public static final int SEND_IMAGE = 30;
	public static final int DOWNLOAD_IMAGE = 31;
	public static final int UPLOAD_AVATAR = 32;
	public static final int DOWNLOAD_AVATAR = 33;
	public static final int SEARCH_AVATAR = 34;
	/**
	 * ReceiverFactory maps both this and CHATSBOX_REFRESH to NewChatsBoxRefreshReceiver.
	 */
	public static final int TESTCHATSBOX_REFRESH = 35;
	public static final int REFRESH_USER_STATUS = 36;
	public static final int REFRESH_SETTING_VIEW = 37;
	public static final int GET_PROFILE_AVATAR = 38;
	public static final int REFRESH_USERINFO = 39;
	public static final int REFRESH_SECOND_SETTING = 40;
	public static final int GET_DM_LIST = 41;
	public static final int GET_DM_USER_LIST = 42;
	public static final int GET_DM_CONVERSATION = 43;
	public static final int DOWNLOAD_ATTACHMENT = 44;
	public static final int DOWNLOAD_FROM_URL = 45;
	public static final int DOWNLOAD_THUMBNAIL = 46;

	/**
	 * Intent extra keys, prefixed like the actions. NewChatsBoxRefreshReceiver reads
	 * PAR_ACTION_CATEGORY to pick its refresh branch.
	 */
	public static final String PAR_ACTION_PAR1 = APP_NAME + "ParActionPar1";

	public static final String PAR_ACTION_CATEGORY = APP_NAME
			+ "ParActionCategory";

}
