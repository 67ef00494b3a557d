/*
 * Defines the Binder interface a caller uses to reach a push service. The calls send a string with
 * an integer id, ask for the service version, register or unregister a JoyPushClient, and send a
 * message with a string of arguments. Stub is the service side: it checks the interface token,
 * unmarshals the arguments and calls the subclass's implementation. Proxy is the caller side: it
 * marshals into a pooled Parcel and transacts. Every call uses FLAG_ONEWAY and no reply Parcel, so
 * none returns a result. Answers can only come back as separate calls into the caller, for
 * instance on a JoyPushClient passed to registerCallback.
 */
package joy.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface JoyPushService extends IInterface {

    void sendChatMessage(String jsonString, int callbackId) throws RemoteException;

    void getServiceVersion() throws RemoteException;

    /**
     * Register a callback.
     */
    void registerCallback(JoyPushClient cb) throws RemoteException;

    /**
     * Unregister a previously registered callback
     */
    void unregisterCallback(JoyPushClient cb) throws RemoteException;

    void SendMsg(String msg, String jsonArgs) throws RemoteException;

    public abstract class Stub extends Binder implements JoyPushService {
        /**
         * Differs from JoyPushClient's descriptor, so a Parcel tokened for the client interface
         * fails enforceInterface here.
         */
        private static final String DESCRIPTOR = "joy.sdk.JoyPushService";
        /**
         * These numbers overlap JoyPushClient's codes; they only mean something together with this
         * descriptor, and Stub and Proxy must agree on them.
         */
        static final int TRANSACTION_sendChatMessage = 1;
        static final int TRANSACTION_getServiceVersion = 2;
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_SendMsg = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same lookup as the client side: null for null, the local implementation when the binder
         * is in this process, otherwise a new Proxy.
         */
        public static JoyPushService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof JoyPushService)) {
                return (JoyPushService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendChatMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.sendChatMessage(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_getServiceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments and writes no reply, so the version cannot be returned
                    // through this transaction.
                    this.getServiceVersion();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's binder is turned back into a JoyPushClient. A null binder
                    // becomes null, which the implementation must handle. A binder from another
                    // process becomes a JoyPushClient proxy through which the service can call the
                    // client.
                    JoyPushClient _arg0 = JoyPushClient.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface builds a new proxy for a remote binder on each call. An
                    // implementation matching this against an earlier registration therefore has
                    // to compare asBinder() values, not the wrapper objects.
                    JoyPushClient _arg0 = JoyPushClient.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    return true;
                }
                case TRANSACTION_SendMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads msg and then jsonArgs, the order in which SendMsg's proxy writes them.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.SendMsg(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements JoyPushService {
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

            public void sendChatMessage(final String jsonString, final int callbackId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonString);
                    _data.writeInt(callbackId);
                    // One-way: returns as soon as the transaction is queued, without waiting for
                    // the service to handle the message.
                    mRemote.transact(TRANSACTION_sendChatMessage, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void getServiceVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getServiceVersion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void registerCallback(final JoyPushClient callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise the client's own binder
                    // is passed so the service side can build a proxy that calls back into it.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void unregisterCallback(final JoyPushClient callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            public void SendMsg(final String msg, final String jsonArgs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeString(jsonArgs);
                    mRemote.transact(TRANSACTION_SendMsg, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }
    }
}
