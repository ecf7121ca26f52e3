/*
 * Shared constants for the message protocol: string keys for status and stored values, flag bits
 * for contacts and messages, connection types, result codes, request command numbers, response
 * command numbers and server result codes. BodyBuilderFactory switches on the request numbers to
 * pick a body builder. Several names share one number, so code that switches on a command cannot
 * tell those names apart and reaches them through a single case.
 */
package cn.torribex.builder;

public class Xms {

    public static final String STATUS_LOGIN_USER="User";
    public static final String STATUS_LOGIN_PASSWORD="Password";
    public static final String STATUS_ACTIVATE="Activate";
    public static final String STATUS_MANUAL_LOGIN="ManualLogin";
    public static final String STATUS_TEL_NO="TelNumber";
    public static final String STATUS_CHATSVIEW_ON="StatusChatsViewOn";
    /**
     * The value "MergeFinished" does not echo the constant's name, so search the code by the
     * constant, not by the string.
     */
    public static final String STATUS_1STFULLSYNCDONE="MergeFinished";
    public static final String STATUS_UI_INFRONT = "StatusUIInFront";

    public static final String PERF_STATUS_NAME = "PerfStatus";
    public static final String PERF_USER_INFO = "PerfUserInfo";
    public static final String PERF_DRAFTS = "PerfChatDrafts";
    public static final String PERF_RUNNING_INFO = "PerfRunningInfo";

    public static final String PERF_UPDATE_URL = "PerfUpdateUrl";
    /**
     * The value's letter case differs from the constant name, and Java string equality is
     * case-sensitive, so a key typed by hand as "PerfUpdateMd5" is a different string; always use
     * the constant.
     */
    public static final String PERF_UPDATE_MD5 = "PerfUPdateMd5";


    public static final int FLAG_LOGIN = 1;
    public static final int FLAG_ACTIVATE = 2;

    /**
     * Contact flags 1, 2 and 4 are separate bits, while FLAG_CNT_GID_DEL is 0 and cannot be tested
     * with a bit mask. ContactsSyncBuilder compares against FLAG_CNT_DEL with equality, so only
     * the exact value 4 drops the name and fields from a record.
     */
    public static final int FLAG_CNT_GID_DEL =0;
    public static final int FLAG_CNT_NEW = 1;
    public static final int FLAG_CNT_UPD = 2;
    public static final int FLAG_CNT_DEL = 4;


    /**
     * FLAG_MSG_IN is 0, which means the FLAG_MSG_OUT bit is clear. FLAG_MSG_DEL reuses 4, the same
     * bit as FLAG_CNT_DEL, and FLAG_PIC adds 32. For example, an outgoing read message is 8 | 16 =
     * 24.
     */
    public static final int FLAG_MSG_IN =0;
    public static final int FLAG_MSG_OUT = 8;
    public static final int FLAG_MSG_READ = 16;
    public static final int FLAG_MSG_DEL = 4;

    public static final int FLAG_PIC = 32;

    public static final int SYNC_TYPE_PROFILE = 1;

    public static final int CT_GPRS = 1;
    public static final int CT_GPRS_PROXY = 2;
    public static final int CT_WLAN = 3;

    public static final int  SMS_READ = 3;

    public static final int  CONTACT_UPD_OK = 0;
    public static final int  CONTACT_UPD_ERROR = 1;
    public static final int  CONTACT_INSERT_OK = 2;
    public static final int  CONTACT_INSERT_ERROR = 3;

    public static final int CONTACT_PACK_LIMIT=50;

    /**
     * VERIFIED_NONE is -1, which keeps it apart from the 0..2 range of the other levels.
     */
    public static final int VERIFIED_NONE=-1;
    public static final int VERIFIED_SINGLE=0;
    public static final int VERIFIED_OTHER=1;
    public static final int VERIFIED_COMPANY=2;

    /**
     * Female is 1 and male is 2, the reverse of the order the constants are listed in, so compare
     * against the constants rather than assume that 1 means male.
     */
    public static final int GENDER_UNKNOWN=0;
    public static final int GENDER_MALE=2;
    public static final int GENDER_FEMALE=1;

    public static final String STR_REMOTE_WIPE_SUCCESSFUL = "Remote wipe success full";
    public static final String PROFILE_WIPE_PASSWORD = "wipe_password";

    public static final int PROCESS_FRONT=0;
    public static final int PROCESS_BACK=1;
    public static final int PROCESS_PREVENT_BACK=2;
    public static final int PROCESS_CANCEL_BACK=3;

