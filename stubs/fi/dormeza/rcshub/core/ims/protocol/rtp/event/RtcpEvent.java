// Stands in for the RTCP event of the RCS engine's RTP stack (the RCS engine and the IMS network are not
// rebuilt): a type only, as RemoteErrorDetector receives it.
package fi.dormeza.rcshub.core.ims.protocol.rtp.event;

/**
 * An RTCP packet received in a media session.
 */
public class RtcpEvent {
}
