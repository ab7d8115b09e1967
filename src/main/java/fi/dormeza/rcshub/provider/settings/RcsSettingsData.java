/*
 * Holds the shared vocabulary of the settings table: the provider authority and content URI, the
 * three column names, the boolean strings and one constant per stored key. Nothing here reads or
 * writes. RcsSettingsProvider builds its schema from the column names and seeds one row per key
 * through its DEFAULTS table, so each constant's string value is the exact text stored in the key
 * column. A key has a row only if it was seeded or later inserted; declaring a constant alone
 * creates nothing.
 */
package fi.dormeza.rcshub.provider.settings;

import android.net.Uri;

/**
 * Settings provider data: the URI, the columns (_id, key, value: the value is column 2) and the
 * names of the keys RcsSettings reads and writes. Booleans are stored as "true" / "false".
 */
public class RcsSettingsData {
    /**
     * Embedded both in CONTENT_URI and in the MIME type built by RcsSettingsProvider.getType, so a
     * change here changes both.
     */
    public static final String AUTHORITY = "fi.dormeza.rcshub.settings";

    /**
     * Parsed once at class load. Its last segment equals the provider's table name, and the
     * provider's insert returns this URI with the new row id appended, e.g. id 7 gives
     * .../settings/7.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    /**
     * Named _id, the column name Android's cursor adapters need. The provider declares it INTEGER
     * PRIMARY KEY AUTOINCREMENT, so ids are not reused and a replaced row gets a new id.
     */
    public static final String KEY_ID = "_id";
    /**
     * The provider declares this column UNIQUE, so there is at most one row per key, and inserting
     * an existing key replaces that row instead of adding a second.
     */
    public static final String KEY_KEY = "key";
    /**
     * Declared as TEXT, so every value, numeric or boolean, is held as a string such as "5060" or
     * "true" and must be parsed by the reader.
     */
    public static final String KEY_VALUE = "value";

    /**
     * Built with Boolean.toString so they equal the text that Boolean.toString(Config...) produces
     * for the Config-derived defaults, and both kinds of default compare alike against these
     * constants.
     */
    public static final String TRUE = Boolean.toString(true);
    public static final String FALSE = Boolean.toString(false);

    // Service state
    public static final String SERVICE_ACTIVATED = "ServiceActivated";
    /**
     * Defaults to false on a new database. Renaming any key string below orphans the old row in
     * existing databases, because defaults are written only when the table is created.
     */
    public static final String SERVICE_REGISTERED = "ServiceRegistered";
    public static final String ROAMING_AUTHORIZED = "RoamingAuthorized";
    public static final String FIRST_START = "FirstStart";
    /**
     * Defaults to "0"; numeric settings such as this one are kept as decimal strings.
     */
    public static final String PROVISIONING_STATE = "ProvisioningState";
    public static final String INITIAL_PROVISIONING_DONE = "InitialProvisioningDone";
    /**
     * The constant name and the stored key differ ("Autoconfig"), so search rows by the string and
     * not by the constant name. Defaults to "1".
     */
    public static final String AUTO_CONFIG_MODE = "Autoconfig";
    public static final String HTTPS_AUTO_CONF_IN_USE = "HttpsAutoConfInUse";
    /**
     * Defaults to a Config value, read when the provider class initialises its DEFAULTS.
     */
    public static final String AUTO_CONF_URL = "AutoConfUrl";
    public static final String MANUALLY_CONFIGURED = "ManuallyConfigured";
    public static final String LOCAL_CONFIGURATION = "LocalConfiguration";
    public static final String DATA_SMS_AUTHENTICATION = "DataSmsAuthentication";
    public static final String INITIAL_AUTH_HEADER = "InitialAuthHeader";
    public static final String CUSTOMER_VARIANT = "CustomerVariant";
    public static final String CUSTOM_CONTACTS_URL = "CustomContactsURL";
    public static final String MULTIPLE_JOYN_CLIENTS = "MultipleJoynClients";
    public static final String CPU_ALWAYS_ON = "CpuAlwaysOn";
    public static final String RD_LOGGING = "RdLogging";

