// Stands in for the RTCP receiver of the RCS engine's RTP stack (the RCS engine and the IMS network are not
// rebuilt): it keeps its listeners; with no socket, no packet arrives.
package fi.dormeza.rcshub.core.ims.protocol.rtp.core;

import fi.dormeza.rcshub.core.ims.protocol.rtp.event.RtcpEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the RTCP packets of a media session and tells its listeners.
 */
public class RtcpPacketReceiver {

    private final List<RtcpEventListener> mListeners = new CopyOnWriteArrayList<RtcpEventListener>();

    public void addRtcpListener(RtcpEventListener listener) {
        mListeners.add(listener);
    }

    public void removeRtcpListener(RtcpEventListener listener) {
        mListeners.remove(listener);
    }
}
