package fi.dormeza.rcshub.core.ims.network.gsm;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

public interface IIncallCapabilityExtension {
	/**
	 * After the Incall capability response is  received this function gets
	 * called and can notify it to its clients.
	 * @param contactNumber
	 * @param capabilities
	 * @param success
	 */
	public void capabilityResponseReceivedFor(String contactNumber,
			Capabilities capabilities, boolean success);

	/**
	 * After the Incall capability request is received this function gets
	 * called and can notify it to its clients.
	 * @param contactNumber
	 */
	public void capabilityRequestReceivedFrom(String contactNumber);
	
}
