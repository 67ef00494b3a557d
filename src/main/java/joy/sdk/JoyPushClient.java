/*
 * Defines a Binder interface for four one-way notifications that carry a string, with one of them
 * also carrying an integer id, and the marshalling for both ends of a connection. Stub is the
 * receiving side. A subclass implements the four methods, and onTransact checks the interface
 * token, reads the arguments in the order Proxy wrote them and dispatches by transaction code.
 * Proxy is the sending side: asInterface wraps a remote IBinder in it, and each method writes the
 * token and arguments into a pooled Parcel and sends it with FLAG_ONEWAY, so the caller does not
 * wait and gets no reply. Transaction codes and argument order must stay identical in Stub and
 * Proxy.
 */
package joy.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface JoyPushClient extends IInterface {

    void onNewChatMessage(String jsonString) throws RemoteException;

    void sendChatMessageCallback(String jsonString, int callbackId) throws RemoteException;

    void getServiceVersionCallback(String jsonString) throws RemoteException;

    void updateSdkMessage(String jsonString) throws RemoteException;

    public abstract class Stub extends Binder implements JoyPushClient {
        /**
         * Interface token written first into every outgoing Parcel and checked by enforceInterface
         * on receipt; both ends must use the same string or every incoming call is rejected.
         */
        private static final String DESCRIPTOR = "joy.sdk.JoyPushClient";
        /**
         * Proxy.transact and onTransact match calls by these codes; changing a number on only one
         * side would route calls to the wrong method.
         */
        static final int TRANSACTION_onNewChatMessage = 1;
        static final int TRANSACTION_sendChatMessageCallback = 2;
        static final int TRANSACTION_getServiceVersionCallback = 3;
        static final int TRANSACTION_updateSdkMessage = 4;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface find it through
            // queryLocalInterface in the same process and skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is a local object registered under this
         * descriptor, it returns that object itself. Otherwise it returns a new Proxy that
         * marshals every call through the binder.
         */
        public static JoyPushClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof JoyPushClient)) {
                return (JoyPushClient) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query; this request carries no interface token,
                // so none is checked.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onNewChatMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order Proxy wrote them; no reply is
                    // written because every call is sent one-way.
                    String _arg0 = data.readString();
                    this.onNewChatMessage(_arg0);
                    return true;
                }
                case TRANSACTION_sendChatMessageCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.sendChatMessageCallback(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_getServiceVersionCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.getServiceVersionCallback(_arg0);
                    return true;
                }
                case TRANSACTION_updateSdkMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.updateSdkMessage(_arg0);
                    return true;
                }
            }
            // Other codes go to Binder, which handles the remaining system transactions and
            // returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements JoyPushClient {
            /**
             * Remote end passed to asInterface; asBinder returns it, not this wrapper.
             */
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onNewChatMessage(final String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // FLAG_ONEWAY with a null reply: the call returns without waiting for the
                    // receiver, and exceptions thrown by the receiver are not reported back here.
                    this.mRemote.transact(Stub.TRANSACTION_onNewChatMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel comes from a pool, so it is recycled in finally even when
                    // transact throws.
                    data.recycle();
                }

            }

            public void sendChatMessageCallback(final String jsonString,
                                                final int callbackId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(jsonString);
                    // The int is written after the string, matching the read order in onTransact
                    // for this code.
                    data.writeInt(callbackId);
                    this.mRemote.transact(Stub.TRANSACTION_sendChatMessageCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void getServiceVersionCallback(final String newVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(newVersion);
                    this.mRemote.transact(Stub.TRANSACTION_getServiceVersionCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void updateSdkMessage(final String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    this.mRemote.transact(Stub.TRANSACTION_updateSdkMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }
    }
}
