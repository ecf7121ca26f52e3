/*
 * Maps a request command number from Xms to a new BodyBuilder for that command's body. Each call
 * creates a new instance, so ContactsSyncBuilder's field counter starts at zero for each one.
 * Numbers without a case are logged and return null, so check the result before calling
 * buildBodyArray. Names that share a number all reach the builder chosen by the single case for
 * that number.
 */
package cn.torribex.builder.bodybuilder;

import android.util.Log;

import cn.torribex.builder.Xms;

public class BodyBuilderFactory {
    private final static String TAG = "BodyBuilderFactory";


    /**
     * An unknown cmd gives no exception, only an error log line and a null result.
     */
    public static BodyBuilder create(int cmd) {

        BodyBuilder builder = null;

        switch (cmd) {

            case Xms.CMD_LOGIN:

                builder = new LoginMsgBuilder();
                break;
            case Xms.CMD_BIND:
            // CMD_BIND (1) and CMD_BIND_INITIAL (16) fall through to the same builder.
            case Xms.CMD_BIND_INITIAL:
                builder = new BindMsgBuilder();
                break;
            // Only CMD_MSG_SYNC (25) and CMD_CONTACT_SYNC (27) get sync builders; the request
            // numbers 24 and 26 fall to default and return null.
            case Xms.CMD_MSG_SYNC:

                builder = new SmsSyncBuilder();
                break;
            case Xms.CMD_CONTACT_SYNC:
                builder = new ContactsSyncBuilder();
                break;

            case Xms.CMD_MSG_SEND:
                builder = new SmsSendBuilder();
                break;

            case Xms.CMD_POLL:
                builder = new PollMsgBuilder();
                break;

            // Commands with no payload get EmptyBodyBuilder, which returns a zero-length array.
            case Xms.CMD_REFRESH:

                builder = new EmptyBodyBuilder();
                break;

            case Xms.CMD_SEARCH_ACCOUNT_INFO:
            // CMD_STATUS_CHANGE is 51, the same as CMD_ADD_FAVORITES, so both build through
            // OnlyIdBuilder.
            case Xms.CMD_STATUS_CHANGE:

                builder = new OnlyIdBuilder();
                break;

            // Value 50 is also CMD_CONTACT_UPD_ACK, which therefore also gets
            // SearchFavsByGIdBuilder.
            case Xms.CMD_SEARCH_ACCOUNT_INFO_BY_GID:

                builder = new SearchFavsByGIdBuilder();
                break;


            case Xms.CMD_GET_FAVORITES:

                builder = new EmptyBodyBuilder();
                break;

            case Xms.CMD_GET_PROFILE:

                builder = new EmptyBodyBuilder();
                break;

            case Xms.CMD_USERINFO_UPLOAD:

                builder = new UploadUserInfoBuilder();
                break;

            case Xms.CMD_CLIENT_STATUS_REQ:

                builder = new EmptyBodyBuilder();
                break;

            case Xms.CMD_LOGOUT:

                builder = new EmptyBodyBuilder();
                break;

            case Xms.CMD_REGISTRATION:

                builder = new RegistrationBuilder();
                break;

            case Xms.CMD_SIGNIN:

                builder = new SigninBuilder();
                break;

            case Xms.CMD_GET_BUDDIES_WITH_GROUP2:

                builder = new EmptyBodyBuilder();

                break;

            case Xms.CMD_GET_RECENT_BUDDIES:

                builder = new EmptyBodyBuilder();

                break;

            case Xms.CMD_GET_BUDDIES_WITH_GROUP:

                builder = new EmptyBodyBuilder();

                break;

            case Xms.CMD_VERIFICATION:
                builder = new VerificationMsgBuilder();

                break;
            // 22 is also CMD_MSG_MARK_READ, which therefore builds a FeedBackBuilder body.
            case Xms.CMD_FEEDBACK:
                builder = new FeedBackBuilder();
                break;

            // 8 is also CMD_CONTACT_UPD, so it gets this builder too.
            case Xms.CMD_CHECK_UPDATE:
                builder = new CheckUpdateBuilder();

                break;

            // 20 is also CMD_PRESENCE_BATCH.
            case Xms.CMD_PRESENCE:

                builder = new StatusChangeBuilder();

                break;
            case Xms.CMD_ACTIVE_CHANGE:

                builder = new ActiveChangeBuilder();
                break;
            case Xms.CMD_BIGMSG_SEND:

                builder = new BigMsgSendBuilder();
                break;
            case Xms.CMD_MSG_STATUS_UPDATE:

                builder = new UpdateMsgStatusBuilder();
                break;

            case Xms.CMD_DO_SYNC:

                builder = new DoSyncBuilder();
                break;

            // 64 is also CMD_MSG_SYNC_ACK.
            case Xms.CMD_SET_SIGNATURE:
                builder = new UploadSignatureBuilder();

                break;
            case Xms.CMD_CONTACT_MERGED:

                builder = new ContactsMergedBuilder();
                break;


            // Unmatched numbers, such as CMD_MSG_DEL (30) or CMD_LOGIN_RESP, leave builder null.
            default:


                  Log.e(TAG, "BodyBuilder - create(): unsolved cmd number: " + cmd);
        }

        return  builder;

    }


}
