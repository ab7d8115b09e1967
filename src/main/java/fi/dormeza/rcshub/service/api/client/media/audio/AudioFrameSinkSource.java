package fi.dormeza.rcshub.service.api.client.media.audio;

/**
 * Sink and source of raw audio frames for the native audio player: the player puts each
 * received frame here and takes each frame to send from here.
 */
public interface AudioFrameSinkSource {

    /**
     * Put a received media frame to the audio output
     *
     * @param frame 16-bit PCM frame
     */
    public void putMediaFrame(byte[] frame);

    /**
     * Get the next media frame to send
     *
     * @return 16-bit PCM frame, or null when there is none to send
     */
    public byte[] getMediaFrame();
}
