package cn.torribex.parser.bodyparser;

import android.util.Log;

public class BodyParserFactory {
	private final static String TAG = "BodyParserFactory";

	/**
	 * Maps a command id to a new parser for its body; returns null for unknown ids, so callers
	 * must check before parsing.
	 */
	public static BiBodyParser create(int cmd) {
		BiBodyParser parser = null;
		Log.d(TAG, "parse received cmd " + cmd);
		switch (cmd) {
		case 2:
			parser = new ReceivedMsgParser();
			break;
		case 6:
			parser = new ReceiveImageParser();
			break;
		case 8:
			parser = new ContactUpdParser();
			break;
		// Several ids share one parser where their bodies have the same layout.
		case 9:
		case 22:
			parser = new IdListParser();
			break;
		case 20:
			parser = new ChangeStatusBatchParser();
			break;
		case 21:
		case 4104:
			parser = new CheckUpdateParser();
			break;
		case 23:
			parser = new favAvatarRefresh();
			break;
		case 24:
		case 26:
			parser = new SyncReqParser();
			break;
		case 34:
			parser = new BigMsgParser();
			break;
		case 35:
			parser = new ContactImportParser();
			break;
		case 51:
			parser = new ChangeStatusParser();
			break;
		case 52:
			parser = new NewPushFavoritesParser();
			break;
		case 54:
			parser = new BuddyRemovedParser();
			break;
		case 64:
			parser = new SetSignatureParser();
			break;
		case 80:
			parser = new UpdateMsgStatusParser();
			break;
		case 81:
		case 82:
			parser = new UpdateGlobalIdParser();
			break;
		case 256:
			parser = new RangeParser();
			break;
		case 258:
			parser = new ServerSyncReqParser();
			break;
		case 4096:
		case 4103:
		case 4144:
			parser = new RespCodeParser();
			break;
		case 4097:
			parser = new RespTxtParser();
			break;
		case 4098:
		case 4105:
			parser = new RegistrationParser();
			break;
		case 4099:
			parser = new BroadcastParser();
			break;
		case 4100:
		case 4101:
			parser = new SyncRespParser();
			break;
		case 4102:
			parser = new BindRespParser();
			break;
		case 4106:
			parser = new DoSyncRespParser();
			break;
		case 4108:
			parser = new MsgSendRespParser();
			break;
		case 4352:
		case 4353:
			// Falls through on purpose into the 4109 case, so server error ids also get
			// EmptyBodyParser.
			Log.e(TAG, "Receive Error " + cmd + " from Server!");
			// errors are logged and then handled with an empty body
		case 4109:
			parser = new EmptyBodyParser();
			break;
		case 4145:
		case 4149:
			parser = new getProfileParser();
			break;
		case 4146:
			parser = new SearchFavsByIdParser();
			break;
		case 4192:
			parser = new NewGetFavoritesParser();
			break;
		case 4194:
			parser = new GetRecentBuddiesParser();
			break;
		case 4195:
			parser = new GetBuddiesWithGroupParser();
			break;
		// The body of an unknown command is left unread here; the caller decides what to do with
		// the null result.
		default:
			Log.d(TAG, "Unsolved command " + cmd);
			break;
		}
		return parser;
	}
}
