// Stands in for the RTCP listener interface of the RCS engine's RTP stack (the RCS engine and the IMS network
// are not rebuilt).
package fi.dormeza.rcshub.core.ims.protocol.rtp.event;

/**
 * Told of the RTCP packets of a media session.
 */
public interface RtcpEventListener {

    public void receiveRtcpEvent(RtcpEvent event);

    public void connectionTimeout();
}
