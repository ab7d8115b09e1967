package fi.dormeza.rcshub.ipcall;

/**
 * Interface for VoIP audio manager.
 */
public interface IIpCallVoipAudioManager extends IIpCallAudioManager {

    /**
     * Stops allocated streams for VoIP usage.
     */
    public void stopAllAudio();
}
