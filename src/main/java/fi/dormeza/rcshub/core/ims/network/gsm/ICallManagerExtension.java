package fi.dormeza.rcshub.core.ims.network.gsm;

/**
 * Call manager extension interface
 */
public interface ICallManagerExtension extends IIncallCapabilityExtension {

	/**
	 * Start call monitoring
	 */
	public void startCallMonitoring();

	/**
	 * Stop call monitoring
	 */
	public void stopCallMonitoring();

	/**
	 * Get call state
	 * 
	 * @return Integer Call state
	 */
	public int getCallState();

	/**
	 * Returns the phone number of the remote party
	 * 
	 * @return String
	 */
	public String getRemoteParty();

	/**
	 * Start in-call capability handling
	 * 
	 * @param contactNumber Remote party number
	 */
	public void startIncallCapabilityHandling(String contactNumber);

	/**
	 * Stop in-call capability handling
	 * 
	 * @param contactNumber Remote party number
	 */
	public void stopIncallCapabilityHandling(String contactNumber);
}
