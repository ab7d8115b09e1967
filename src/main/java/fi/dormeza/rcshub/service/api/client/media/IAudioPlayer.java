package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Audio player (outgoing stream) of a media session.
 */
public interface IAudioPlayer extends IInterface {

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IAudioPlayer {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.IAudioPlayer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioPlayer) {
                return (IAudioPlayer)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