    // User profile
    public static final String USERPROFILE_IMS_USERNAME = "ImsUsername";
    /**
     * The profile keys are seeded with the empty string, so on a new database their rows exist and
     * read back as "" rather than being absent.
     */
    public static final String USERPROFILE_IMS_DISPLAY_NAME = "ImsDisplayName";
    public static final String USERPROFILE_IMS_PRIVATE_ID = "ImsPrivateId";
    public static final String USERPROFILE_IMS_PASSWORD = "ImsPassword";
    public static final String USERPROFILE_IMS_HOME_DOMAIN = "ImsHomeDomain";
    public static final String USERPROFILE_IMS_REALM = "ImsRealm";
    public static final String MSISDN = "Msisdn";
    public static final String COUNTRY_CODE = "CountryCode";
    public static final String COUNTRY_CODE_ISO = "CountryCodeCountryIso";
    public static final String IMSI = "Imsi";

    // Network
    public static final String IMS_PROXY_ADDR_MOBILE = "ImsProxyAddrForMobile";
    /**
     * Ports are decimal strings. Both proxy ports default to "5060", as does the SIP listening
     * port, and both proxy addresses default to the same Config value.
     */
    public static final String IMS_PROXY_PORT_MOBILE = "ImsProxyPortForMobile";
    public static final String IMS_PROXY_ADDR_WIFI = "ImsProxyAddrForWifi";
    public static final String IMS_PROXY_PORT_WIFI = "ImsProxyPortForWifi";
    /**
     * Mobile defaults to "UDP" and Wi-Fi to "TCP", stored as upper-case protocol names.
     */
    public static final String SIP_DEFAULT_PROTOCOL_FOR_MOBILE = "SipDefaultProtocolForMobile";
    public static final String SIP_DEFAULT_PROTOCOL_FOR_WIFI = "SipDefaultProtocolForWifi";
    public static final String SIP_LISTENING_PORT = "SipListeningPort";
    public static final String SIP_TRANSACTION_TIMEOUT = "SipTransactionTimeout";
    public static final String SESSION_REFRESH_EXPIRE_PERIOD = "SessionRefreshExpirePeriod";
    public static final String TEL_URI_FORMAT = "TelUriFormat";
    /**
     * The stored key text is upper case ("GRUU", "SIP_INSTANCE"), unlike the camel-case keys
     * around it; both default to "true".
     */
    public static final String GRUU = "GRUU";
    public static final String SIP_INSTANCE = "SIP_INSTANCE";
    /**
     * Both certificate keys default to the empty string.
     */
    public static final String TLS_CERTIFICATE_ROOT = "TlsCertificateRoot";
    public static final String TLS_CERTIFICATE_INTERMEDIATE = "TlsCertificateIntermediate";
    public static final String DEFAULT_MSRP_PORT = "DefaultMsrpPort";
    /**
     * Defaults to "10000", while the default MSRP port above is "7777".
     */
    public static final String MSRP_CHUNK_MAX_SIZE = "MsrpChunkMaxSize";
    public static final String SECURE_MSRP_OVER_WIFI = "SecureMsrpOverWifi";
    public static final String SECURE_RTP_OVER_WIFI = "SecureRtpOverWifi";
    public static final String IM_CONFERENCE_URI = "ImConferenceUri";
    public static final String ENDUSER_CONFIRMATION_URI = "EndUserConfirmationRequestUri";

