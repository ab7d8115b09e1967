package fi.dormeza.rcshub.ipcall;

/**
 * Audio session manager for IP call
 */
public interface IIpCallAudioManager {

    /**
     * Adjust volume of audio
     *
     * @param isRinging  - stream to be adjusted will be; true - ringing stream, otherwise - voice call stream
     */
    public void adjustVolume(int adjustment, boolean isRinging);

    /**
     * Toggle audio mute
     *
     * @return boolean isMuted
     */
    public boolean toggleMute();

    /**
     * Read mute state
     *
     * @return boolean isMuted
     */
    public boolean isMicrophoneMute();

    /**
     * Request audio focus
     *
     * @return true if focus was granted
     */
    public boolean requestAudioFocus();

    /**
     * Abandon audio focus
     */
    public void abandonAudioFocus();

    /**
     * Toggle Speakerphone
     *
     * @return true - speakerphone is ON false - speakerphone is OFF
     */
    public boolean toggleSpeakerphone();

    /**
     * Read speakerphone state
     *
     * @return boolean isSpeakerphoneOn
     */
    public boolean isSpeakerphoneOn();

    /**
     * Set speakerphone by system.
     *
     * @return resulting speakerphone state.
     */
    public boolean setSpeakerphoneOnBySystem(boolean shouldEnable);

    /**
     * Enables handling audio routing and applies for given audioRoutingListener
     * for any audio routing changes.
     */
    public void enableAudioRoutingHandling(IpCallAudioManager.IIpCallAudioRoutingListener audioRoutingListener);

    /**
     * Disables handling audio routing
     */
    public void disableAudioRoutingHandling();
}
