// Stands in for the IMS module of the RCS engine (the RCS engine and the IMS network are not rebuilt): the
// user profile's home domain comes from RcsSettings, the rich call service aborts the engine's video and image
// shares, and the call manager watches the calls.
package fi.dormeza.rcshub.core.ims;

import fi.dormeza.rcshub.core.ims.network.gsm.CallManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RcsCoreService;

/**
 * The IMS part of the core service.
 */
public class ImsModule {

    /**
     * Profile of the provisioned user.
     */
    public static final UserProfile IMS_USER_PROFILE = new UserProfile();

    private final RichcallService mRichcallService;

    private final CallManager mCallManager;

    public ImsModule(RcsCoreService core) {
        mRichcallService = new RichcallService(core);
        mCallManager = new CallManager(this);
    }

    public RichcallService getRichcallService() {
        return mRichcallService;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    /**
     * The provisioned user's identity.
     */
    public static class UserProfile {

        /**
         * @return the home domain stored at provisioning, or null before the settings exist
         */
        public String getHomeDomain() {
            RcsSettings settings = RcsSettings.getInstance();
            return settings != null ? settings.getUserProfileImsDomain() : null;
        }
    }

    /**
     * Video and image shares.
     */
    public static class RichcallService {

        private final RcsCoreService mCore;

        RichcallService(RcsCoreService core) {
            mCore = core;
        }

        /**
         * Aborts the ongoing video and image shares (the call they belonged to has ended).
         */
        public void abortAllSessions() {
            mCore.abortRichcallSessions();
        }
    }
}
