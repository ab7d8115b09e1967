package fi.dormeza.rcshub.core.ims.network.registration;

import fi.dormeza.rcshub.core.CoreException;
import fi.dormeza.rcshub.core.ims.protocol.sip.SipRequest;
import fi.dormeza.rcshub.core.ims.protocol.sip.SipResponse;

/**
 * Generic class to execute registration procedure
 *  
 */
public abstract class RegistrationProcedure {

	/**
	 * Initialize procedure
	 */
	public abstract void init();
	
	/**
	 * Returns the public URI to be registered
	 * 
	 * @return URI
	 */
	public abstract String getPublicUri();

	/**
	 * Returns the home domain of the user
	 * 
	 * @return Domain
	 */
	public abstract String getHomeDomain();
	
	/**
	 * Read security header
	 * 
	 * @param resp Response
	 * @throws CoreException 
	 */
	public abstract void readSecurityHeader(SipResponse resp) throws CoreException;
	
	/**
	 * Write security header
	 *
	 * @param request Request
	 * @throws CoreException 
	 */
	public abstract void writeSecurityHeader(SipRequest request) throws CoreException;
	
}
