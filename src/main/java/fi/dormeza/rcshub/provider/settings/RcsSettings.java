/*
 * Gives typed access to RCS settings kept as text rows in the settings provider: each setting read
 * goes through readParameter, directly or via readString, readBoolean or readInteger, and each
 * write goes through writeParameter. Booleans are stored as "true" or "false" and integers as
 * decimal text, so a missing row reads as null, false or 0. createInstance must run before
 * getInstance returns anything but null, and the instance keeps only a ContentResolver, so no
 * value is cached between calls. A few checks combine single reads, and resetUserProfile copies
 * selected keys back from RcsSettingsProvider.DEFAULTS.
 */
package fi.dormeza.rcshub.provider.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * RCS settings: every value is a row (key, value) of the settings provider
 * (RcsSettingsData.CONTENT_URI). Each read goes to the provider, so what one instance writes
 * every other instance and the receivers that query the provider directly see.
 */
public class RcsSettings {
    /**
     * Shared instance; null until createInstance runs, and nothing here ever resets it.
     */
    private static RcsSettings instance = null;

    /**
     * The only reference the instance keeps; every read and write goes through it, so the
     * provider's rows are the single source of each value.
     */
    private ContentResolver mContentResolver;

    /**
     * Creates the singleton; later calls keep the first instance.
     */
    public static synchronized void createInstance(Context ctx) {
        // Checked inside the class lock, so concurrent first calls still build only one instance,
        // and the Context of the first call is the one used.
        if (instance == null) {
            instance = new RcsSettings(ctx);
        }
    }

    /**
     * @return the instance, or null before createInstance
     */
    public static RcsSettings getInstance() {
        return instance;
    }

    /**
     * Private so instances come only from createInstance; just the context's resolver is kept.
     */
    private RcsSettings(Context ctx) {
        mContentResolver = ctx.getContentResolver();
    }

    /**
     * @return the stored value of the key, or null when there is no such row
     */
    public String readParameter(String key) {
        String result = null;
        // A null projection returns all columns and the value is taken from index 2, so this
        // relies on the provider's table keeping the value as its third column; the key travels as
        // a selection argument, so quotes in it need no escaping.
        Cursor c = mContentResolver.query(RcsSettingsData.CONTENT_URI, null,
                RcsSettingsData.KEY_KEY + "=?", new String[] { key }, null);
        // ContentResolver.query may return null; that case yields null, the same as a missing key.
        if (c != null) {
            // Only the first matching row is read; any further rows with the same key are ignored.
            if (c.moveToFirst()) {
                result = c.getString(2);
            }
            // Closed on every non-null path, whether or not a row was found.
            c.close();
        }
        return result;
    }

    /**
     * Stores the value of the key, adding the row when the key is new.
     */
    public void writeParameter(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(RcsSettingsData.KEY_VALUE, value);
        // Tries to change an existing row first; the count says how many rows with this key were
        // changed.
        int count = mContentResolver.update(RcsSettingsData.CONTENT_URI, values,
                RcsSettingsData.KEY_KEY + "=?", new String[] { key });
        // Zero means the key has no row yet. Example: the first write of key K updates 0 rows and
        // inserts (K, value); a second write updates 1 row and inserts nothing, so repeated writes
        // keep one row per key.
        if (count == 0) {
            // The key column is added only for the insert, so an update never rewrites it.
            values.put(RcsSettingsData.KEY_KEY, key);
            mContentResolver.insert(RcsSettingsData.CONTENT_URI, values);
        }
    }

    private String readString(String key) {
        // Raw stored text with no trimming and no default: null when the row is missing.
        return readParameter(key);
    }