    // Capabilities
    public static final String CAPABILITY_IM_SESSION = "CapabilityImSession";
    /**
     * Capability flags are "true"/"false" strings. The IP video call and social presence flags
     * take their defaults from Config, and the others from literals.
     */
    public static final String CAPABILITY_FILE_TRANSFER = "CapabilityFileTransfer";
    public static final String CAPABILITY_FILE_TRANSFER_SF = "CapabilityFileTransferSF";
    public static final String CAPABILITY_FILE_TRANSFER_THUMBNAIL = "CapabilityFileTransferThumbnail";
    public static final String CAPABILITY_GROUP_CHAT_SF = "CapabilityGroupChatSF";
    public static final String CAPABILITY_IMAGE_SHARING = "CapabilityImageShare";
    public static final String CAPABILITY_VIDEO_SHARING = "CapabilityVideoShare";
    public static final String CAPABILITY_GEOLOCATION_PUSH = "CapabilityGeoLocationPush";
    public static final String CAPABILITY_IP_VIDEO_CALL = "CapabilityIPVideoCall";
    public static final String CAPABILITY_SOCIAL_PRESENCE = "CapabilitySocialPresence";
    /**
     * The polling period and the expiry timeout both default to "3600".
     */
    public static final String CAPABILITY_POLLING_PERIOD = "CapabilityPollingPeriod";
    public static final String CAPABILITY_EXPIRY_TIMEOUT = "CapabilityExpiryTimeout";
    public static final String SOCIAL_PRESENCE_ENABLED = "SocialPresenceEnabled";
    public static final String VOIP_ENABLED = "VoipEnabled";
    public static final String IP_VIDEO_CALL_ENABLED = "IpVideoCallEnabled";
    /**
     * The stored key text ("beIPCallBreakOut", "beIPCallBreakOutCS") does not follow the constant
     * names; both default to false.
     */
    public static final String IP_CALL_BREAKOUT = "beIPCallBreakOut";
    public static final String IP_CALL_BREAKOUT_CS = "beIPCallBreakOutCS";
    /**
     * A comma-separated list with no spaces; the default lists eight codecs, starting with amr.
     */
    public static final String VOIP_CODECS = "VoIPCodecs";
    public static final String INCALL_OPTIONS_POLLING = "IncallOptionsPolling";
    public static final String NOT_AVAILABLE_CONTACTS_TO_RCS_USER_LIST = "NotAvailableContactsToRcsUserList";

    // Messaging
    public static final String IM_ALWAYS_ON = "ImAlwaysOn";
    /**
     * Defaults to false, while the chat counterpart above defaults to true.
     */
    public static final String FT_ALWAYS_ON = "FtAlwaysOn";
    public static final String IM_USE_REPORTS = "ImUseReports";
    public static final String IM_DISPLAYED_NOTIFICATION = "ImDisplayedNotification";
    public static final String IM_CAP_NON_RCS = "IMCAPNonRCS";
    public static final String IM_SESSION_START = "ImSessionStart";
    public static final String AUTO_ACCEPT_CHAT = "AutoAcceptChat";
    public static final String AUTO_ACCEPT_GROUP_CHAT = "AutoAcceptGroupChat";
    public static final String AUTO_ACCEPT_FILE_TRANSFER = "AutoAcceptFileTransfer";
    public static final String FT_AUTO_ACCEPT_VALUE = "FtAutoAcceptValue";
    public static final String FIRST_MESSAGE_IN_INVITE = "FirstMessageInInvite";
    public static final String MULTIMEDIA_IN_CHAT = "MultimediaInChat";
    public static final String STANDALONE_MSG_AUTH = "StandaloneMsgAuth";
    public static final String USE_STANDALONE_MESSAGING = "UseStandaloneMessaging";
    public static final String STORE_FORWARD_WARNING = "StoreForwardServiceWarning";
    public static final String CHAT_MESSAGING_TECHNOLOGY = "ChatMessagingTechnology";
    /**
     * Limits are decimal strings. The defaults are 500 for chat message length, 1300 for
     * pager-mode size, 10 participants and 0 sessions.
     */
    public static final String MAX_CHAT_MESSAGE_LENGTH = "MaxChatMessageLength";
    public static final String MAX_PAGER_MODE_MESSAGE_SIZE = "MaxSizePagerModeMessage";
    public static final String MAX_CHAT_PARTICIPANTS = "MaxChatParticipants";
    public static final String MAX_CHAT_SESSIONS = "MaxChatSessions";
    public static final String CHAT_IDLE_DURATION = "ChatIdleDuration";
    public static final String MAX_FREETXT_LENGTH = "MaxFreetextLength";
    public static final String MAX_FILE_TRANSFER_SESSIONS = "MaxFileTransferSessions";
    /**
     * Defaults to "10240", and the warning size below defaults to "2048", so the warning threshold
     * sits below the maximum.
     */
    public static final String MAX_FILE_TRANSFER_SIZE = "MaxFileTransferSize";
    public static final String WARN_FILE_TRANSFER_SIZE = "WarnFileTransferSize";
    public static final String MAX_IMAGE_SHARE_SIZE = "MaxImageShareSize";
    public static final String MAX_RRAM_DURATION = "MaxRRAMDuration";
    /**
     * Defaults to "MSRP". The HTTP server, login and password keys after it default to empty.
     */
    public static final String FT_PROTOCOL = "FtProtocol";
    public static final String FT_HTTP_SERVER = "FtHttpServerAddr";
    public static final String FT_HTTP_LOGIN = "FtHttpServerLogin";
    public static final String FT_HTTP_PASSWORD = "FtHttpServerPassword";
    public static final String IMAGE_COMPRESSION = "ImageCompression";
    public static final String LARGE_FT_ICON_IN_CHAT_VIEW = "LargeFtIconInChatView";
    public static final String BACKGROUND_IMAGE = "BackgroundImage";

