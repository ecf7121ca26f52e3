package cn.torribex.contacts;

import android.net.Uri;

import cn.torribex.R;

public class Sms {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SENT_CONTENT_URI = Uri.parse("content://sms/sent");
	
	public static final int SOURCE_TORRIBEX = 0; // v.liao messages
	public static final int SOURCE_WEIBO = 1; // weibo messages
	
	public static final String _ID = "_id";
	public static final String PROTOCOL = "protocol"; // text, image, audio, video and more
	public static final String READ = "read"; // read bit
	public static final String STATUS = "status"; // status of transfer
	public static final String TYPE = "type"; // message type, see MESSAGE_TYPE_*
	public static final String DATE = "date";
	public static final String BODY = "body";
	public static final String SOURCE = "source";
	public static final String ADDRESS = "address"; // Mobile Phone
	public static final String PERSON_ID = "person";
	public static final String TOTAL = "total"; // Total file size
	public static final String LAST = "offset_last"; // current file size
	public static final String CHECKSUM = "checksum"; // checksum for the complete file
	public static final String THUMBNAIL = "thumbnail"; // thumbnail for the complete file
	public static final String FILE_NAME = "file_name"; // file name when download
	public static final String FIRST = "offset_first" ; // first byte of the data
	public static final String DURATION = "duration";
	public static final String RECIPIENT_ID = "recipient_id";
	public static final String THREAD_ID = "thread_id";
	public static final String ATTACHMENT_ID = "attachment_id";
	public static final String SUBJECT = "subject";
	public static final String SERVICE_CENTER = "service_center";
	public static final String LAST_SMS_ID = "last_sms_id";
	public static final String CONTENT_SIZE = "size";
	public static final String _COUNT = "_count";
	
	public static final int IS_UNREAD = 0;
	public static final int IS_READ = 1;
	public static final int READ_DOWNLOAD = 2; // read & wait to download

	public static final int STATUS_COMPLETE = 0; // status complete
	public static final int STATUS_PENDING = 64;
	public static final int STATUS_FAILED = 128;
	public static final int STATUS_NONE = -1;

	public static final int MESSAGE_TYPE_ALL = 0;
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_OUTBOX = 4;
	public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
	public static final int MESSAGE_TYPE_QUEUED = 6; //for messages to send later

	// New types
	public static final int MESSAGE_TYPE_DELIVERY = 8;

	public static final int PROTOCOL_SMS = 0;
	public static final int PROTOCOL_IMAGE = 1;
	public static final int PROTOCOL_AUDIO = 2;
	public static final int PROTOCOL_VIDEO = 3;
	public static final int PROTOCOL_OTHERS = 10000;
	public static final int DURATION_CANCEL = 65535;
	
	/**
	 * The four STATUS_ arrays are read by the same index, in the order sent, failed, delivered,
	 * read; the last two share MESSAGE_TYPE_DELIVERY and differ only in their text and icons.
	 */
	public static final int[] STATUS_TYPE_ARR= {MESSAGE_TYPE_SENT, MESSAGE_TYPE_FAILED, MESSAGE_TYPE_DELIVERY, MESSAGE_TYPE_DELIVERY};
	public static final int[] STATUS_TEXT_ARR = {R.string.status_sms_sent, 
														R.string.status_sms_send_failed,
														R.string.status_sms_delivery,
														R.string.status_sms_read};
	public static final int[] STATUS_LARGE_ICON_ARR = {R.drawable.q_sent_l, R.drawable.q_fail_l, R.drawable.q_delivery_l, R.drawable.q_read_l};
	public static final int[] STATUS_SMALL_ICON_ARR = {R.drawable.q_sent_s, R.drawable.q_fail_s, R.drawable.q_delivery_s, R.drawable.q_read_s};


	/**
	 * Video and any unknown protocol fall back to .tmp, the same as plain text.
	 */
	public static String getProtocolSuffix(int protocol) {
		String suffix;
		switch(protocol) {
		case PROTOCOL_SMS:
			suffix = ".tmp";
			break;
		case PROTOCOL_AUDIO:
			suffix = ".amr";
			break;
		case PROTOCOL_IMAGE:
			suffix = ".jpg";
			break;
		default:
			suffix = ".tmp";
			break;
		}
		return suffix;
	}

	/**
	 * Video and unknown protocols get the no-attachment label.
	 */
	public static int getProtocolName(int protocol) {
		int id;
		switch(protocol) {
		case PROTOCOL_SMS:
			id = R.string.no_attachment;
			break;
		case PROTOCOL_IMAGE:
			id = R.string.attachment_image;
			break;
		case PROTOCOL_AUDIO:
			id = R.string.attachment_audio;
			break;
		default:
			id = R.string.no_attachment;
			break;
		}
		return id;
	}

	/**
	 * PROTOCOL_OTHERS counts as text-like, so isAttachmentProtocol is true for image, audio, video
	 * and any other code not defined here.
	 */
	public static boolean isTextLikeProtocol(int protocol) {
		return protocol == PROTOCOL_SMS || protocol == PROTOCOL_OTHERS;
	}

	public static boolean isAttachmentProtocol(int protocol) {
		return !isTextLikeProtocol(protocol);
	}

	public static boolean isAbsoluteTextProtocol(int protocol) {
		return protocol == PROTOCOL_SMS;
	}

	/**
	 * Matching is exact and case-sensitive, and a null pro throws NullPointerException; any other
	 * string, including "video", maps to PROTOCOL_OTHERS.
	 */
	public static int getProtocol(String pro) {
		int protocol;
		if (pro.equals("text"))
			protocol = PROTOCOL_SMS;
		else if (pro.equals("image"))
			protocol = PROTOCOL_IMAGE;
		else if (pro.equals("audio"))
			protocol = PROTOCOL_AUDIO;
		else
			protocol = PROTOCOL_OTHERS;
		return protocol;
	}

	/**
	 * A text message always counts as sent; any other protocol needs last equal to size with size
	 * above zero, so 2048 of 2048 is finished but 0 of 0 is not, and a null argument throws.
	 */
	public static boolean isSendingFinish(int protocol, Long last, Long size) {
		return protocol == PROTOCOL_SMS ? true : (last.equals(size) && size > 0);
	}

	/**
	 * True only when the 4 bit of flag is set and nothing has arrived; flag 5 with progress 0
	 * gives true, while flag 3 never does.
	 */
	public static boolean isDownloadNeed(int flag, long progress) {
		return (flag & 4) == 4 && progress == 0;
	}

	/**
	 * Size is shown in whole thousands by integer division, so 2500 shows as 2K and 999 as 0K.
	 */
	public static String getDownloadHtml(String url, String name, long size) {
		return  "<a href=\"" + url + "\">" + name
				+ " (" + size/1000 + "K" + ")</a>";
	}
}
