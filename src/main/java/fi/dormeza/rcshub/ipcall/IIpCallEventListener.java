package fi.dormeza.rcshub.ipcall;

/**
 * Interface for listening to events on IP call
 */
public interface IIpCallEventListener {

    /**
     * Call has been established
     */
    public void handleCallStarted();

    /**
     * Call has been terminated
     */
    public void handleCallTerminated();

    /**
     * Call has failed
     */
    public void handleCallFailed();

    /**
     * Call has been rejected
     */
    public void handleCallRejected();

    /**
     * Event called by time interval
     *
     * @param duration Process duration
     */
    public void handleTimerEvent(long duration);

    /**
     * Call has changed state to on hold or back on
     *
     * @param onHold Is call on hold
     */
    public void handleCallHoldStateChange(boolean onHold);
}