    // Message store
    public static final String MESSAGE_STORE_URL = "MessageStoreUrl";
    /**
     * The message store keys default to empty strings, except that the sync timer is "0" and the
     * full-sync flag is false.
     */
    public static final String MESSAGE_STORE_USER_NAME = "MessageStoreUserName";
    public static final String MESSAGE_STORE_USER_PWD = "MessageStoreUserPwd";
    public static final String MESSAGE_STORE_SYNC_TIMER = "MessageStoreSyncTimer";
    public static final String MESSAGE_STORE_FULL_SYNC_ONGOING = "MessageStoreFullSyncOngoing";

    // Video and calls
    public static final String CSH_VIDEO_FORMAT = "CShVideoFormat";
    /**
     * Defaults to "QVGA", with the format "H264" and the H.264 packet frame size "1300".
     */
    public static final String CSH_VIDEO_SIZE = "CShVideoSize";
    public static final String H264_MAX_PACKET_FRAME_SIZE = "H264MaxPacketFrameSize";
    public static final String VIDEO_SHARE_IN_MOBILE_NETWORK = "VideoShareInMobileNetwork";
    public static final String VIDEO_SHARE_IN_CALL_UI = "VideoShareInCallUi";
    /**
     * Defaults from Config; the active flag starts false and the signal strength key starts at
     * "60".
     */
    public static final String WIFI_CALLS_ENABLED = "WifiCallsEnabled";
    public static final String WIFI_CALL_ACTIVE = "WifiCallActive";
    public static final String VOWIFI_CALL_SIGNAL_STRENGTH = "VoWiFiCallSignalStrength";

    // User interface
    public static final String DUAL_PANE_LAYOUT = "DualPaneLayout";
    /**
     * Like the dual-pane flag, defaults to false.
     */
    public static final String SHOW_SILTA_CONTACTS = "ShowSiltaContacts";
    /**
     * The default is computed when RcsSettingsProvider's class initialises, by appending
     * "/rcs/photos/" to the external storage path; a storage path of /sdcard gives
     * /sdcard/rcs/photos/.
     */
    public static final String PHOTO_ROOT_DIRECTORY = "PhotoRootDirectory";
    /**
     * These three contact keys default to empty strings.
     */
    public static final String NEUSOFT_CONTACT_SALES = "NeusoftContactSales";
    public static final String NEUSOFT_CONTACT_HELPDESK = "NeusoftContactHelpDesk";
    public static final String NEUSOFT_CONTACT_ECHO_SERVICE = "NeusoftContactEchoService";
}
