package fi.dormeza.rcshub.ipcall;

import android.view.View;

import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;

/**
 * Interface for all IP call fragments
 */
public interface IIpCallFragment {

	/**
	 * Possible fragment states
	 * <p>
	 * INITIALIZING - fragment is initializing (e.g. setting up UI/GUI elements)
	 * STOPPED - fragment is initialized and should be functional
	 * PENDING - fragment is waiting for network response
	 * STARTED - fragment has got response and is active
	 */
	public enum State {
		/**
		 * STOPPED means initialized and usable, not finished. Per the notes above, a fragment
		 * leaves INITIALIZING for STOPPED, goes to PENDING while waiting for the network, and
		 * reaches STARTED once a response arrives. Enum order defines ordinal(), so inserting a
		 * value shifts the ones after it.
		 */
		INITIALIZING, STOPPED, PENDING, STARTED
	}

	/**
	 * Start/initiate the fragment's service
	 */
	public void start();

	/**
	 * Stop/end the fragment's active service
	 */
	public void end();

	/**
	 * Accept incoming call
	 */
	public void accept();

	/**
	 * Reject incoming call
	 */
	public void reject();

	/**
	 * Returns the current state of the fragment
	 *
	 * @return State
	 * @see State
	 */
	public State getState();

	/**
	 * Called when user taps a button
	 */
	public boolean onButtonClick(View v);

	/**
	 * Check if call is connected
	 */
	public boolean isCallConnected();

	/**
	 * Check if call is on hold
	 */
	public boolean isCallOnHold();

	/**
	 * Check for ringing state
	 */
	public boolean isRinging();

	/**
	 * Forward audio toggle type to underlying fragment
	 */
	public void onSpeakerStatusChanged(boolean activated);

	/**
	 * Check if audio is enabled in current fragment
	 */
	public boolean isAudioEnabled();

	/**
	 * Check if video is enabled in current fragment
	 */
	public boolean isVideoEnabled();

	/**
	 * Back button of device has been tapped
	 */
	public boolean onBackPressed();

	/**
	 * Start video streaming and render it to provided gl views
	 *
	 * @param ownView    - own video feed
	 * @param remoteView - remote party video feed
	 */
	public void startVideo(VideoRenderer ownView, LiveVideoPlayer remoteView);


	/**
	 * Returns audio manager instance in use of current IP call instance
	 */
	public IIpCallAudioManager getAudioManager();

	/**
	 * Returns video renderer instance in use of current IP call instance
	 */
	public VideoRenderer getVideoRenderer();

	/**
	 * Returns video player instance in use of current IP call instance
	 */
	public LiveVideoPlayer getVideoPlayer();
}
