/*
 * Records each callback the service makes as one text line in a queue, so a test can read the
 * calls in the order they arrived and wait for the next one; remote wraps a stub so its calls
 * cross as parcels.
 */
package com.beldanix.haionvietnam.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A callback receiver that writes each call as "name arguments".
 */
class Recorder extends IOpenVPNServiceInternalCallback.Stub {
    /**
     * Unbounded, so add never blocks the calling binder thread; a test can use take or poll with a
     * timeout to wait.
     */
    final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * The binder as another process sees it: no local interface, so calls go through the Proxy
     * and arrive as parcels.
     */
    static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw code and parcels to the wrapped stub, whose onTransact unmarshals
                // them and calls the matching method below.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    public void setIPList(List list) {
        // The list is written through its toString, for example "setIPList [a, b]".
        calls.add("setIPList " + list);
    }

    public void manageClosed() {
        calls.add("manageClosed");
    }

    public void serviceEnd(String reason) {
        calls.add("serviceEnd " + reason);
    }

    public void use_ip_success(String ip, String detail) {
        calls.add("use_ip_success " + ip + " " + detail);
    }

    public void ip_change() {
        calls.add("ip_change");
    }

    public void view_message(String message) {
        calls.add("view_message " + message);
    }

    public void another_use(String ip, String detail) {
        calls.add("another_use " + ip + " " + detail);
    }

    public void ip_disable(String ip, String detail) {
        calls.add("ip_disable " + ip + " " + detail);
    }

    public void ip_enable(String ip) {
        calls.add("ip_enable " + ip);
    }
}
