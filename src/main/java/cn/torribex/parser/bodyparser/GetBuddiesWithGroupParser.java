/*
 * Reads three lists in fixed order: buddies with profile fields, groups with id and name, and
 * relations pairing a buddy id with a group id. Each list starts with a two-byte count stored
 * under its own key, and items use their index as a key suffix. Buddy entries follow the favorites
 * layout plus a trailing two-byte level.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;
import android.util.Log;

import java.io.BufferedInputStream;

// response
// 4195:  // newGetBuddiesWithGroup
public class GetBuddiesWithGroupParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();

		int count = readInt16(conn);
		res.put("FavoritesCount", count);
		for (int i = 0; i < count; i++) {
			// ID
			long accountid = readInt32(conn);
			res.put("FavoritesId_" + i, accountid);
			long contactid = readInt32(conn);
			res.put("UserGlobalContactId_" + i, contactid);

			int nicklen = readInt16(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick_" + i, nick);
			int jidlen = readInt16(conn);
			String jid = readString(conn, jidlen);
			res.put("FavoritesNumber_" + i, jid);

			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature_" + i, sign);
			int avatarurllen = readInt16(conn);
			String avatarurl = readString(conn, avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			// This id's length prefix is one byte, unlike the two-byte prefixes around it.
			int weiboidlen = readInt8(conn);
			String weiboid = readString(conn, weiboidlen);
			res.put("UserWeiboId_" + i, weiboid);
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			int statustextlen = readInt16(conn);
			String statusText = readString(conn, statustextlen);
			res.put("UserStatusText_" + i, statusText);
			// Stored under UserVerifiedType, the one field the favorites list lacks.
			int level = readInt16(conn);
			res.put("UserVerifiedType_" + i, level);
		}

		// parse group
		int groupCount = readInt16(conn);
		res.put("GroupCount", groupCount);
        Log.d("ParseGroup", "groupCount " + groupCount);
		for (int i = 0; i < groupCount; i++) {
			long groupid = readInt32(conn);
			res.put("GroupId_" + i, groupid);
			int namelen = readInt8(conn);
			String groupname = readString(conn, namelen);
			res.put("GroupName_" + i, groupname);
            Log.d("ParseGroup", "groupid " + groupid + " groupname " + groupname);
		}

		int relationCount = readInt16(conn);
		res.put("RelationCount", relationCount);
        Log.d("ParseGroup", "relationCount " + relationCount);
		// Relation i links RelationBuddy_i to RelationGroup_i, so a buddy in two groups appears as
		// two relations.
		for (int i = 0; i < relationCount; i++) {
			long buddyid = readInt32(conn);
			res.put("RelationBuddy_" + i, buddyid);
			long groupid = readInt32(conn);
			res.put("RelationGroup_" + i, groupid);
		}

		return res;
	}

}