    /**
     * The two online/offline pairs use opposite numbers: IS_ONLINE is 1 but BCAST_STATUS_ONLINE is
     * 0. A value from one set must be mapped, not copied, into the other.
     */
    public static final int IS_OFFLINE = 0;
    public static final int IS_ONLINE = 1;

    public static final int BCAST_STATUS_ONLINE = 0;
    public static final int BCAST_STATUS_OFFLINE = 1;

    public static final int CMD_RANGE = 256;
    /**
     * Request command numbers. BodyBuilderFactory creates a body builder for each number it has a
     * case for and returns null for the rest.
     */
    public static final int CMD_BIND = 1;
    public static final int CMD_MSG_SEND = 2;
    public static final int CMD_POLL = 3;
    public static final int CMD_REFRESH = 4;
    public static final int CMD_VERIFICATION = 5;
    public static final int CMD_IMAGE_RCV = 6;
    public static final int CMD_LOGIN = 7;
    public static final int CMD_CHECK_UPDATE = 8;
    public static final int CMD_CONTACT_DEL = 9;
    public static final int CMD_LOGOUT = 10;
    public static final int CMD_REGISTRATION = 11;
    public static final int CMD_CLIENT_STATUS_REQ = 12;
    public static final int CMD_MSG_LOAD_REQ = 13;
    public static final int CMD_SIGNIN = 14;
    public static final int CMD_BIGMSG_SEND = 34;
    public static final int CMD_CONTACT_EXPORT = 35;
    public static final int CMD_CONTACT_EXPORTED = 39;
    public static final int CMD_CONTACT_MERGED = 40;

    /**
     * Same value, 8, as CMD_CHECK_UPDATE, so a switch that lists CMD_CHECK_UPDATE, such as
     * BodyBuilderFactory's, already sends 8 to CheckUpdateBuilder. A second case label for it
     * would not compile.
     */
    public static final int CMD_CONTACT_UPD = 8;

    public static final int CMD_BIND_INITIAL = 16;

    public static final int CMD_PRESENCE = 20;

    /**
     * CMD_FEEDBACK and CMD_MSG_MARK_READ are both 22, and BodyBuilderFactory builds 22 with
     * FeedBackBuilder.
     */
    public static final int CMD_FEEDBACK = 22;
    public static final int CMD_MSG_SYNC_REQ =24;
    public static final int CMD_MSG_SYNC = 25;
    public static final int CMD_MSG_MARK_READ = 22;

    public static final int CMD_MSG_SYNC_NOTIFY = 29;
    public static final int CMD_MSG_DEL = 30;

    public static final int CMD_CONTACT_SYNC_NOTIFY = 28;
    public static final int CMD_CONTACT_SYNC = 27;
    public static final int CMD_CONTACT_SYNC_REQ = 26;
    public static final int CMD_ACTIVE_CHANGE = 32;

    public static final int CMD_MSG_STATUS_UPDATE = 80;

    public static final int CMD_MSG_GLOBAL_ID_SENT = 81;
    public static final int CMD_MSG_GLOBAL_ID_RECEIVED = 82;

    /**
     * Pairs in this block share numbers: 50 for CMD_CONTACT_UPD_ACK and
     * CMD_SEARCH_ACCOUNT_INFO_BY_GID, and 51 for CMD_ADD_FAVORITES and CMD_STATUS_CHANGE. The
     * factory sends 50 to SearchFavsByGIdBuilder and 51 to OnlyIdBuilder.
     */
    public static final int CMD_USERINFO_UPLOAD= 48;
    public static final int CMD_CONTACT_UPD_ACK = 50;
    public static final int CMD_SEARCH_ACCOUNT_INFO_BY_GID = 50;
    public static final int CMD_SEARCH_ACCOUNT_INFO = 49;
    public static final int CMD_ADD_FAVORITES = 51;
    public static final int CMD_STATUS_CHANGE = 51;
    public static final int CMD_PUSH_FAVORITES = 52;
    public static final int CMD_GET_PROFILE= 53;
    public static final int CMD_BUDDY_REMOVED = 54;

    public static final int CMD_FAV_AVATAR_REFRESH = 23;
    /**
     * The CMD_GET_* numbers count down from 99 to 96, and BodyBuilderFactory gives all four an
     * empty body.
     */
    public static final int CMD_GET_BUDDIES_WITH_GROUP2 = 99;
    public static final int CMD_GET_RECENT_BUDDIES = 98;
    public static final int CMD_GET_BUDDIES_WITH_GROUP = 97;
    public static final int CMD_GET_FAVORITES = 96;

