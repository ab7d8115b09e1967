package fi.dormeza.rcshub.filetransfer;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

/**
 * Callbacks from FileTransferCapabilityApi. handleFtCapabilities fires only for contacts still
 * pending from requestCapabilities.
 */
public interface FileTransferCapabilityListener {

	/**
	 * Capability API is connected
	 */
	public void handleCapApiConnected();

	/**
	 * Capability API is disconnected
	 */
	public void handleCapApiDisconnected();

	/**
	 * Capability API is in disabled state
	 */
	public void handleCapApiDisabled();
	
	/**
     * Handle the received capabilities of a contact
     */
	public void handleFtCapabilities(String contact, Capabilities capabilities);
}
