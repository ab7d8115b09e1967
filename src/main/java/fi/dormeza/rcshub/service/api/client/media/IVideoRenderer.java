package fi.dormeza.rcshub.service.api.client.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Video renderer (incoming stream) of a media session.
 */
public interface IVideoRenderer extends IInterface {

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IVideoRenderer {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.media.IVideoRenderer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVideoRenderer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVideoRenderer) {
                return (IVideoRenderer)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
