/*
 * Defines the Binder contract for controlling one IP call session from another process, together
 * with both ends that carry it. A caller turns a binder into an IIPCallSession with
 * Stub.asInterface. In the same process this gives the implementing Stub itself; otherwise it
 * gives a Proxy that turns each method call into a numbered transaction. The Proxy writes the
 * interface token and then the arguments into a Parcel. Stub.onTransact on the service side checks
 * that token, reads the arguments in the same order, calls the matching abstract method, and
 * writes back a no-exception header followed by any result. Both ends must agree on each method's
 * code and on the order and encoding of its arguments, so a change on one side needs the same
 * change on the other.
 */
package fi.dormeza.rcshub.service.api.client.ipcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.media.IAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IAudioRenderer;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

/**
 * Operations on one call session, reached either directly or through Binder. Every method declares
 * RemoteException because, through a Proxy, even a plain getter is a blocking cross-process call
 * that can fail.
 */
public interface IIPCallSession
        extends IInterface {
    void acceptAddVideo()
            throws RemoteException;

    /**
     * The video flag travels as an int, 1 for true and 0 for false, and the receiving Stub treats
     * any nonzero value as true.
     */
    void acceptSession(boolean video)
            throws RemoteException;

    /**
     * The listener is sent as its binder so the service can call back into the caller's process; a
     * null listener is sent as a null binder.
     */
    void addSessionListener(IIPCallEventListener listener)
            throws RemoteException;

    /**
     * Both objects are sent as binders in a fixed order, player first and renderer second, and
     * either may be null.
     */
    void addVideo(IVideoPlayer videoPlayer, IVideoRenderer videoRenderer)
            throws RemoteException;

    void cancelSession()
            throws RemoteException;

    /**
     * Through a Proxy this is a new interface object built from the binder in the reply, so
     * callers should not rely on getting the same Java object back on each call.
     */
    IAudioPlayer getAudioPlayer()
            throws RemoteException;

    IAudioRenderer getAudioRenderer()
            throws RemoteException;

    String getRemoteContact()
            throws RemoteException;

    /**
     * The int is passed through unchanged; its values are set by the implementation, and no range
     * is checked on either side.
     */
    int getSessionDirection()
            throws RemoteException;

    String getSessionID()
            throws RemoteException;

    int getSessionState()
            throws RemoteException;

    IVideoPlayer getVideoPlayer()
            throws RemoteException;

    IVideoRenderer getVideoRenderer()
            throws RemoteException;

    /**
     * Carried over Binder as an int, 1 or 0, and turned back into a boolean by the Proxy.
     */
    boolean isOnHold()
            throws RemoteException;

    void rejectAddVideo()
            throws RemoteException;

    void rejectSession()
            throws RemoteException;

    void removeSessionListener(IIPCallEventListener listener)
            throws RemoteException;

    void removeVideo()
            throws RemoteException;

    void setAudioPlayer(IAudioPlayer player)
            throws RemoteException;

    void setAudioRenderer(IAudioRenderer renderer)
            throws RemoteException;

    /**
     * The hold flag uses the same int encoding as acceptSession: 1 or 0 is sent, and any nonzero
     * value is read as true.
     */
    void setCallHold(boolean hold)
            throws RemoteException;

    /**
     * Unlike setAudioRenderer, this takes an INativeAudioPlayer and uses its own transaction code.
     */
    void setMediaRenderer(INativeAudioPlayer renderer)
            throws RemoteException;

    void setVideoPlayer(IVideoPlayer player)
            throws RemoteException;

    void setVideoRenderer(IVideoRenderer renderer)
            throws RemoteException;

    /**
     * Service-side base class. An implementation extends Stub, supplies the abstract methods, and
     * hands the Stub out as its IBinder. Binder delivers each incoming call to onTransact on one
     * of its binder threads, so implementations can be entered by several callers at once.
     */
    public static abstract class Stub
            extends Binder
            implements IIPCallSession {
        /**
         * Interface token. Every Proxy call writes this string first and every Stub case checks
         * it. The same text appears as a literal throughout the class, and all copies must stay
         * identical.
         */
        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession";
        /**
         * One transaction code per method. The cases in onTransact and each Proxy's transact call
         * use the same numbers as literals, so any renumbering must change all three places
         * together.
         */
        static final int TRANSACTION_acceptAddVideo = 9;
        static final int TRANSACTION_acceptSession = 5;
        static final int TRANSACTION_addSessionListener = 22;
        static final int TRANSACTION_addVideo = 8;
        static final int TRANSACTION_cancelSession = 7;
        static final int TRANSACTION_getAudioPlayer = 20;
        static final int TRANSACTION_getAudioRenderer = 18;
        static final int TRANSACTION_getRemoteContact = 2;
        static final int TRANSACTION_getSessionDirection = 4;
        static final int TRANSACTION_getSessionID = 1;
        static final int TRANSACTION_getSessionState = 3;
        static final int TRANSACTION_getVideoPlayer = 16;
        static final int TRANSACTION_getVideoRenderer = 14;
        static final int TRANSACTION_isOnHold = 24;
        static final int TRANSACTION_rejectAddVideo = 10;
        static final int TRANSACTION_rejectSession = 6;
        static final int TRANSACTION_removeSessionListener = 23;
        static final int TRANSACTION_removeVideo = 11;
        static final int TRANSACTION_setAudioPlayer = 19;
        static final int TRANSACTION_setAudioRenderer = 17;
        static final int TRANSACTION_setCallHold = 12;
        static final int TRANSACTION_setMediaRenderer = 21;
        static final int TRANSACTION_setVideoPlayer = 15;
        static final int TRANSACTION_setVideoRenderer = 13;

        /**
         * Registers this object as the local implementation for the descriptor. That registration
         * is what lets queryLocalInterface in asInterface find it, so the Proxy is skipped when
         * caller and service share a process.
         */
        public Stub() {
            attachInterface(this, "fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
        }

        /**
         * Converts a binder received from a service connection into an IIPCallSession. If the
         * binder belongs to a Stub in the same process, queryLocalInterface returns that Stub, and
         * calls become direct Java calls with no Parcels. If it comes from another process,
         * queryLocalInterface returns null and a new Proxy wraps it. A null binder gives null.
         */
        public static IIPCallSession asInterface(IBinder obj) {
            IIPCallSession session;
            if (obj == null) {
                session = null;
            } else {
                IInterface iin = obj.queryLocalInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                // The instanceof check means a local interface registered under this descriptor
                // but of another type is not cast; that binder gets wrapped in a Proxy instead.
                if ((iin != null) && ((iin instanceof IIPCallSession))) {
                    session = (IIPCallSession) iin;
                } else {
                    session = new IIPCallSession.Stub.Proxy(obj);
                }
            }
            return session;
        }

        /**
         * The Stub is itself the binder given to clients, which is what asInterface later
         * recognises through queryLocalInterface.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call by its code. Each case checks the token, reads arguments in
         * the order the Proxy wrote them, calls the implementation, then writes the no-exception
         * header followed by any result, which is the order the Proxy reads them back. Returns
         * true for every code handled here. Other codes go to Binder's own handling, which returns
         * false for codes it does not know.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // flag carries a boolean argument or result and starts false. binder carries a
            // returned object's binder and starts null, so a null result is written as a null
            // binder.
            boolean flag = false;
            Object binder = null;
            // handled stays true in every case except default, which is why the boolean cases can
            // copy it into flag to mean true.
            boolean handled = true;
            switch (code) {
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                // The platform's interface transaction code, IBinder.INTERFACE_TRANSACTION. It
                // answers a descriptor query with the token alone, without the no-exception header
                // the other cases write.
                case 1598968902:
                    reply.writeString("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    break;
                case 1:
                    // Reads the token the Proxy wrote first. A mismatch makes it throw before the
                    // implementation runs, so a Parcel built for another interface is never read
                    // as this one's arguments.
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    String sessionId = getSessionID();
                    // The header must come before the value, because the Proxy calls readException
                    // first and only then reads the string.
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    break;
                case 2:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    String remoteContact = getRemoteContact();
                    reply.writeNoException();
                    reply.writeString(remoteContact);
                    break;
                case 3:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // The state int is written as the implementation returns it; the Proxy reads
                    // it back with readInt.
                    int state = getSessionState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    break;
                case 4:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    int direction = getSessionDirection();
                    reply.writeNoException();
                    reply.writeInt(direction);
                    break;
                case 5:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Any nonzero int means true. For example, the Proxy sends 1 for
                    // acceptSession(true); 1 != 0, so flag takes handled, which is true here, and
                    // the implementation gets true. A 0 leaves flag false.
                    if (data.readInt() != 0) {
                        flag = handled;
                    }
                    acceptSession(flag);
                    reply.writeNoException();
                    break;
                case 6:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    rejectSession();
                    reply.writeNoException();
                    break;
                case 7:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    cancelSession();
                    reply.writeNoException();
                    break;
                case 8:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Binders are read in the order the Proxy wrote them, player first and then
                    // renderer. Swapping either side would hand each object to the wrong
                    // parameter.
                    IVideoPlayer videoPlayer = IVideoPlayer.Stub.asInterface(data.readStrongBinder());
                    IVideoRenderer videoRenderer = IVideoRenderer.Stub.asInterface(data.readStrongBinder());
                    addVideo(videoPlayer, videoRenderer);
                    reply.writeNoException();
                    break;
                case 9:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    acceptAddVideo();
                    reply.writeNoException();
                    break;
                case 10:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    rejectAddVideo();
                    reply.writeNoException();
                    break;
                case 11:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    removeVideo();
                    reply.writeNoException();
                    break;
                case 12:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Same int-to-boolean rule as case 5: nonzero means hold, and 0 means release.
                    if (data.readInt() != 0) {
                        flag = handled;
                    }
                    setCallHold(flag);
                    reply.writeNoException();
                    break;
                case 13:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // The new renderer arrives as a binder and is converted with IVideoRenderer's
                    // own asInterface before reaching the implementation.
                    IVideoRenderer newVideoRenderer = IVideoRenderer.Stub.asInterface(data.readStrongBinder());
                    setVideoRenderer(newVideoRenderer);
                    reply.writeNoException();
                    break;
                case 14:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // A getter result goes back as a binder, so the reply carries a live object
                    // reference rather than a copy of the renderer's state.
                    IVideoRenderer currentVideoRenderer = getVideoRenderer();
                    reply.writeNoException();
                    // A null renderer leaves binder null and is written as a null binder.
                    // Otherwise its binder is sent, and the Proxy rebuilds an interface from it.
                    if (currentVideoRenderer != null) {
                        binder = currentVideoRenderer.asBinder();
                    }
                    reply.writeStrongBinder((IBinder) binder);
                    break;
                case 15:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IVideoPlayer newVideoPlayer = IVideoPlayer.Stub.asInterface(data.readStrongBinder());
                    setVideoPlayer(newVideoPlayer);
                    reply.writeNoException();
                    break;
                case 16:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IVideoPlayer currentVideoPlayer = getVideoPlayer();
                    reply.writeNoException();
                    // Same null handling as the renderer getter: no player means a null binder in
                    // the reply.
                    if (currentVideoPlayer != null) {
                        binder = currentVideoPlayer.asBinder();
                    }
                    reply.writeStrongBinder((IBinder) binder);
                    break;
                case 17:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IAudioRenderer newAudioRenderer = IAudioRenderer.Stub.asInterface(data.readStrongBinder());
                    setAudioRenderer(newAudioRenderer);
                    reply.writeNoException();
                    break;
                case 18:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IAudioRenderer currentAudioRenderer = getAudioRenderer();
                    reply.writeNoException();
                    // Same null handling as the other getters, applied to the audio renderer.
                    if (currentAudioRenderer != null) {
                        binder = currentAudioRenderer.asBinder();
                    }
                    reply.writeStrongBinder((IBinder) binder);
                    break;
                case 19:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IAudioPlayer newAudioPlayer = IAudioPlayer.Stub.asInterface(data.readStrongBinder());
                    setAudioPlayer(newAudioPlayer);
                    reply.writeNoException();
                    break;
                case 20:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IAudioPlayer currentAudioPlayer = getAudioPlayer();
                    reply.writeNoException();
                    // Same null handling again, applied to the audio player.
                    if (currentAudioPlayer != null) {
                        binder = currentAudioPlayer.asBinder();
                    }
                    reply.writeStrongBinder((IBinder) binder);
                    break;
                case 21:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Code 21 reads its binder as an INativeAudioPlayer, not as an IAudioRenderer
                    // as code 17 does; the Proxy's setMediaRenderer sends a binder of that type.
                    INativeAudioPlayer nativeAudioPlayer = INativeAudioPlayer.Stub.asInterface(data.readStrongBinder());
                    setMediaRenderer(nativeAudioPlayer);
                    reply.writeNoException();
                    break;
                case 22:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // The listener arrives as a binder from the caller's process. Calls the
                    // implementation makes on the converted listener go back across Binder to that
                    // process.
                    IIPCallEventListener addedListener = IIPCallEventListener.Stub.asInterface(data.readStrongBinder());
                    addSessionListener(addedListener);
                    reply.writeNoException();
                    break;
                case 23:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Removal receives a binder in the same way as case 22, converted with the
                    // listener type's asInterface.
                    IIPCallEventListener removedListener = IIPCallEventListener.Stub.asInterface(data.readStrongBinder());
                    removeSessionListener(removedListener);
                    reply.writeNoException();
                    break;
                case 24:
                    data.enforceInterface("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    boolean onHold = isOnHold();
                    reply.writeNoException();
                    // The result goes back as an int: 1 when on hold, 0 otherwise, with flag again
                    // taking the true value of handled.
                    if (onHold) {
                        flag = handled;
                    }
                    reply.writeInt(flag ? 1 : 0);
                    break;
            }

            // True for every code handled by a case above; for any other code, whatever Binder's
            // own onTransact returned.
            return handled;
        }

        /**
         * Client-side implementation used when the session lives in another process. Each call
         * obtains two pooled Parcels and writes the token and arguments. It then calls transact
         * with flags 0, so the caller blocks until the service replies. After that it rethrows any
         * exception the service wrote, reads the result, and recycles both Parcels in finally
         * whether or not the call threw.
         */
        private static class Proxy
                implements IIPCallSession {
            /**
             * Binder of the remote Stub. Every call is sent through it, and asBinder returns it so
             * this session can be passed on in other Binder calls.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void acceptAddVideo()
                    throws RemoteException {
                // Both Parcels are obtained before the try so the finally block can always recycle
                // them. A recycled Parcel goes back to the pool and must not be touched
                // afterwards.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(9, data, reply, 0);
                    // Rethrows an exception that the service-side method threw and Binder wrote
                    // into the reply; with no exception, it just consumes the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void acceptSession(boolean video)
                    throws RemoteException {
                // Written as an int, this is 1 only when video is true, matching the Stub's
                // nonzero test.
                byte value = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    if (video) {
                        value = 1;
                    }
                    data.writeInt(value);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addSessionListener(IIPCallEventListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // A null listener is sent as a null binder rather than failing here.
                    IBinder binder = null;
                    if (listener != null) {
                        binder = listener.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addVideo(IVideoPlayer videoPlayer, IVideoRenderer videoRenderer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Player binder first and renderer binder second; case 8 in onTransact reads
                    // them in this order.
                    IBinder playerBinder = null;
                    if (videoPlayer != null) {
                        playerBinder = videoPlayer.asBinder();
                    }
                    data.writeStrongBinder(playerBinder);
                    IBinder rendererBinder = null;
                    if (videoRenderer != null) {
                        rendererBinder = videoRenderer.asBinder();
                    }
                    data.writeStrongBinder(rendererBinder);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancelSession()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IAudioPlayer getAudioPlayer()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    // The Stub writes a null binder when the implementation returned null. The
                    // binder read here is converted with IAudioPlayer's own asInterface.
                    IAudioPlayer result = IAudioPlayer.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IAudioRenderer getAudioRenderer()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    IAudioRenderer result = IAudioRenderer.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the same token that every call writes. This method is not declared in
             * IIPCallSession itself.
             */
            public String getInterfaceDescriptor() {
                return "fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession";
            }

            public String getRemoteContact()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    // readString gives null when the service wrote a null contact, so callers must
                    // allow for null.
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getSessionDirection()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // The raw int from the implementation, with no check or mapping on this side.
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getSessionID()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // Like the contact, the session ID can come back null if the implementation
                    // returned null.
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getSessionState()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // The state is returned exactly as the service wrote it.
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IVideoPlayer getVideoPlayer()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    // The reply's binder is converted with IVideoPlayer's own asInterface; a null
                    // binder means the service returned no player.
                    IVideoPlayer result = IVideoPlayer.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IVideoRenderer getVideoRenderer()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    // Same conversion as getVideoPlayer, applied to the renderer binder.
                    IVideoRenderer result = IVideoRenderer.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isOnHold()
                    throws RemoteException {
                boolean onHold = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int value;
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    // The int is read before the finally block recycles the reply and is converted
                    // afterwards. For example, the Stub writes 1, so value is 1, 1 != 0 holds, and
                    // true is returned; 0 gives false.
                    value = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (value != 0) {
                    onHold = true;
                }
                return onHold;
            }

            public void rejectAddVideo()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Code 10 has no arguments beyond the token; any failure on the service side
                    // comes back through readException.
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void rejectSession()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Sends only the token with code 6; the reply carries just the exception
                    // header.
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeSessionListener(IIPCallEventListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (listener != null) {
                        binder = listener.asBinder();
                    }
                    // As in addSessionListener, a null listener is sent as a null binder.
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeVideo()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // Token-only call with code 11, handled like the other calls that take no
                    // arguments.
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setAudioPlayer(IAudioPlayer player)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (player != null) {
                        binder = player.asBinder();
                    }
                    // Sends the player's binder, or a null binder for null, which case 19 converts
                    // back with IAudioPlayer's asInterface.
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setAudioRenderer(IAudioRenderer renderer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (renderer != null) {
                        binder = renderer.asBinder();
                    }
                    // Code 17 reads this binder as an IAudioRenderer on the service side.
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setCallHold(boolean hold)
                    throws RemoteException {
                byte value = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    // hold is sent as 1 or 0, and the Stub reads any nonzero value as true.
                    if (hold) {
                        value = 1;
                    }
                    data.writeInt(value);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setMediaRenderer(INativeAudioPlayer renderer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (renderer != null) {
                        binder = renderer.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    // Code 21 is the only transaction that carries an INativeAudioPlayer; the Stub
                    // converts it with that type's asInterface.
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setVideoPlayer(IVideoPlayer player)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (player != null) {
                        binder = player.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    // Code 15 on the Stub side passes the converted player to setVideoPlayer.
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setVideoRenderer(IVideoRenderer renderer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession");
                    IBinder binder = null;
                    if (renderer != null) {
                        binder = renderer.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    // Code 13 on the Stub side passes the converted renderer to setVideoRenderer;
                    // a null renderer arrives there as whatever IVideoRenderer's asInterface
                    // returns for a null binder.
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
