/*
 * Watches for silence from the remote side of a media stream and reports it through a callback.
 * start registers for RTCP events and creates a dedicated handler thread. Each RTCP event or
 * rtpReceived call restarts a 20-second timer on that thread, and if the timer runs out the
 * listener's handleRemoteError is called. start must run before any packet notification, and stop
 * unregisters and ends the thread.
 */
package fi.dormeza.rcshub.service.api.client.media.video;

import android.os.Handler;
import android.os.HandlerThread;

import fi.dormeza.rcshub.core.ims.protocol.rtp.core.RtcpPacketReceiver;
import fi.dormeza.rcshub.core.ims.protocol.rtp.event.RtcpEvent;
import fi.dormeza.rcshub.core.ims.protocol.rtp.event.RtcpEventListener;
import fi.dormeza.rcshub.utils.logger.Logger;

public class RemoteErrorDetector implements RtcpEventListener {

    /**
     * Milliseconds of silence, 20 seconds, before the remote side is reported as failed.
     */
    private final static int INACTIVITY_TIMEOUT = 20000;

    private RemoteErrorListener mListener = null;
    private RtcpPacketReceiver mRtcpReceiver = null;
    private Logger logger = Logger.getLogger(getClass().getName());
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;

    private RemoteErrorDetector() {}

    public RemoteErrorDetector(RemoteErrorListener callBack) {
        mListener = callBack;
    }

    public void start(RtcpPacketReceiver rtcpReceiver) {
        if (logger.isActivated()) {
            logger.debug("start");
        }
        mRtcpReceiver = rtcpReceiver;
        mRtcpReceiver.addRtcpListener(this);
        // The timeout callback runs on this thread, not on the thread that delivers packets.
        mHandlerThread = new HandlerThread("RemoteErrorDetector");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void stop() {
        if (logger.isActivated()) {
            logger.debug("stop");
        }
        mRtcpReceiver.removeRtcpListener(this);
        // Quitting the looper drops any pending timeout, so no error is reported after stop.
        mHandler.getLooper().quit();
    }

    public synchronized void rtpReceived() {
        scheduleInactivityTimeoutAfter(INACTIVITY_TIMEOUT);
    }

    @Override
    public synchronized void receiveRtcpEvent(RtcpEvent event) {
        scheduleInactivityTimeoutAfter(INACTIVITY_TIMEOUT);        
    }

    @Override
    public void connectionTimeout() {
        // do nothing
    }
    
    
    private void scheduleInactivityTimeoutAfter(int millis) {
        // Clearing every pending callback first means only the latest deadline stands. For
        // example, packets arriving once a second keep pushing the error another 20 seconds out.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleInactivityTimeout();
            }
        }, millis);
    }

    private synchronized void handleInactivityTimeout() {
        if (logger.isActivated()) {
            logger.debug("handleInactivityTimeout");
        }

        mListener.handleRemoteError();
    }
    
    public interface RemoteErrorListener {
        void handleRemoteError();
    }
}
