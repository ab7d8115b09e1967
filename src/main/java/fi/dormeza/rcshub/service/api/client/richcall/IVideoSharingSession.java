package fi.dormeza.rcshub.service.api.client.richcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

/**
 * One video sharing session (one direction) of the core service.
 */
public interface IVideoSharingSession extends IInterface {

    public String getSessionID() throws RemoteException;

    public String getRemoteContact() throws RemoteException;

    /**
     * Accepts an incoming share
     */
    public void acceptSession() throws RemoteException;

    /**
     * Declines an incoming share
     */
    public void rejectSession() throws RemoteException;

    /**
     * Ends the share (either direction)
     */
    public void cancelSession() throws RemoteException;

    /**
     * Set the renderer of the incoming video, before accepting an incoming share
     */
    public void setMediaRenderer(IVideoRenderer renderer) throws RemoteException;

    public void addSessionListener(IVideoSharingEventListener listener) throws RemoteException;

    public void removeSessionListener(IVideoSharingEventListener listener) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IVideoSharingSession {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingSession";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVideoSharingSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVideoSharingSession) {
                return (IVideoSharingSession)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
