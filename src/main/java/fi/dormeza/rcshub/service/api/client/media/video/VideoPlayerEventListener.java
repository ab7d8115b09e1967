package fi.dormeza.rcshub.service.api.client.media.video;

/**
 * Video player event listener
 */
public interface VideoPlayerEventListener {


	/**
	 * Video playback end
	 * 
	 */
	public void endOfStream();

	/**
	 * Update the video duration
	 * 
	 * @param duration Duration of media in milliseconds
	 */
	public void updateDuration(long duration);

}
