/*
 * Mirrors every VPN log item and state change to logcat under one tag. Nothing is written until
 * init registers this object with VpnStatus as both a log listener and a state listener.
 */
package com.beldanix.haionvietnam.core;

import android.content.Context;
import android.util.Log;

// VPN 로그와 상태 변화를 logcat에 기록
public class StatusListener implements VpnStatus.LogListener, VpnStatus.StateListener {
    private static final String TAG = "OpenVPN";

    public void init(Context c) {
        VpnStatus.addLogListener(this);
        VpnStatus.addStateListener(this);
    }

    @Override
    public void newLog(VpnStatus.LogItem logItem) {
        Log.i(TAG, logItem.toString());
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.i(TAG, "state " + state + " (" + level + ") " + logmessage);
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
}
