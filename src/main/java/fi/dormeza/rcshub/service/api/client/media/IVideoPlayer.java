package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Video player (outgoing stream) of a media session.
 */
public interface IVideoPlayer extends IInterface {

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IVideoPlayer {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.IVideoPlayer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVideoPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVideoPlayer) {
                return (IVideoPlayer)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
