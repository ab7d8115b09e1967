package fi.dormeza.rcshub.core.ims.service.capability;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

/**
 * Capability utilities.
 */
public class CapabilityUtils {
    /**
     * Gets the capabilities this client supports, from the settings.
     *
     * @param inCall true during a call: image and video share are offered only then
     * @return capabilities
     */
    public static Capabilities getSupportedCapabilities(boolean inCall) {
        RcsSettings settings = RcsSettings.getInstance();
        Capabilities capabilities = new Capabilities();
        capabilities.setImSessionSupport(settings.isImSessionSupported());
        capabilities.setFileTransferSupport(settings.isFileTransferSupported());
        capabilities.setFileTransferThumbnailSupport(settings.isFileTransferThumbnailSupported());
        capabilities.setFileTransferHttpSupport(settings.isFileTransferHttpSupported());
        capabilities.setGeolocationPushSupport(settings.isGeoLocationPushSupported());
        capabilities.setImageSharingSupport(inCall && settings.isImageSharingSupported());
        capabilities.setVideoSharingSupport(inCall && settings.isVideoSharingSupported());
        capabilities.setIPVoiceCallSupport(settings.isVoipSessionSupported());
        capabilities.setIPVideoCallSupport(settings.isIPVideoCallSupported());
        capabilities.setSocialPresenceSupport(settings.isSocialPresenceSupported());
        capabilities.setStandAloneMessagingSupport(settings.isStandaloneMessageAuth());
        return capabilities;
    }
}
