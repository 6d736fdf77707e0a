package com.beldanix.haionvietnam.core;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A callback receiver that writes each call as "name arguments".
 */
class Recorder extends IOpenVPNServiceInternalCallback.Stub {
    final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

    public void setIPList(List list) {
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
