package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Audio renderer (incoming stream) of a media session.
 */
public interface IAudioRenderer extends IInterface {

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IAudioRenderer {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.IAudioRenderer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioRenderer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAudioRenderer) {
                return (IAudioRenderer)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
