package fi.dormeza.rcshub.ipcall;

import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;

/**
 * Interface for all IP call implementations
 */
public interface IIpCall {
	/**
	 * Possible IP call states
	 * <p>
	 * IDLE - call is not active
	 * RINGING - call has been received and user is ringing
	 * ALERTING - call is being set up (either incoming or outgoing)
	 * CONNECTED - call is in progress
	 * HELD - call is on hold
	 * ANSWERING - call is being answered (when incoming call is accepted)
	 */
	public enum CallState {
		/**
		 * Enum order defines ordinal(), so inserting a constant shifts the ordinals of all later
		 * ones. getState() returns one of these values, and isRinging(), isAlerting() and
		 * isCallActive() answer about the same call. IDLE means no call is active, so an
		 * implementation with no call in progress reports IDLE rather than null.
		 */
		IDLE, RINGING, ALERTING, CONNECTED, HELD, ANSWERING
	};

	/**
	 * Initiates the outgoing IP call
	 */
	public void initiateCall();

	/**
	 * Initiates the outgoing video call
	 *
	 * @param renderer Used for displaying own video image
	 * @param player   Used for displaying remote party video image
	 */
	public void initiateVideoCall(VideoRenderer renderer, LiveVideoPlayer player);

	/**
	 * Answers ongoing ringing IP call
	 */
	public void answerCall();

	/**
	 * Answers ongoing video call
	 *
	 * @param renderer Used for displaying own video image
	 * @param player   Used for displaying remote party video image
	 */
	public void answerVideoCall(VideoRenderer renderer, LiveVideoPlayer player);

	/**
	 * Rejects ongoing IP call
	 */
	public void rejectCall();

	/**
	 * Ends call that is currently ringing, being established or ongoing
	 */
	public void endCall();

	/**
	 * Checks whether IP call is currently ringing
	 *
	 * @return true or false
	 */
	public boolean isRinging();

	/**
	 * Checks whether IP call is currently being set up
	 *
	 * @return true or false
	 */
	public boolean isAlerting();

	/**
	 * Checks whether IP call is currently active
	 *
	 * @return true or false
	 */
	public boolean isCallActive();

	/**
	 * Tells IP call manager to reject incoming IP calls
	 * When CS call is received, user should not be able to
	 * receive IP call
	 *
	 * @param rejectIncomingCalls true or false
	 */
	public void setRejectIncomingCalls(boolean rejectIncomingCalls);

	/**
	 * Returns the current IP call state
	 *
	 * @return CallState
	 * @see CallState
	 */
	public CallState getState();

	/**
	 * Set IP call event listener
	 *
	 * @param eventListener The {@link IIpCallEventListener} instance
	 */
	public void setCallEventListener(IIpCallEventListener eventListener);
}
