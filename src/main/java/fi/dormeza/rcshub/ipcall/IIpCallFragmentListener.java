package fi.dormeza.rcshub.ipcall;

/**
 * Interface for listening to state changes of IP call fragments
 */
public interface IIpCallFragmentListener {

    /**
     * Called when new fragment is set
     *
     * @param fragment   Fragment which is set to parent
     * @param fromUiOnly Should only UI be affected or also service state
     */
    void onFragmentInitialized(IIpCallFragment fragment, boolean fromUiOnly);

    /**
     * Called just before fragment is started
     *
     * @param fragment   Fragment which is going to be started
     * @param fromUiOnly Should only UI be affected or also service state
     */
    void onFragmentStarting(IIpCallFragment fragment, boolean fromUiOnly);

    /**
     * Called just after fragment has been started
     *
     * @param fragment   Fragment which has been started
     * @param fromUiOnly Should only UI be affected or also service state
     */
    void onFragmentStarted(IIpCallFragment fragment, boolean fromUiOnly);

    /**
     * Called just before fragment is stopped
     *
     * @param fragment Fragment which is going to be stopped
     */
    void onFragmentStopping(IIpCallFragment fragment);

    /**
     * Called just after fragment has been stopped
     *
     * @param fragment Fragment which has been stopped
     */
    void onFragmentStopped(IIpCallFragment fragment);

    /**
     * Called every time fragment status has been changed
     *
     * @param fragment Fragment which status has been changed
     */
    void onFragmentStatusChanged(IIpCallFragment fragment);
}
