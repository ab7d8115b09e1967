package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Native audio player of an IP call: the core service negotiates the media (SDP) through it and
 * opens, starts, stops and closes the audio stream.
 */
public interface INativeAudioPlayer extends IInterface {

    public String createInitialSdpOffer() throws RemoteException;

    public String createInitialSdpAnswer(String sdpOffer) throws RemoteException;

    public boolean setInitialRemoteAnswer(String sdpAnswer) throws RemoteException;

    public void open(boolean isIPv6) throws RemoteException;

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    public void close() throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements INativeAudioPlayer {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INativeAudioPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INativeAudioPlayer) {
                return (INativeAudioPlayer)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
