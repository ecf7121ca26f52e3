/*
 * Picks the handler Runnable for a server command code and passes it cmd, the response values and
 * the context. Several codes share one handler: contact updates and favorites pushes, the two
 * global-id codes, and the three error codes. It returns null for poll responses and unknown
 * codes. It also returns null whenever building the handler throws, for example when a handler
 * based on UpdateRunnable is given a context that is not the service.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;

public class UpdateActionFactory 
{
	private static final String TAG = "UpdateActionFactory";
	
	public static Runnable create(final int cmd, final Context ct, final ContentValues res) 
	{
		try
		{
			switch (cmd) 
			{
				case Xms.CMD_CONTACT_UPD:
				case Xms.CMD_PUSH_FAVORITES:
					return AddOrModContacts.getInstance(cmd,res,ct);
					
				case Xms.CMD_CONTACT_DEL:
					return DeleteContacts.getInstance(cmd,res,ct);
					
				case Xms.CMD_STATUS_CHANGE:
					return new KeepOnLine(cmd, res, ct);
					
				case Xms.CMD_POLL_RESP:
					// Poll responses get no handler and fall through to the null return at the
					// end.
					Log.d(TAG, "Skip Poll resp now!");
					break;
					
				case Xms.CMD_CONTACT_SYNC_REQ:
				case Xms.CMD_CONTACT_EXPORT:
					return PackUnSyncContacts.getInstance(cmd,res,ct);
					
				case Xms.CMD_PRESENCE_BATCH:
					return new UpdatePresenceBatch(cmd,res,ct);
					
				case Xms.CMD_FAV_AVATAR_REFRESH:
					return new FavAvatarRefresh(cmd,res,ct);
					
				case Xms.CMD_GEN_RESP:
					return new ReactResp(cmd, res, ct);

				case Xms.CMD_SET_SIGNATURE:
					return new SetSignature(cmd, res, ct);
					
				case Xms.CMD_BUDDY_REMOVED:					
					return new RemoveBuddy(cmd, res, ct);
					
				case 42:
					return new GetDmUserList(cmd, res, ct);
					
				case 41:
					return new GetDmMessageList(cmd, res, ct);
					
				case Xms.CMD_SERVER_SYNC_REQ:
					return new ServerSyncReq(cmd, res, ct);
					
				case 29:
					return new GetSearchFavInfo(cmd, res, ct);
					
				case Xms.CMD_MSG_SEND:
				case Xms.CMD_BIGMSG_SEND:
					return new ReceiveSms(cmd, res, ct);
					
				case Xms.CMD_CHECK_UPDATE_RESP:
					return new NewVersionUpdate(cmd, res, ct);
					
				case Xms.CMD_MSG_GLOBAL_ID_SENT:
			    case Xms.CMD_MSG_GLOBAL_ID_RECEIVED:
			    	return new UpdateGlobalId(cmd, res, ct);
			    	
			    case 13:
			    case Xms.CMD_MSG_MARK_READ:
			    	return new MarkSmsRead(cmd, res, ct);
			    	
			    case Xms.CMD_MSG_SYNC_REQ:
			    	// PackUnSyncSms is the only handler here that is built without the command
			    	// code.
			    	return new PackUnSyncSms(res, ct);
			    	
			    case Xms.CMD_MSG_STATUS_UPDATE:
			    	return new UpdateMsgStatus(cmd, res, ct);
			    	
			    case Xms.CMD_FORCE_EXIT:
			    	return new ForceExit(cmd, res, ct);
			    	
				case Xms.CMD_ERROR_PROTOCOL:
				case Xms.CMD_ERROR_INTERNAL:
				case Xms.CMD_ERROR_BAD_AUTH:
					return new ServerError(cmd, res, ct);
					
				default:
					// The code is logged in hex with a 0x prefix and a width of 4, so 5 prints as
					// 0x05 and 255 as 0xff.
					Log.e(TAG, "UpdateActionFactory - create(): unsolved command!" + String.format("%1$#04x", cmd));
					break;
				}
		}
		catch(Throwable t)
		{
			ErrLog.getInstance().e(TAG, "create", t);
		}
		return null;
	}
}
