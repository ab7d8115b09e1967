package fi.dormeza.rcshub.chat;

/**
 * Listener of VoiceMessagePlayer. Called on the main thread.
 */
public interface IVoiceMessagePlayerListener {
    public void onVoiceMessagePlayerStateChanged(VoiceMessagePlayer.State state, String messageId);

    /**
     * Playback failed; error is the MediaPlayer error code, or 0 when the file could not be
     * opened
     */
    public void onVoiceMessagePlayerError(int error);

    /**
     * Playback position in milliseconds, while playing
     */
    public void onVoiceMessagePlayerPositionChanged(int position, int duration, String messageId);
}
