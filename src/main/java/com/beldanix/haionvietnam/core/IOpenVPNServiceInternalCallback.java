/*
 * Defines a one-way Binder callback through which one process sends nine kinds of notification,
 * such as an IP list, string reports and plain signals, to a receiver that may live in another
 * process. The sender holds a Proxy, which packs a call into a Parcel as interface token, then
 * arguments, and sends it with that method's transaction code. On the receiving side the Binder
 * runtime calls Stub.onTransact, which checks the token, reads the arguments back in the same
 * order and calls the matching method on the Stub subclass. asInterface picks between the receiver
 * object itself and a Proxy. A process-wide default implementation, settable once, is the fallback
 * a Proxy calls when transact returns false.
 */
package com.beldanix.haionvietnam.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method is sent one-way by Proxy, so none returns a value and the sender gets no sign that
 * the receiver handled the call.
 */
public interface IOpenVPNServiceInternalCallback extends android.os.IInterface {
    /**
     * The list goes out through Parcel.writeList and comes back through readArrayList, so its
     * elements must be types a Parcel can write, and the receiver gets a new ArrayList rather than
     * the sender's object.
     */
    public void setIPList(java.util.List list) throws android.os.RemoteException;

    public void manageClosed() throws android.os.RemoteException;

    public void serviceEnd(String reason) throws android.os.RemoteException;

    public void use_ip_success(String ip, String detail) throws android.os.RemoteException;

    public void ip_change() throws android.os.RemoteException;

    public void view_message(String message) throws android.os.RemoteException;

    public void another_use(String ip, String detail) throws android.os.RemoteException;

    public void ip_disable(String ip, String detail) throws android.os.RemoteException;

    public void ip_enable(String ip) throws android.os.RemoteException;

    /**
     * Receiving side: a subclass implements the nine methods, and onTransact turns each incoming
     * request into a call on this object.
     */
    public static abstract class Stub extends Binder implements IOpenVPNServiceInternalCallback {
        /**
         * Every Proxy call writes this string as its interface token and enforceInterface checks
         * it on receipt; it is also the key for queryLocalInterface, so sender and receiver must
         * use the same value.
         */
        private static final String DESCRIPTOR = "com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback";
        /**
         * Codes 1 to 9 map one-to-one to the nine methods, starting at the value of
         * IBinder.FIRST_CALL_TRANSACTION; Stub and Proxy share these constants, so a method's code
         * is the same on both sides.
         */
        static final int TRANSACTION_another_use = 7;
        static final int TRANSACTION_ip_change = 5;
        static final int TRANSACTION_ip_disable = 8;
        static final int TRANSACTION_ip_enable = 9;
        static final int TRANSACTION_manageClosed = 2;
        static final int TRANSACTION_serviceEnd = 3;
        static final int TRANSACTION_setIPList = 1;
        static final int TRANSACTION_use_ip_success = 4;
        static final int TRANSACTION_view_message = 6;

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface return it, which lets
         * asInterface skip the Proxy when sender and receiver share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A Stub in the same process is returned as is, so its calls
         * become direct synchronous Java calls whose exceptions reach the caller; any other binder
         * is wrapped in a new Proxy.
         */
        public static IOpenVPNServiceInternalCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor but of another type is wrapped in a
            // Proxy rather than cast.
            if (localInterface == null || !(localInterface instanceof IOpenVPNServiceInternalCallback)) {
                return new Proxy(binder);
            }
            return (IOpenVPNServiceInternalCallback) localInterface;
        }

