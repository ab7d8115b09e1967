// Stands in for the SIP response of the RCS engine's SIP stack (the RCS engine and the IMS network are not
// rebuilt): a type only, as RegistrationProcedure names it.
package fi.dormeza.rcshub.core.ims.protocol.sip;

/**
 * A SIP response.
 */
public class SipResponse {
}