    /**
     * CMD_SET_SIGNATURE and CMD_MSG_SYNC_ACK are both 64; the factory's case for 64 uses
     * UploadSignatureBuilder.
     */
    public static final int CMD_SET_SIGNATURE  = 64;
    public static final int CMD_DO_SYNC  = 65;
    public static final int CMD_MSG_SYNC_ACK  = 64;


    /**
     * Same value, 20, as CMD_PRESENCE, so in the factory it reaches StatusChangeBuilder.
     */
    public static final int CMD_PRESENCE_BATCH = 20;

    /**
     * These are hex: 0x0102 is 258 and CMD_POLL_ACK's 0x0101 is 257, both above the 1..99 used by
     * most requests.
     */
    public static final int CMD_SERVER_SYNC_REQ = 0x0102;
    public static final int CMD_NEW_VERSION = 21;

    public static final int CMD_POLL_ACK = 0x0101;


    /**
     * Responses start at 0x1000 (4096). Their low digits do not follow the request numbers: for
     * example, CMD_BIND is 1 while CMD_BIND_RESP is 0x1006, and 0x1005 is listed after 0x1006.
     */
    public static final int  CMD_GEN_RESP = 0x1000;
    public static final int  CMD_LOGIN_RESP = 0x1001;
    public static final int  CMD_SIGNIN_RESP = 0x1002;
    public static final int   CMD_POLL_RESP  = 0x1003;
    public static final int   CMD_MSG_SYNC_RESP  = 0x1004;
    public static final int   CMD_BIND_RESP  = 0x1006;
    public static final int   CMD_CONTACT_SYNC_RESP  = 0x1005;
    public static final int   CMD_VERIFICATION_RESP  = 0x1007;
    public static final int   CMD_CHECK_UPDATE_RESP  = 0x1008;
    public static final int   CMD_REGISTRATION_RESP  = 0x1009;

    public static final int  CMD_USERINFO_UPLOAD_RESP= 0x1030;
    public static final int  CMD_FAVORITES_GET_RESP = 0x1060;
    public static final int  CMD_GET_BUDDIES_WITH_GROUP_RESP = 0x1061;
    public static final int  CMD_GET_RECENT_BUDDIES_RESP = 0x1062;
    public static final int  CMD_GET_BUDDIES_WITH_GROUP2_RESP = 0x1063;


    public static final int  CMD_SEARCH_ACCOUNT_INFO_RESP = 0x1031;
    public static final int  CMD_SEARCH_ACCOUNT_INFO_BY_GID_RESP = 0x1032;
    public static final int  CMD_GET_PROFILE_RESP = 0x1035;



    public static final int   CMD_DO_SYNC_RESP  = 0x100A;

    public static final int  CMD_FORCE_EXIT  = 0x100D;

    public static final int   CMD_MSG_SEND_RESP  = 0x100C;


    /**
     * Error commands start at 0x1100 (4352), just past the 0x10xx response block.
     */
    public static final int   CMD_ERROR_PROTOCOL  = 0x1100;
    public static final int   CMD_ERROR_INTERNAL  = 0x1101;
    public static final int   CMD_ERROR_BAD_AUTH  = 0x1102;

    /**
     * Server result codes. HRC_ERR_PROTOCOL and HRC_ERR_INTERNAL are both 3, so a received 3
     * matches both names. HRC_USERNAME_EXIST (15) is listed after HRC_BAD_USERNAME (16).
     */
    public static final int   HRC_OK = 0;
    public static final int   HRC_ERR = 1;
    public static final int   HRC_ERR_AUTH = 2;
    public static final int   HRC_ERR_PROTOCOL  = 3;
    public static final int   HRC_ERR_INTERNAL = 3;
    public static final int   HRC_SMS_SENT = 4;
    public static final int   HRC_POLL_ACK = 5;
    public static final int   HRC_UNACTIVE  = 6;
    public static final int   HRC_NEW_VERSION = 11;
    public static final int   HRC_DIFF_IMEI = 12;
    public static final int   HRC_BAD_USERNAME = 16;
    public static final int   HRC_USERNAME_EXIST = 15;

    public static final int   HRC_BAD_PASS = 17;
    public static final int   HRC_PHONE_ERROR = 18;


    public static final int   PLATFORM = 0x03;
    public static final int   LOGINTYPE = 0x01;

}
