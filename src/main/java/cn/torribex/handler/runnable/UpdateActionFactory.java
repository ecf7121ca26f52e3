package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.torribex.error.log.ErrLog;

public class UpdateActionFactory 
{
	private static final String TAG = "UpdateActionFactory";
	
	/**
	 * Maps a server command code to its handler; unknown codes, 4099, and constructor failures all
	 * return null.
	 */
	public static Runnable create(final int cmd, final Context ct, final ContentValues res) 
	{
		try
		{
			switch (cmd) 
			{
				case 8:
				case 52:
					return AddOrModContacts.getInstance(cmd,res,ct);
					
				case 9:
					return DeleteContacts.getInstance(cmd,res,ct);
					
				case 51:
					return new KeepOnLine(cmd, res, ct);
					
				case 4099:
					// 4099 is deliberately dropped without a handler.
					Log.d(TAG, "Skip Poll resp now!");
					break;
					
				case 26:
				case 35:
					return PackUnSyncContacts.getInstance(cmd,res,ct);
					
				case 20:
					return new UpdatePresenceBatch(cmd,res,ct);
					
				case 23:
					return new FavAvatarRefresh(cmd,res,ct);
					
				case 4096:
					return new ReactResp(cmd, res, ct);

				case 64:
					return new SetSignature(cmd, res, ct);
					
				case 54:					
					return new RemoveBuddy(cmd, res, ct);
					
				case 42:
					return new GetDmUserList(cmd, res, ct);
					
				case 41:
					return new GetDmMessageList(cmd, res, ct);
					
				case 258:
					return new ServerSyncReq(cmd, res, ct);
					
				case 29:
					return new GetSearchFavInfo(cmd, res, ct);
					
				case 2:
				case 34:
					return new ReceiveSms(cmd, res, ct);
					
				case 4104:
					return new NewVersionUpdate(cmd, res, ct);
					
				case 81:
			    case 82:
			    	return new UpdateGlobalId(cmd, res, ct);
			    	
			    case 13:
			    case 22:
			    	return new MarkSmsRead(cmd, res, ct);
			    	
			    case 24:
			    	return new PackUnSyncSms(res, ct);
			    	
			    case 80:
			    	return new UpdateMsgStatus(cmd, res, ct);
			    	
			    case 4109:
			    	return new ForceExit(cmd, res, ct);
			    	
				case 4352:
				case 4353:
				case 4354:
					return new ServerError(cmd, res, ct);
					
				default:
					// %1$#04x prints hex with a 0x prefix, padded to at least four characters,
					// e.g. 81 as 0x51.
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
