package fi.dormeza.rcshub.service.api.client.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

/**
 * Contacts API: reads and changes the RCS data of contacts (ContactsManager) directly; it needs
 * no core service.
 *
 * The chat, file transfer and IP voice call capabilities of RCS contacts can be hidden while this
 * client cannot use them (service deactivated, not registered): contact infos read through this
 * API then show them as not supported.
 */
public class ContactsApi {

    private static final String PREFS = "rcs_contacts_api";

    private static final String HIDDEN_IM = "hidden_im_session";

    private static final String HIDDEN_FT = "hidden_file_transfer";

    private static final String HIDDEN_IP_VOICE_CALL = "hidden_ip_voice_call";

    private Context mCtx;

    /**
     * @param ctx context; it may not be attached yet (an activity's field initializer), so it
     *            is used only when a method is called
     */
    public ContactsApi(Context ctx) {
        mCtx = ctx;
    }

    private SharedPreferences getPrefs() {
        return mCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the contact info, with the hidden capabilities shown as not supported, or null
     */
    public ContactInfo getContactInfo(String contact) {
        ContactInfo info = ContactsManager.getInstance().getContactInfo(contact);
        if (info != null && info.getCapabilities() != null) {
            Capabilities capabilities = new Capabilities(info.getCapabilities());
            SharedPreferences prefs = getPrefs();
            if (prefs.getBoolean(HIDDEN_IM, false)) {
                capabilities.setImSessionSupport(false);
            }
            if (prefs.getBoolean(HIDDEN_FT, false)) {
                capabilities.setFileTransferSupport(false);
            }
            if (prefs.getBoolean(HIDDEN_IP_VOICE_CALL, false)) {
                capabilities.setIPVoiceCallSupport(false);
            }
            info.setCapabilities(capabilities);
        }
        return info;
    }

    /**
     * Hides the chat, file transfer and IP voice call capabilities that are not supported in the
     * given capabilities.
     */
    public void hideRcsContactCapabilities(Capabilities capabilities) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (!capabilities.isImSessionSupported()) {
            editor.putBoolean(HIDDEN_IM, true);
        }
        if (!capabilities.isFileTransferSupported()) {
            editor.putBoolean(HIDDEN_FT, true);
        }
        if (!capabilities.isIPVoiceCallSupported()) {
            editor.putBoolean(HIDDEN_IP_VOICE_CALL, true);
        }
        editor.commit();
    }

    /**
     * Shows again the chat, file transfer and IP voice call capabilities that are supported in
     * the given capabilities.
     */
    public void unhideRcsContactCapabilities(Capabilities capabilities) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (capabilities.isImSessionSupported()) {
            editor.putBoolean(HIDDEN_IM, false);
        }
        if (capabilities.isFileTransferSupported()) {
            editor.putBoolean(HIDDEN_FT, false);
        }
        if (capabilities.isIPVoiceCallSupported()) {
            editor.putBoolean(HIDDEN_IP_VOICE_CALL, false);
        }
        editor.commit();
    }

    public boolean isContactImBlocked(String contact) {
        return ContactsManager.getInstance().isImBlockedForContact(contact);
    }

    public void setImBlockedForContact(String contact, boolean flag) {
        ContactsManager.getInstance().setImBlockedForContact(contact, flag);
    }

    public void setFtBlockedForContact(String contact, boolean flag) {
        ContactsManager.getInstance().setFtBlockedForContact(contact, flag);
    }
}
