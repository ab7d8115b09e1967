package fi.dormeza.rcshub.service.api.client.contacts;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;

/**
 * What the EAB knows of one contact number: its RCS status (presence relationship), its
 * registration state, its capabilities and its presence.
 */
public class ContactInfo {

    /** RCS status: RCS capable, no presence relationship */
    public static final int RCS_CAPABLE = 0;
    /** RCS status: not an RCS user */
    public static final int NOT_RCS = 1;
    /** RCS status: presence shared */
    public static final int RCS_ACTIVE = 2;
    /** RCS status: sharing revoked */
    public static final int RCS_REVOKED = 3;
    /** RCS status: contact blocked */
    public static final int RCS_BLOCKED = 4;
    /** RCS status: invitation sent, not answered */
    public static final int RCS_PENDING_OUT = 5;
    /** RCS status: invitation received, not answered */
    public static final int RCS_PENDING = 6;
    /** RCS status: invitation cancelled */
    public static final int RCS_CANCELLED = 7;
    /** RCS status: nothing known yet */
    public static final int NO_INFO = 8;

    public static final int REGISTRATION_STATUS_UNKNOWN = 0;
    public static final int REGISTRATION_STATUS_ONLINE = 1;
    public static final int REGISTRATION_STATUS_OFFLINE = 2;

    private String mContact = null;
    private int mRcsStatus = NO_INFO;
    private int mRegistrationState = REGISTRATION_STATUS_UNKNOWN;
    private Capabilities mCapabilities = null;
    private PresenceInfo mPresenceInfo = null;

    public ContactInfo() {
    }

    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    public int getRcsStatus() {
        return mRcsStatus;
    }

    public void setRcsStatus(int rcsStatus) {
        mRcsStatus = rcsStatus;
    }

    public int getRegistrationState() {
        return mRegistrationState;
    }

    public void setRegistrationState(int registrationState) {
        mRegistrationState = registrationState;
    }

    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        mCapabilities = capabilities;
    }

    public PresenceInfo getPresenceInfo() {
        return mPresenceInfo;
    }

    public void setPresenceInfo(PresenceInfo presenceInfo) {
        mPresenceInfo = presenceInfo;
    }

    /**
     * An RCS contact is one whose RCS status is known and is not "not RCS".
     */
    public boolean isRcsContact() {
        return mRcsStatus != NOT_RCS && mRcsStatus != NO_INFO;
    }
}
