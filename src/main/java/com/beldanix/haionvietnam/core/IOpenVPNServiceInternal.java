/*
 * Defines the calls a client makes on the running VPN service, and both ends of their wire format.
 * Stub.asInterface turns a service binder into this interface: in the same process it returns the
 * service object itself, otherwise a Proxy. The Proxy writes the interface token and arguments in
 * a fixed order, and Stub.onTransact reads them back in that order and invokes the service's
 * implementation. A change to any method's arguments or reply must be made in Proxy and onTransact
 * together.
 */
package com.beldanix.haionvietnam.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The service's interface across a binder, in the style of IOpenVPNServiceInternalCallback. Each
 * method maps to a fixed transaction code in Stub, and the Proxy waits for each reply.
 */
public interface IOpenVPNServiceInternal extends android.os.IInterface {
    public void registerCallback(IOpenVPNServiceInternalCallback callback) throws android.os.RemoteException;

    public void unregisterCallback(IOpenVPNServiceInternalCallback callback) throws android.os.RemoteException;

    public boolean isVPNConnected() throws android.os.RemoteException;

    /**
     * "current_use_ip" and "remain_day"; both are present whenever isVPNConnected() is true.
     */
    public Map getCurrentIpInfo() throws android.os.RemoteException;

    public void stopVPN(boolean replaceConnection) throws android.os.RemoteException;

    public static abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        /**
         * The descriptor is written first in every request and checked by enforceInterface, so
         * both ends must use this exact string.
         */
        private static final String DESCRIPTOR = "com.beldanix.haionvietnam.core.IOpenVPNServiceInternal";
        /**
         * These codes must match between Stub and Proxy; INTERFACE_TRANSACTION and unknown codes
         * fall through to Binder's own handling.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_isVPNConnected = 3;
        static final int TRANSACTION_getCurrentIpInfo = 4;
        static final int TRANSACTION_stopVPN = 5;

        public Stub() {
            // Attaching under the descriptor lets queryLocalInterface find this object, which is
            // how asInterface skips the Proxy inside one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // No local object under this descriptor means the service lives in another process, so
            // every call must be marshalled.
            if (localInterface == null || !(localInterface instanceof IOpenVPNServiceInternal)) {
                return new Proxy(binder);
            }
            return (IOpenVPNServiceInternal) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder implements; it is answered
            // with the descriptor without reading the request.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback:
                    // enforceInterface throws unless the request begins with this descriptor,
                    // which rejects parcels written for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped, locally or by proxy,
                    // before it reaches the service.
                    registerCallback(IOpenVPNServiceInternalCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IOpenVPNServiceInternalCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isVPNConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isVPNConnected();
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 or 0, and the Proxy reads it back as
                    // readInt() != 0.
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                case TRANSACTION_getCurrentIpInfo:
                    data.enforceInterface(DESCRIPTOR);
                    Map info = getCurrentIpInfo();
                    reply.writeNoException();
                    // writeMap here pairs with readHashMap in the Proxy, so map values must be
                    // types a Parcel can write.
                    reply.writeMap(info);
                    return true;
                case TRANSACTION_stopVPN:
                    data.enforceInterface(DESCRIPTOR);
                    stopVPN(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenVPNServiceInternal {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Writes the interface token and the arguments, waits for the reply and rethrows an
             * exception that the service wrote there. The caller reads the rest of the reply.
             */
            private Parcel call(int code, IBinder binder, Integer value) throws RemoteException {
                // data is recycled on every exit. reply is recycled here only when the call fails;
                // otherwise ownership passes to the caller, which must recycle it after reading.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null binder or value writes nothing, so each call site passes exactly the
                    // arguments onTransact reads for its code, in the order binder then int.
                    if (binder != null)
                        data.writeStrongBinder(binder);
                    if (value != null)
                        data.writeInt(value);
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            public void registerCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
                // The reply carries only the exception status, so it is recycled as soon as call
                // returns.
                call(TRANSACTION_registerCallback, callback.asBinder(), null).recycle();
            }

            public void unregisterCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback.asBinder(), null).recycle();
            }

            public boolean isVPNConnected() throws RemoteException {
                Parcel reply = call(TRANSACTION_isVPNConnected, null, null);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public Map getCurrentIpInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentIpInfo, null, null);
                try {
                    // readHashMap needs a class loader to rebuild any Parcelable values; this
                    // class's loader is used.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            public void stopVPN(boolean replaceConnection) throws RemoteException {
                // The boolean travels as 1 or 0 through call's int argument and is read back as
                // readInt() != 0 in onTransact.
                call(TRANSACTION_stopVPN, null, replaceConnection ? 1 : 0).recycle();
            }
        }
    }

    /**
     * No-op implementation: isVPNConnected is false and getCurrentIpInfo is null.
     */
    public static class Default implements IOpenVPNServiceInternal {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void registerCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
        }

        @Override
        public boolean isVPNConnected() throws RemoteException {
            return false;
        }

        @Override
        public Map getCurrentIpInfo() throws RemoteException {
            return null;
        }

        @Override
        public void stopVPN(boolean replaceConnection) throws RemoteException {
        }
    }
}
