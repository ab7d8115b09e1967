package fi.dormeza.rcshub.utils;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Network ports for media sessions.
 */
public class NetworkRessourceManager {

    /**
     * First RTP port tried.
     */
    private static final int RTP_PORT_BASE = 10000;

    /**
     * Last RTP port tried; the search then starts again from the base.
     */
    private static final int RTP_PORT_MAX = 65000;

    private static int sNextRtpPort = RTP_PORT_BASE;

    /**
     * Returns an even local UDP port that is free together with the next (RTCP) port. Successive
     * calls return different ports.
     */
    public static synchronized int generateLocalRtpPort() {
        for (int tries = 0; tries < (RTP_PORT_MAX - RTP_PORT_BASE) / 2; tries++) {
            int port = sNextRtpPort;
            sNextRtpPort += 2;
            if (sNextRtpPort > RTP_PORT_MAX) {
                sNextRtpPort = RTP_PORT_BASE;
            }
            if (isLocalUdpPortFree(port) && isLocalUdpPortFree(port + 1)) {
                return port;
            }
        }
        return -1;
    }

    private static boolean isLocalUdpPortFree(int port) {
        try {
            DatagramSocket socket = new DatagramSocket(port);
            socket.close();
            return true;
        } catch (SocketException e) {
            return false;
        }
    }
}
