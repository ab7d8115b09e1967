package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of an audio player.
 */
public interface IAudioEventListener extends IInterface {

    public void audioOpened() throws RemoteException;

    public void audioClosed() throws RemoteException;

    public void audioStarted() throws RemoteException;

    public void audioStopped() throws RemoteException;

    public void audioError(String error) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IAudioEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.IAudioEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioEventListener) {
                return (IAudioEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