    private boolean readBoolean(String key) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; null, empty and
        // any other text such as "1" or "yes" read as false, so an unset flag is off.
        return Boolean.parseBoolean(readParameter(key));
    }

    private int readInteger(String key) {
        String value = readParameter(key);
        // A missing row (null) or empty text reads as 0, the same as a stored "0".
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Surrounding spaces are trimmed, so " 5060 " gives 5060; text that is not a decimal int,
        // such as "5060a", "1.5" or "3000000000", makes parseInt throw NumberFormatException to
        // the caller.
        return Integer.parseInt(value.trim());
    }

    /**
     * Puts the user profile back to its defaults (no identity, provisioning not done).
     */
    public void resetUserProfile() {
        // Identity, number, proxy addresses and the provisioning flag are reset; keys not listed,
        // such as the proxy ports, keep their values.
        String[] keys = { RcsSettingsData.USERPROFILE_IMS_USERNAME,
                RcsSettingsData.USERPROFILE_IMS_DISPLAY_NAME,
                RcsSettingsData.USERPROFILE_IMS_PRIVATE_ID,
                RcsSettingsData.USERPROFILE_IMS_PASSWORD,
                RcsSettingsData.USERPROFILE_IMS_HOME_DOMAIN,
                RcsSettingsData.USERPROFILE_IMS_REALM,
                RcsSettingsData.MSISDN,
                RcsSettingsData.IMS_PROXY_ADDR_MOBILE,
                RcsSettingsData.IMS_PROXY_ADDR_WIFI,
                RcsSettingsData.INITIAL_PROVISIONING_DONE };
        // Each listed key is looked up in the whole DEFAULTS table, with one write per match.
        for (String key : keys) {
            // Entries are pairs with the key at index 0 and the default at index 1; a listed key
            // with no entry is not written at all, and a key with two entries is written twice,
            // the later one winning.
            for (String[] entry : RcsSettingsProvider.DEFAULTS) {
                if (entry[0].equals(key)) {
                    writeParameter(key, entry[1]);
                }
            }
        }
    }

    /**
     * @return true when an IMS user name is stored
     */
    public boolean isUserProfileConfigured() {
        // A missing row and an empty name both count as not configured.
        return !TextUtils.isEmpty(getUserProfileImsUserName());
    }

    /**
     * @return true when a message store address is set ("" = no message store)
     */
    public boolean isMessageStoreSupported() {
        // A missing row is treated like an empty address.
        return !TextUtils.isEmpty(getMessageStoreUrl());
    }

    /**
     * @return true when files go over HTTP (FtProtocol "HTTP") rather than MSRP
     */
    public boolean isFileTransferHttpSupported() {
        // Comparing from the literal means an unset (null) protocol returns false instead of
        // throwing; "http" and "Http" also count as HTTP.
        return "HTTP".equalsIgnoreCase(getFtProtocol());
    }

    /**
     * @return the VoIP codec names in priority order
     */
    public String[] getVoIPCodecs() {
        String value = readParameter(RcsSettingsData.VOIP_CODECS);
        // Returns an empty array here because "".split(",") would give one empty name.
        if (TextUtils.isEmpty(value)) {
            return new String[0];
        }
        // Example: "AMR,PCMU" gives {"AMR", "PCMU"}; there is no trimming, so "AMR, PCMU" keeps
        // the leading space on " PCMU", and a name that itself contains a comma comes back as two
        // names.
        return value.split(",");
    }

    /**
     * Stores the codec names in the given order; empty slots are left out.
     */
    public void setVoIPCodecs(String[] codecs) {
        StringBuilder value = new StringBuilder();
        // Null entries are skipped: {"AMR", null, "PCMU"} is stored as "AMR,PCMU", and an empty or
        // all-null array stores "", which getVoIPCodecs reads back as no codecs.
        for (String codec : codecs) {
            if (codec != null) {
                // A comma goes only before a name that follows an earlier kept name, so no
                // leading, trailing or doubled commas appear.
                if (value.length() > 0) {
                    value.append(',');
                }
                value.append(codec);
            }
        }
        // Written even when empty, so the previous list is always replaced.
        writeParameter(RcsSettingsData.VOIP_CODECS, value.toString());
    }

    public boolean isServiceActivated() {
        // Reads false when the row is missing or holds anything but "true".
        return readBoolean(RcsSettingsData.SERVICE_ACTIVATED);
    }

    public void setServiceActivationState(boolean value) {
        // Boolean.toString writes exactly "true" or "false", the forms readBoolean reads back.
        writeParameter(RcsSettingsData.SERVICE_ACTIVATED, Boolean.toString(value));
    }

    public boolean isServiceRegistered() {
        return readBoolean(RcsSettingsData.SERVICE_REGISTERED);
    }

    public void setServiceRegisteredState(boolean value) {
        writeParameter(RcsSettingsData.SERVICE_REGISTERED, Boolean.toString(value));
    }

    public boolean isRoamingAuthorized() {
        return readBoolean(RcsSettingsData.ROAMING_AUTHORIZED);
    }

    public void setRoamingAuthorizationState(boolean value) {
        writeParameter(RcsSettingsData.ROAMING_AUTHORIZED, Boolean.toString(value));
    }

    public boolean isFirstStart() {
        // A missing row reads as false, so callers see no first start until "true" is stored.
        return readBoolean(RcsSettingsData.FIRST_START);
    }

    public void setFirstStart(boolean value) {
        writeParameter(RcsSettingsData.FIRST_START, Boolean.toString(value));
    }

    public int getProvisioningState() {
        // Integer settings read 0 when unset, so a stored 0 and a missing row look the same to
        // callers.
        return readInteger(RcsSettingsData.PROVISIONING_STATE);
    }

    public void setProvisioningState(int value) {
        // Stored as decimal text, for example 3 as "3", which readInteger parses back.
        writeParameter(RcsSettingsData.PROVISIONING_STATE, Integer.toString(value));
    }

    public boolean getIsInitialProvisioningDone() {
        // One of the keys resetUserProfile sets back to its default.
        return readBoolean(RcsSettingsData.INITIAL_PROVISIONING_DONE);
    }

    public int getAutoConfigMode() {
        // Stored text that is not a decimal int makes this throw NumberFormatException rather than
        // return a mode.
        return readInteger(RcsSettingsData.AUTO_CONFIG_MODE);
    }

    public void setHttpsAutoConfinUse(boolean value) {
        writeParameter(RcsSettingsData.HTTPS_AUTO_CONF_IN_USE, Boolean.toString(value));
    }

    public boolean isLocalConfigurationEnabled() {
        // Paired with setLocalConfigurationEnabled below, which writes the same key.
        return readBoolean(RcsSettingsData.LOCAL_CONFIGURATION);
    }

    public void setLocalConfigurationEnabled(boolean value) {
        writeParameter(RcsSettingsData.LOCAL_CONFIGURATION, Boolean.toString(value));
    }

    public void setDataSmsAuthenticationSupported(boolean value) {
        writeParameter(RcsSettingsData.DATA_SMS_AUTHENTICATION, Boolean.toString(value));
    }

    public void setInitialAuthHeaderEnabled(boolean value) {
        writeParameter(RcsSettingsData.INITIAL_AUTH_HEADER, Boolean.toString(value));
    }

    public String getCustomerVariant() {
        // Raw text; null when no row exists.
        return readString(RcsSettingsData.CUSTOMER_VARIANT);
    }

    public void setCustomerVariant(String value) {
        writeParameter(RcsSettingsData.CUSTOMER_VARIANT, value);
    }

    public String getCustomContactsURL() {
        return readString(RcsSettingsData.CUSTOM_CONTACTS_URL);
    }

    public void setMultipleJoynClients(boolean value) {
        writeParameter(RcsSettingsData.MULTIPLE_JOYN_CLIENTS, Boolean.toString(value));
    }

    public void setCpuAlwaysOn(boolean value) {
        writeParameter(RcsSettingsData.CPU_ALWAYS_ON, Boolean.toString(value));
    }

    public boolean isRnDLoggingUsed() {
        return readBoolean(RcsSettingsData.RD_LOGGING);
    }

    public String getUserProfileImsUserName() {
        // Read by isUserProfileConfigured and reset by resetUserProfile.
        return readString(RcsSettingsData.USERPROFILE_IMS_USERNAME);
    }

    public void setUserProfileImsUserName(String value) {
        // A non-empty value stored here makes isUserProfileConfigured return true.
        writeParameter(RcsSettingsData.USERPROFILE_IMS_USERNAME, value);
    }

    public String getUserProfileImsDisplayName() {
        return readString(RcsSettingsData.USERPROFILE_IMS_DISPLAY_NAME);
    }

    public void setUserProfileImsDisplayName(String value) {
        writeParameter(RcsSettingsData.USERPROFILE_IMS_DISPLAY_NAME, value);
    }

    public String getUserProfileImsPrivateId() {
        return readString(RcsSettingsData.USERPROFILE_IMS_PRIVATE_ID);
    }

    public void setUserProfileImsPrivateId(String value) {
        writeParameter(RcsSettingsData.USERPROFILE_IMS_PRIVATE_ID, value);
    }

    public String getUserProfileImsPassword() {
        // Returned as the stored text; resetUserProfile sets it back to its default.
        return readString(RcsSettingsData.USERPROFILE_IMS_PASSWORD);
    }

    public void setUserProfileImsPassword(String value) {
        writeParameter(RcsSettingsData.USERPROFILE_IMS_PASSWORD, value);
    }

    public String getUserProfileImsDomain() {
        return readString(RcsSettingsData.USERPROFILE_IMS_HOME_DOMAIN);
    }

    public void setUserProfileImsDomain(String value) {
        writeParameter(RcsSettingsData.USERPROFILE_IMS_HOME_DOMAIN, value);
    }

    public void setUserProfileImsRealm(String value) {
        writeParameter(RcsSettingsData.USERPROFILE_IMS_REALM, value);
    }

    public String getMsisdn() {
        // Reset by resetUserProfile along with the other identity keys.
        return readString(RcsSettingsData.MSISDN);
    }

    public void setMsisdn(String value) {
        writeParameter(RcsSettingsData.MSISDN, value);
    }

    public String getCountryCode() {
        // Not among the keys resetUserProfile restores, so it keeps its value through a profile
        // reset.
        return readString(RcsSettingsData.COUNTRY_CODE);
    }

    public void setCountryCode(String value) {
        writeParameter(RcsSettingsData.COUNTRY_CODE, value);
    }

    public String getCountryCodeCountryIso() {
        return readString(RcsSettingsData.COUNTRY_CODE_ISO);
    }

    public void setCountryCodeCountryIso(String value) {
        writeParameter(RcsSettingsData.COUNTRY_CODE_ISO, value);
    }

    public String getImsProxyAddrForMobile() {
        // The address is reset by resetUserProfile but IMS_PROXY_PORT_MOBILE is not, so after a
        // reset the old port stays alongside the default address.
        return readString(RcsSettingsData.IMS_PROXY_ADDR_MOBILE);
    }

    public void setImsProxyAddrForMobile(String value) {
        writeParameter(RcsSettingsData.IMS_PROXY_ADDR_MOBILE, value);
    }

    public int getImsProxyPortForMobile() {
        // A missing row reads as port 0.
        return readInteger(RcsSettingsData.IMS_PROXY_PORT_MOBILE);
    }

    public void setImsProxyPortForMobile(int value) {
        writeParameter(RcsSettingsData.IMS_PROXY_PORT_MOBILE, Integer.toString(value));
    }

    public void setImsProxyAddrForWifi(String value) {
        // Reset by resetUserProfile, unlike the Wi-Fi port set below.
        writeParameter(RcsSettingsData.IMS_PROXY_ADDR_WIFI, value);
    }

    public void setImsProxyPortForWifi(int value) {
        // Stored as decimal text; resetUserProfile leaves this key untouched.
        writeParameter(RcsSettingsData.IMS_PROXY_PORT_WIFI, Integer.toString(value));
    }

    public String getSipDefaultProtocolForMobile() {
        return readString(RcsSettingsData.SIP_DEFAULT_PROTOCOL_FOR_MOBILE);
    }

    public String getSipDefaultProtocolForWifi() {
        return readString(RcsSettingsData.SIP_DEFAULT_PROTOCOL_FOR_WIFI);
    }

    public int getSipListeningPort() {
        // Example: a stored value of "5060" or " 5060 " reads as 5060 either way.
        return readInteger(RcsSettingsData.SIP_LISTENING_PORT);
    }

    public void setSipListeningPort(int value) {
        writeParameter(RcsSettingsData.SIP_LISTENING_PORT, Integer.toString(value));
    }

    public int getSipTransactionTimeout() {
        return readInteger(RcsSettingsData.SIP_TRANSACTION_TIMEOUT);
    }

    public int getSessionRefreshExpirePeriod() {
        return readInteger(RcsSettingsData.SESSION_REFRESH_EXPIRE_PERIOD);
    }

    public boolean isTelUriFormatUsed() {
        return readBoolean(RcsSettingsData.TEL_URI_FORMAT);
    }

    public boolean isGruuSupported() {
        return readBoolean(RcsSettingsData.GRUU);
    }

    public boolean isSipInstanceSupported() {
        return readBoolean(RcsSettingsData.SIP_INSTANCE);
    }

    public String getTlsCertificateRoot() {
        return readString(RcsSettingsData.TLS_CERTIFICATE_ROOT);
    }

    public String getTlsCertificateIntermediate() {
        return readString(RcsSettingsData.TLS_CERTIFICATE_INTERMEDIATE);
    }

    public int getDefaultMsrpPort() {
        // Port read through readInteger: 0 when unset.
        return readInteger(RcsSettingsData.DEFAULT_MSRP_PORT);
    }

    public int getMSRPChunkMaxSize() {
        // Paired with setMSRPChunkMaxSize, which stores the value as decimal text.
        return readInteger(RcsSettingsData.MSRP_CHUNK_MAX_SIZE);
    }

    public void setMSRPChunkMaxSize(int value) {
        writeParameter(RcsSettingsData.MSRP_CHUNK_MAX_SIZE, Integer.toString(value));
    }

    public boolean isSecureMsrpOverWifi() {
        return readBoolean(RcsSettingsData.SECURE_MSRP_OVER_WIFI);
    }

    public boolean isSecureRtpOverWifi() {
        return readBoolean(RcsSettingsData.SECURE_RTP_OVER_WIFI);
    }

    public String getImConferenceUri() {
        // Returns null until a value is written; setImConferenceUri replaces it.
        return readString(RcsSettingsData.IM_CONFERENCE_URI);
    }

    public void setImConferenceUri(String value) {
        writeParameter(RcsSettingsData.IM_CONFERENCE_URI, value);
    }

    public String getEndUserConfirmationRequestUri() {
        return readString(RcsSettingsData.ENDUSER_CONFIRMATION_URI);
    }

    public void setEndUserConfirmationRequestUri(String value) {
        writeParameter(RcsSettingsData.ENDUSER_CONFIRMATION_URI, value);
    }

    public boolean isImSessionSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_IM_SESSION);
    }

    public boolean isFileTransferSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_FILE_TRANSFER);
    }

    public boolean isFileTransferStoreForwardSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_FILE_TRANSFER_SF);
    }

    public boolean isFileTransferThumbnailSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_FILE_TRANSFER_THUMBNAIL);
    }

    public void setFileTransferThumbnailEnabled(boolean value) {
        writeParameter(RcsSettingsData.CAPABILITY_FILE_TRANSFER_THUMBNAIL, Boolean.toString(value));
    }

    public boolean isGroupChatStoreForwardSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_GROUP_CHAT_SF);
    }

    public boolean isImageSharingSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_IMAGE_SHARING);
    }

    public boolean isVideoSharingSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_VIDEO_SHARING);
    }

    public boolean isGeoLocationPushSupported() {
        return readBoolean(RcsSettingsData.CAPABILITY_GEOLOCATION_PUSH);
    }

    public int getCapabilityPollingPeriod() {
        // Read fresh on each call, so a period changed through the provider takes effect on the
        // next read.
        return readInteger(RcsSettingsData.CAPABILITY_POLLING_PERIOD);
    }

    public int getCapabilityExpiryTimeout() {
        return readInteger(RcsSettingsData.CAPABILITY_EXPIRY_TIMEOUT);
    }

    public boolean isSocialPresenceSupported() {
        return readBoolean(RcsSettingsData.SOCIAL_PRESENCE_ENABLED);
    }

    public void setSocialPresenceEnabled(boolean value) {
        writeParameter(RcsSettingsData.SOCIAL_PRESENCE_ENABLED, Boolean.toString(value));
    }

    public boolean isVoipSessionSupported() {
        return readBoolean(RcsSettingsData.VOIP_ENABLED);
    }

    public boolean isIPVideoCallSupported() {
        return readBoolean(RcsSettingsData.IP_VIDEO_CALL_ENABLED);
    }

    public void setIpVideoCallEnabled(boolean value) {
        writeParameter(RcsSettingsData.IP_VIDEO_CALL_ENABLED, Boolean.toString(value));
    }

    public boolean isIPVoiceCallBreakout() {
        return readBoolean(RcsSettingsData.IP_CALL_BREAKOUT);
    }

    public boolean isIPVoiceCallBreakoutCS() {
        return readBoolean(RcsSettingsData.IP_CALL_BREAKOUT_CS);
    }

    public void setIncallOptionsPolling(boolean value) {
        writeParameter(RcsSettingsData.INCALL_OPTIONS_POLLING, Boolean.toString(value));
    }

    public void setNotAvailableContactsToRcsUserList(boolean value) {
        writeParameter(RcsSettingsData.NOT_AVAILABLE_CONTACTS_TO_RCS_USER_LIST, Boolean.toString(value));
    }

    public boolean isImAlwaysOn() {
        return readBoolean(RcsSettingsData.IM_ALWAYS_ON);
    }

    public boolean isFtAlwaysOn() {
        return readBoolean(RcsSettingsData.FT_ALWAYS_ON);
    }

    public boolean isImReportsActivated() {
        return readBoolean(RcsSettingsData.IM_USE_REPORTS);
    }

    public boolean isImDisplayedNotificationActivated() {
        return readBoolean(RcsSettingsData.IM_DISPLAYED_NOTIFICATION);
    }

    public void setImDisplayedNotificationActivated(boolean value) {
        writeParameter(RcsSettingsData.IM_DISPLAYED_NOTIFICATION, Boolean.toString(value));
    }

    public boolean isImCapNonRcsEnabled() {
        return readBoolean(RcsSettingsData.IM_CAP_NON_RCS);
    }

    public int getImSessionStartMode() {
        // Returns the stored integer as is, with no range check here; unset reads as 0.
        return readInteger(RcsSettingsData.IM_SESSION_START);
    }

    public boolean isChatAutoAccepted() {
        return readBoolean(RcsSettingsData.AUTO_ACCEPT_CHAT);
    }

    public boolean isGroupChatAutoAccepted() {
        return readBoolean(RcsSettingsData.AUTO_ACCEPT_GROUP_CHAT);
    }

    public boolean isFileTransferAutoAccepted() {
        return readBoolean(RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER);
    }

    public int getFtAutoAcceptValue() {
        // Paired with setFtAutoAcceptValue; neither side checks the range.
        return readInteger(RcsSettingsData.FT_AUTO_ACCEPT_VALUE);
    }

    public void setFtAutoAcceptValue(int value) {
        writeParameter(RcsSettingsData.FT_AUTO_ACCEPT_VALUE, Integer.toString(value));
    }

    public boolean isFirstMessageInInviteUsed() {
        return readBoolean(RcsSettingsData.FIRST_MESSAGE_IN_INVITE);
    }

    public void setFirstMessageInInvite(boolean value) {
        writeParameter(RcsSettingsData.FIRST_MESSAGE_IN_INVITE, Boolean.toString(value));
    }

    public boolean isMultimediaInChatEnabled() {
        return readBoolean(RcsSettingsData.MULTIMEDIA_IN_CHAT);
    }

    public void setMultimediaInChat(boolean value) {
        writeParameter(RcsSettingsData.MULTIMEDIA_IN_CHAT, Boolean.toString(value));
    }

    public boolean isStandaloneMessageAuth() {
        return readBoolean(RcsSettingsData.STANDALONE_MSG_AUTH);
    }

    public void setStandaloneMessageAuth(boolean value) {
        writeParameter(RcsSettingsData.STANDALONE_MSG_AUTH, Boolean.toString(value));
    }

    public boolean isUseStandaloneMessagingEnabled() {
        return readBoolean(RcsSettingsData.USE_STANDALONE_MESSAGING);
    }

    public void setUseStandaloneMessaging(boolean value) {
        writeParameter(RcsSettingsData.USE_STANDALONE_MESSAGING, Boolean.toString(value));
    }

    public boolean isStoreForwardWarningActivated() {
        return readBoolean(RcsSettingsData.STORE_FORWARD_WARNING);
    }

    public int getChatMessagingTechnology() {
        return readInteger(RcsSettingsData.CHAT_MESSAGING_TECHNOLOGY);
    }

    public void setChatMessagingTechology(int value) {
        writeParameter(RcsSettingsData.CHAT_MESSAGING_TECHNOLOGY, Integer.toString(value));
    }

    public int getMaxChatMessageLength() {
        // These limits are plain stored integers; an unset limit reads as 0.
        return readInteger(RcsSettingsData.MAX_CHAT_MESSAGE_LENGTH);
    }

    public int getMaxSizeOfPagerModeMessage() {
        return readInteger(RcsSettingsData.MAX_PAGER_MODE_MESSAGE_SIZE);
    }

    public int getMaxChatParticipants() {
        return readInteger(RcsSettingsData.MAX_CHAT_PARTICIPANTS);
    }

    public int getMaxChatSessions() {
        return readInteger(RcsSettingsData.MAX_CHAT_SESSIONS);
    }

    public int getChatIdleDuration() {
        return readInteger(RcsSettingsData.CHAT_IDLE_DURATION);
    }

    public int getMaxFreetextLength() {
        return readInteger(RcsSettingsData.MAX_FREETXT_LENGTH);
    }

    public int getMaxFileTransferSessions() {
        return readInteger(RcsSettingsData.MAX_FILE_TRANSFER_SESSIONS);
    }

    public int getMaxFileTransferSize() {
        // A stored value above 2147483647 cannot be read as an int and makes readInteger throw.
        return readInteger(RcsSettingsData.MAX_FILE_TRANSFER_SIZE);
    }

    public int getWarningMaxFileTransferSize() {
        return readInteger(RcsSettingsData.WARN_FILE_TRANSFER_SIZE);
    }

    public int getMaxImageSharingSize() {
        return readInteger(RcsSettingsData.MAX_IMAGE_SHARE_SIZE);
    }

    public int getMaximumRRAMDuration() {
        return readInteger(RcsSettingsData.MAX_RRAM_DURATION);
    }

    public String getFtProtocol() {
        // Read by isFileTransferHttpSupported; null when unset.
        return readString(RcsSettingsData.FT_PROTOCOL);
    }

    public String getFtHttpServer() {
        return readString(RcsSettingsData.FT_HTTP_SERVER);
    }

    public String getFtHttpLogin() {
        return readString(RcsSettingsData.FT_HTTP_LOGIN);
    }

    public String getFtHttpPassword() {
        return readString(RcsSettingsData.FT_HTTP_PASSWORD);
    }

    public int getImageCompressionValue() {
        return readInteger(RcsSettingsData.IMAGE_COMPRESSION);
    }

    public void setImageCompressionValue(int value) {
        writeParameter(RcsSettingsData.IMAGE_COMPRESSION, Integer.toString(value));
    }

    public boolean showLargeFtIconInChatView() {
        return readBoolean(RcsSettingsData.LARGE_FT_ICON_IN_CHAT_VIEW);
    }

    public void setShowLargeFtIconInChatView(boolean value) {
        writeParameter(RcsSettingsData.LARGE_FT_ICON_IN_CHAT_VIEW, Boolean.toString(value));
    }

    public String getBackgroundImage() {
        return readString(RcsSettingsData.BACKGROUND_IMAGE);
    }

    public void setBackgroundImage(String value) {
        writeParameter(RcsSettingsData.BACKGROUND_IMAGE, value);
    }

    public String getMessageStoreUrl() {
        // Read by isMessageStoreSupported, where null and empty both mean no message store.
        return readString(RcsSettingsData.MESSAGE_STORE_URL);
    }

    public String getMessageStoreUserName() {
        return readString(RcsSettingsData.MESSAGE_STORE_USER_NAME);
    }

    public String getMessageStoreUserPwd() {
        return readString(RcsSettingsData.MESSAGE_STORE_USER_PWD);
    }

    public int getMessageStoreSyncTimer() {
        // Unset reads as 0.
        return readInteger(RcsSettingsData.MESSAGE_STORE_SYNC_TIMER);
    }

    public boolean isMessageStoreFullSyncOngoing() {
        return readBoolean(RcsSettingsData.MESSAGE_STORE_FULL_SYNC_ONGOING);
    }

    public void setMessageStoreFullSyncOngoing(boolean value) {
        // Written as "true" or "false" so isMessageStoreFullSyncOngoing reads it back exactly.
        writeParameter(RcsSettingsData.MESSAGE_STORE_FULL_SYNC_ONGOING, Boolean.toString(value));
    }

    public String getCShVideoFormat() {
        // Stored and returned as free text; no format is checked.
        return readString(RcsSettingsData.CSH_VIDEO_FORMAT);
    }

    public void setCShVideoFormat(String value) {
        writeParameter(RcsSettingsData.CSH_VIDEO_FORMAT, value);
    }

    public String getCShVideoSize() {
        return readString(RcsSettingsData.CSH_VIDEO_SIZE);
    }

    public void setCShVideoSize(String value) {
        writeParameter(RcsSettingsData.CSH_VIDEO_SIZE, value);
    }

    public int getH264MaxPacketFrameSize() {
        // Round-trips through decimal text: 1300 is stored as "1300" and read back as 1300.
        return readInteger(RcsSettingsData.H264_MAX_PACKET_FRAME_SIZE);
    }

    public void setH264MaxPacketFrameSize(int value) {
        writeParameter(RcsSettingsData.H264_MAX_PACKET_FRAME_SIZE, Integer.toString(value));
    }

    public boolean isVideoShareEnabledInMobileNetwork() {
        return readBoolean(RcsSettingsData.VIDEO_SHARE_IN_MOBILE_NETWORK);
    }

    public void enableVideoShareInMobileNetwork(boolean value) {
        writeParameter(RcsSettingsData.VIDEO_SHARE_IN_MOBILE_NETWORK, Boolean.toString(value));
    }

    public boolean isVideoShareButtonVisibleInCallUi() {
        return readBoolean(RcsSettingsData.VIDEO_SHARE_IN_CALL_UI);
    }

    public void showVideoShareInCallUi(boolean value) {
        writeParameter(RcsSettingsData.VIDEO_SHARE_IN_CALL_UI, Boolean.toString(value));
    }

    public boolean isWifiCallsEnabled() {
        return readBoolean(RcsSettingsData.WIFI_CALLS_ENABLED);
    }

    public void setWifiCallsEnabled(boolean value) {
        writeParameter(RcsSettingsData.WIFI_CALLS_ENABLED, Boolean.toString(value));
    }

    public boolean isWifiCallActive() {
        // Each call queries the provider, so a change written through another RcsSettings user
        // shows up on the next call.
        return readBoolean(RcsSettingsData.WIFI_CALL_ACTIVE);
    }

    public void setWifiCallActive(boolean value) {
        writeParameter(RcsSettingsData.WIFI_CALL_ACTIVE, Boolean.toString(value));
    }

    public int getVoWiFiCallSignalStrength() {
        // Negative values round-trip too: -70 is stored as "-70" and parseInt reads it back as
        // -70.
        return readInteger(RcsSettingsData.VOWIFI_CALL_SIGNAL_STRENGTH);
    }

    public void setVoWiFiCallSignalStrength(int value) {
        writeParameter(RcsSettingsData.VOWIFI_CALL_SIGNAL_STRENGTH, Integer.toString(value));
    }

    public void setDualPaneLayoutEnabled(boolean value) {
        writeParameter(RcsSettingsData.DUAL_PANE_LAYOUT, Boolean.toString(value));
    }

    public boolean showSiltaContacts() {
        return readBoolean(RcsSettingsData.SHOW_SILTA_CONTACTS);
    }

    public void setShowSiltaContacts(boolean value) {
        writeParameter(RcsSettingsData.SHOW_SILTA_CONTACTS, Boolean.toString(value));
    }

    public String getPhotoRootDirectory() {
        // Null when no row exists.
        return readString(RcsSettingsData.PHOTO_ROOT_DIRECTORY);
    }

    public String getNeusoftContactSales() {
        // Text settings written by the setters below; a null value is stored as SQL NULL and reads
        // back as null.
        return readString(RcsSettingsData.NEUSOFT_CONTACT_SALES);
    }

    public void setNeusoftContactSales(String value) {
        writeParameter(RcsSettingsData.NEUSOFT_CONTACT_SALES, value);
    }

    public String getNeusoftContactHelpDesk() {
        return readString(RcsSettingsData.NEUSOFT_CONTACT_HELPDESK);
    }

    public void setNeusoftContactHelpDesk(String value) {
        writeParameter(RcsSettingsData.NEUSOFT_CONTACT_HELPDESK, value);
    }

    public String getNeusoftContactEchoService() {
        return readString(RcsSettingsData.NEUSOFT_CONTACT_ECHO_SERVICE);
    }

    public void setNeusoftContactEchoService(String value) {
        // Overwrites the row in place when it exists and otherwise adds it, as writeParameter does
        // for every key.
        writeParameter(RcsSettingsData.NEUSOFT_CONTACT_ECHO_SERVICE, value);
    }

}