        /**
         * A Stub is itself the Binder; Proxy instead returns the handle it wraps.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the parcel in the exact order the Proxy wrote it, so changing argument
         * order or count on one side without the other shifts every later field. Both sides use the
         * TRANSACTION_ constants as request codes.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered by writing
            // DESCRIPTOR to reply, and no method is called.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_setIPList:
                        // enforceInterface consumes the token the Proxy wrote first and throws
                        // SecurityException if it differs, so the reads after it start at the
                        // first argument.
                        data.enforceInterface(DESCRIPTOR);
                        // This Stub's class loader is used to rebuild the list elements; a null
                        // list sent by the Proxy arrives as null.
                        setIPList(data.readArrayList(getClass().getClassLoader()));
                        // Returning true without writing to reply suits the one-way sender, which
                        // passes no reply parcel.
                        return true;
                    case TRANSACTION_manageClosed:
                        data.enforceInterface(DESCRIPTOR);
                        manageClosed();
                        return true;
                    case TRANSACTION_serviceEnd:
                        data.enforceInterface(DESCRIPTOR);
                        // readString gives null when the sender wrote null, so implementations can
                        // receive null strings.
                        serviceEnd(data.readString());
                        return true;
                    case TRANSACTION_use_ip_success:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the first readString becomes
                        // ip and the second detail, matching the Proxy's write order.
                        use_ip_success(data.readString(), data.readString());
                        return true;
                    case TRANSACTION_ip_change:
                        data.enforceInterface(DESCRIPTOR);
                        ip_change();
                        return true;
                    case TRANSACTION_view_message:
                        data.enforceInterface(DESCRIPTOR);
                        view_message(data.readString());
                        return true;
                    case TRANSACTION_another_use:
                        data.enforceInterface(DESCRIPTOR);
                        another_use(data.readString(), data.readString());
                        return true;
                    case TRANSACTION_ip_disable:
                        data.enforceInterface(DESCRIPTOR);
                        ip_disable(data.readString(), data.readString());
                        return true;
                    case TRANSACTION_ip_enable:
                        data.enforceInterface(DESCRIPTOR);
                        ip_enable(data.readString());
                        return true;
                    default:
                        // Codes outside 1 to 9 go to Binder.onTransact, which handles the
                        // framework's own codes and returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Sending side. Each method obtains a pooled Parcel, writes token and arguments, sends
         * them, and recycles the Parcel in finally, so the Parcel goes back to the pool even when
         * transact throws.
         */
        private static class Proxy implements IOpenVPNServiceInternalCallback {
            /**
             * Static, so one default is shared by every Proxy in the process; it changes only
             * through Stub.setDefaultImpl.
             */
            public static IOpenVPNServiceInternalCallback sDefaultImpl;
            /**
             * Handle to the remote receiver passed in by asInterface; all transactions go through
             * it.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same descriptor the Stub enforces.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void setIPList(java.util.List list) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeList(list);
                    // FLAG_ONEWAY: the call returns without waiting for the receiver and no reply
                    // parcel is read, so a failure inside the receiver never reaches the caller. A false result from transact, not an exception, is what sends the
                    // call on to the default implementation.
                    if (this.mRemote.transact(Stub.TRANSACTION_setIPList, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().setIPList(list);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same send path as setIPList, but the parcel holds only the token, so the receiving
             * case reads nothing after enforceInterface.
             */
            public void manageClosed() throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_manageClosed, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().manageClosed();
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * reason is the single string after the token, which is what the serviceEnd case
             * reads.
             */
            public void serviceEnd(String reason) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(reason);
                    if (this.mRemote.transact(Stub.TRANSACTION_serviceEnd, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().serviceEnd(reason);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * ip is written before detail; reordering these without changing the Stub would swap
             * the two values on receipt.
             */
            public void use_ip_success(String ip, String detail) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(ip);
                    data.writeString(detail);
                    if (this.mRemote.transact(Stub.TRANSACTION_use_ip_success, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().use_ip_success(ip, detail);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Token only, like manageClosed; the code alone tells the receiver which method to
             * call.
             */
            public void ip_change() throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_ip_change, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().ip_change();
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * message is the single string after the token.
             */
            public void view_message(String message) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(message);
                    if (this.mRemote.transact(Stub.TRANSACTION_view_message, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().view_message(message);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Same two-string layout as use_ip_success, ip first and detail second, told apart
             * only by the transaction code.
             */
            public void another_use(String ip, String detail) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(ip);
                    data.writeString(detail);
                    if (this.mRemote.transact(Stub.TRANSACTION_another_use, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().another_use(ip, detail);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Again ip then detail, read back in that order by the ip_disable case.
             */
            public void ip_disable(String ip, String detail) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(ip);
                    data.writeString(detail);
                    if (this.mRemote.transact(Stub.TRANSACTION_ip_disable, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().ip_disable(ip, detail);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Writes one string, unlike ip_disable, so the two cases read different argument
             * counts.
             */
            public void ip_enable(String ip) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(ip);
                    if (this.mRemote.transact(Stub.TRANSACTION_ip_enable, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().ip_enable(ip);
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Succeeds once per process: it rejects null and rejects any call after a default is
         * stored, returning false in both cases. For example, a first call with a Default returns
         * true; a second call with another implementation returns false and the first stays in
         * place.
         */
        public static boolean setDefaultImpl(IOpenVPNServiceInternalCallback impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        /**
         * Can return null, which is why each Proxy method tests it before calling through it.
         */
        public static IOpenVPNServiceInternalCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method is a no-op, so used as the default implementation it quietly drops calls.
     */
    public static class Default implements IOpenVPNServiceInternalCallback {
        /**
         * Null because a Default is not backed by any Binder.
         */
        public IBinder asBinder() {
            return null;
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void another_use(String ip, String detail) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void ip_change() throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void ip_disable(String ip, String detail) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void ip_enable(String ip) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void manageClosed() throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void serviceEnd(String reason) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void setIPList(List list) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void use_ip_success(String ip, String detail) throws RemoteException {
        }

        @Override // com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback
        public void view_message(String message) throws RemoteException {
        }
    }
}
