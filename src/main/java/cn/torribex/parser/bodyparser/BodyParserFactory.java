/*
 * Maps a received command id to a new body parser instance, so callers pass the command and then
 * call parseBody on the result. Several command ids share one parser class, such as contact delete
 * and mark-read, which both use the id-list parser. Unknown ids are logged and yield null, so
 * callers must check the result before use. Each call allocates a new parser, and no state is kept
 * between calls.
 */
package cn.torribex.parser.bodyparser;

import android.util.Log;

import cn.torribex.builder.Xms;

public class BodyParserFactory {
	private final static String TAG = "BodyParserFactory";

	public static BiBodyParser create(int cmd) {
		// Stays null only when the default branch runs, which is the one way to get null back.
		BiBodyParser parser = null;
		Log.d(TAG, "parse received cmd " + cmd);
		switch (cmd) {
		case Xms.CMD_MSG_SEND:
			parser = new ReceivedMsgParser();
			break;
		case Xms.CMD_IMAGE_RCV:
			parser = new ReceiveImageParser();
			break;
		case Xms.CMD_CONTACT_UPD:
			parser = new ContactUpdParser();
			break;
		case Xms.CMD_CONTACT_DEL:
		case Xms.CMD_MSG_MARK_READ:
			parser = new IdListParser();
			break;
		case Xms.CMD_PRESENCE_BATCH:
			parser = new ChangeStatusBatchParser();
			break;
		// The pushed new-version notice and the check-update response share one layout, read by
		// CheckUpdateParser.
		case Xms.CMD_NEW_VERSION:
		case Xms.CMD_CHECK_UPDATE_RESP:
			parser = new CheckUpdateParser();
			break;
		case Xms.CMD_FAV_AVATAR_REFRESH:
			parser = new favAvatarRefresh();
			break;
		// Sync requests for messages and contacts share SyncReqParser, and the two sync responses
		// below share SyncRespParser.
		case Xms.CMD_MSG_SYNC_REQ:
		case Xms.CMD_CONTACT_SYNC_REQ:
			parser = new SyncReqParser();
			break;
		case Xms.CMD_BIGMSG_SEND:
			parser = new BigMsgParser();
			break;
		case Xms.CMD_CONTACT_EXPORT:
			parser = new ContactImportParser();
			break;
		case Xms.CMD_STATUS_CHANGE:
			parser = new ChangeStatusParser();
			break;
		case Xms.CMD_PUSH_FAVORITES:
			parser = new NewPushFavoritesParser();
			break;
		case Xms.CMD_BUDDY_REMOVED:
			parser = new BuddyRemovedParser();
			break;
		case Xms.CMD_SET_SIGNATURE:
			parser = new SetSignatureParser();
			break;
		case Xms.CMD_MSG_STATUS_UPDATE:
			parser = new UpdateMsgStatusParser();
			break;
		case Xms.CMD_MSG_GLOBAL_ID_SENT:
		case Xms.CMD_MSG_GLOBAL_ID_RECEIVED:
			parser = new UpdateGlobalIdParser();
			break;
		case Xms.CMD_RANGE:
			parser = new RangeParser();
			break;
		case Xms.CMD_SERVER_SYNC_REQ:
			parser = new ServerSyncReqParser();
			break;
		case Xms.CMD_GEN_RESP:
		case Xms.CMD_VERIFICATION_RESP:
		case Xms.CMD_USERINFO_UPLOAD_RESP:
			parser = new RespCodeParser();
			break;
		case Xms.CMD_LOGIN_RESP:
			parser = new RespTxtParser();
			break;
		case Xms.CMD_SIGNIN_RESP:
		case Xms.CMD_REGISTRATION_RESP:
			parser = new RegistrationParser();
			break;
		case Xms.CMD_POLL_RESP:
			parser = new BroadcastParser();
			break;
		case Xms.CMD_MSG_SYNC_RESP:
		case Xms.CMD_CONTACT_SYNC_RESP:
			parser = new SyncRespParser();
			break;
		case Xms.CMD_BIND_RESP:
			parser = new BindRespParser();
			break;
		case Xms.CMD_DO_SYNC_RESP:
			parser = new DoSyncRespParser();
			break;
		case Xms.CMD_MSG_SEND_RESP:
			parser = new MsgSendRespParser();
			break;
		// The caller then sees RespCode 1, as for a forced exit, and no body bytes are read from
		// the stream.
		case Xms.CMD_ERROR_PROTOCOL:
		case Xms.CMD_ERROR_INTERNAL:
			// Falls through on purpose into the CMD_FORCE_EXIT case, so server error ids also get
			// EmptyBodyParser.
			Log.e(TAG, "Receive Error " + cmd + " from Server!");
			// errors are logged and then handled with an empty body
		case Xms.CMD_FORCE_EXIT:
			parser = new EmptyBodyParser();
			break;
		// Account search and profile responses share getProfileParser.
		case Xms.CMD_SEARCH_ACCOUNT_INFO_RESP:
		case Xms.CMD_GET_PROFILE_RESP:
			parser = new getProfileParser();
			break;
		case Xms.CMD_SEARCH_ACCOUNT_INFO_BY_GID_RESP:
			parser = new SearchFavsByIdParser();
			break;
		case Xms.CMD_FAVORITES_GET_RESP:
			parser = new NewGetFavoritesParser();
			break;
		case Xms.CMD_GET_RECENT_BUDDIES_RESP:
			parser = new GetRecentBuddiesParser();
			break;
		case Xms.CMD_GET_BUDDIES_WITH_GROUP2_RESP:
			parser = new GetBuddiesWithGroupParser();
			break;
		// No parser matches, so null is returned and nothing is read.
		default:
			Log.d(TAG, "Unsolved command " + cmd);
			break;
		}
		return parser;
	}
}
