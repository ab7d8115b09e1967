/*
 * Binder interface that carries one notification across processes: that the group chat session
 * with a given contribution ID is connected. Stub is the receiving side: onTransact checks the
 * interface token, reads the ID string and calls the local implementation. Proxy is the sending
 * side: it writes the token and ID into a parcel, makes a synchronous transact call, then rethrows
 * any exception reported in the reply. asInterface picks between the two, returning the local
 * object when the binder lives in the same process.
 */
package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGroupChatSessionListener extends IInterface {
    public void handleGroupChatSessionConnected(String contributionId) throws RemoteException;

    public static abstract class Stub extends Binder implements IGroupChatSessionListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IGroupChatSessionListener";
        /**
         * Transaction code shared by Proxy and onTransact, so both sides must agree on it.
         */
        static final int TRANSACTION_handleGroupChatSessionConnected = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGroupChatSessionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // queryLocalInterface returns non-null only for a binder in this process, so local
            // calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IGroupChatSessionListener) {
                return (IGroupChatSessionListener)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_handleGroupChatSessionConnected:
                    {
                        // Rejects a parcel whose interface token does not match DESCRIPTOR.
                        data.enforceInterface(DESCRIPTOR);
                        String contributionId;
                        contributionId = data.readString();
                        this.handleGroupChatSessionConnected(contributionId);
                        reply.writeNoException();
                        return true;
                    }
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy
                    implements IGroupChatSessionListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void handleGroupChatSessionConnected(String contributionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contributionId);
                    // Flags 0 makes this a two-way call that blocks until the remote side replies.
                    mRemote.transact(TRANSACTION_handleGroupChatSessionConnected, data, reply, 0);
                    reply.readException();
                } finally{ 
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
