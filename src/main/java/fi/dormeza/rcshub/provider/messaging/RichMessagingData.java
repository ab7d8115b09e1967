package fi.dormeza.rcshub.provider.messaging;

import android.net.Uri;

/**
 * Message and call history provider data: the URIs and the column names the screens query.
 * <p>
 * type: 0 incoming chat, 1 outgoing chat, 2 chat system event, 3 incoming group chat message,
 * 4 outgoing group chat message, 5 group chat system event, 6 incoming file transfer, 7 outgoing
 * file transfer, 12 incoming geolocation, 13 outgoing geolocation, 16 incoming voice call,
 * 17 outgoing voice call, 18 incoming group file transfer, 19 outgoing group file transfer,
 * 20 incoming video call, 21 outgoing video call.
 * <p>
 * status: 0 started, 1 terminated, 2 failed, 3 in progress, 4 sent, 5 received, 6 missed call
 * seen, 7 delivered, 8 displayed, 9 all displayed, 10 report requested, 11 read, 15 pending
 * outgoing file, 17 declined, 18 waiting for capabilities, 19 pending, 20 canceled, 26 missed,
 * 28 busy. Group chat system rows: 21 closed by the user (the group status); participant rows
 * 12 connected, 13 and 19 departed, 14 invited, 24 joined, 25 left.
 * <p>
 * message_sync_status: 0 not synced, 1 marked during a full sync, 2 seen on the message store,
 * 3 deleted locally (waiting for the delete on the message store).
 */
public class RichMessagingData {
    public static final String AUTHORITY = "fi.dormeza.rcshub.messaging";

    /** Messages, file transfers, group chat events and calls */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messaging");

    /** HTTP_FT_FILES: file transfers over HTTP found in the message store */
    public static final Uri HTTP_FT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/httpftfiles");

    public static final String KEY_ID = "_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_CHAT_SESSION_ID = "chat_session_id";
    public static final String KEY_CHAT_ID = "chat_id";
    public static final String KEY_CHAT_REJOIN_ID = "rejoin_id";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_DATA = "_data";
    public static final String KEY_MIME_TYPE = "mime_type";
    public static final String KEY_NAME = "name";
    public static final String KEY_SIZE = "size";
    public static final String KEY_TOTAL_SIZE = "total_size";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TIMESTAMP = "_date";
    public static final String KEY_SERVER_TIMESTAMP = "server_date";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_IS_SPAM = "is_spam";
    public static final String KEY_IMSI = "imsi";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_MESSAGE_SYNC_STATUS = "message_sync_status";
    public static final String KEY_SYNC_UID = "sync_uid";
    public static final String KEY_IS_READ = "is_read";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_COMPRESSED_IMAGE = "compressed_image";
    public static final String KEY_HTTP_FT_MSG_ID = "http_ft_msg_id";
    public static final String KEY_IS_DOWNLOADED = "is_downloaded";
}
