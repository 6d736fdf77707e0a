/*
 * Tests OpenVPNService's two inputs: lines from the OpenVPN management interface and messages from
 * ManagerClient's handler. Management lines go straight to processManagementLine and are checked
 * as VPN states, log entries and the tunnel that ShadowVpnBuilder records. Handler messages are
 * sent to a connected service and checked as calls to a registered callback, as the current IP
 * info read over the binder, and by whether the VPN stops.
 */
package com.beldanix.haionvietnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;

import com.beldanix.haionvietnam.AppTest;
import com.beldanix.haionvietnam.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowVpnBuilder;

public class OpenVPNServiceTest extends AppTest {
    /**
     * Each update is recorded as state, message and level joined by single spaces.
     */
    private final List<String> states = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    private final VpnStatus.StateListener listener = new VpnStatus.StateListener() {
        public void updateState(String state, String message, int resId, ConnectionStatus level) {
            states.add(state + " " + message + " " + level);
        }

        public void setConnectedVPN(String uuid) {
        }
    };

    /**
     * No target is set, because the tests call handleMessage directly.
     */
    private static Message message(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    /**
     * Here ip is a dotted string, the form ManagerClient delivers for what 8 and 9.
     */
    private static HashMap<String, Object> pair(String ip, String computer) {
        HashMap<String, Object> pair = new HashMap<>();
        pair.put("ip", ip);
        pair.put("computer", computer);
        return pair;
    }

    @Test
    public void managementLinesBecomeStatesLogAndTunnel() {
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // The replay on registering adds NOPROCESS first, with two spaces because its message is
        // empty.
        VpnStatus.addStateListener(listener);
        for (String line : new String[]{">STATE:1,CONNECTING,,,,,,", ">STATE:1,WAIT,,,,,,", ">STATE:1,AUTH,,,,,,",
                ">STATE:1,GET_CONFIG,,,,,,", ">STATE:1,ASSIGN_IP,,10.8.0.6,,,,", ">STATE:1,ADD_ROUTES,,,,,,",
                ">STATE:1,RECONNECTING,ping-restart,,,,,", ">STATE:1,EXITING,SIGINT,,,,,", ">PASSWORD:Verification Failed: 'Auth'",
                ">LOG:1,N,engine said", ">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet",
                ">NEED-OK:Need 'ROUTE' confirmation MSG:10.8.0.77 255.255.255.128 10.8.0.1",
                ">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 0.0.0.0 10.8.0.1", ">NEED-OK:Need 'OPENTUN' confirmation"})
            service.processManagementLine(line);
        assertEquals(Arrays.asList("NOPROCESS  LEVEL_NOTCONNECTED", "CONNECTING ,,,,, LEVEL_CONNECTING_NO_SERVER_REPLY_YET",
                "WAIT ,,,,, LEVEL_CONNECTING_SERVER_REPLIED", "AUTH ,,,,, LEVEL_CONNECTING_SERVER_REPLIED",
                "GET_CONFIG ,,,,, LEVEL_CONNECTING_SERVER_REPLIED", "ASSIGN_IP ,10.8.0.6,,,, LEVEL_CONNECTING_SERVER_REPLIED",
                "ADD_ROUTES ,,,,, LEVEL_CONNECTING_SERVER_REPLIED", "RECONNECTING ping-restart,,,,, LEVEL_CONNECTING_NO_SERVER_REPLY_YET",
                "EXITING SIGINT,,,,, LEVEL_NOTCONNECTED", "AUTH_FAILED  LEVEL_NOTCONNECTED"), states);
        VpnStatus.LogItem[] log = VpnStatus.getlogbuffer();
        assertTrue(log[log.length - 1].toString().endsWith(" N engine said"));
        assertEquals(Arrays.asList("10.8.0.6/24"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList("10.8.0.0/25", "0.0.0.0/0"), ShadowVpnBuilder.routes);
    }

    @Test
    public void managerMessagesReachTheCallbacksAndAServerMessageStopsTheVpn() throws Exception {
        connect("tester");
        OpenVPNService service = phone.service.get();
        // through the Proxy, as from another process
        IOpenVPNServiceInternal binder = IOpenVPNServiceInternal.Stub.asInterface(Recorder.remote(service.onBind(new Intent(OpenVPNService.START_SERVICE))));
        assertTrue(binder.isVPNConnected());
        // Registered before any message is handled, so the recorder hears every callback below.
        binder.registerCallback(recorder);
        OpenVPNService.ManageClientMessageHandler handler = service.new ManageClientMessageHandler();

        HashMap<String, Object> item = new HashMap<>();
        item.put("ip", Util.ip2long("198.51.100.9"));
        item.put("remain_day", 7L);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>(Arrays.asList(item));
        handler.handleMessage(message(11, list));
        handler.handleMessage(message(6, "198.51.100.9"));
        handler.handleMessage(message(7, "refused"));
        handler.handleMessage(message(8, pair("198.51.100.1", "office-pc")));
        handler.handleMessage(message(9, pair("198.51.100.2", "pc")));
        handler.handleMessage(message(10, "198.51.100.3"));
        // what 5 passes its number on to serviceEnd as text.
        handler.handleMessage(message(5, 3600L));
        Map info = binder.getCurrentIpInfo();
        assertEquals("198.51.100.9", info.get("current_use_ip"));
        assertEquals("7일", info.get("remain_day"));
        // what 4 shows the text as a message and a toast and stops the VPN, so isVPNConnected then
        // returns false.
        handler.handleMessage(message(4, "from the server"));
        assertEquals(Arrays.asList("setIPList " + list, "use_ip_success 198.51.100.9 7일", "view_message refused",
                "another_use 198.51.100.1 office-pc", "ip_disable 198.51.100.2 pc", "ip_enable 198.51.100.3",
                "serviceEnd 3600", "view_message from the server"), new ArrayList<>(recorder.calls));
        assertFalse(binder.isVPNConnected());
        phone.until("not connected", 5000, () -> text(R.id.current_state).equals("서비스 연결 안 됨"));
        assertEquals("from the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionOverClosesAndStopsTheVpn() throws Exception {
        connect("tester");
        OpenVPNService service = phone.service.get();
        IOpenVPNServiceInternal.Stub.asInterface(service.onBind(new Intent(OpenVPNService.START_SERVICE))).registerCallback(recorder);
        // what 3 (the session closed) calls manageClosed and stops the VPN.
        service.new ManageClientMessageHandler().handleMessage(message(3, null));
        assertEquals("manageClosed", recorder.calls.poll());
        phone.until("not connected", 5000, () -> text(R.id.current_state).equals("서비스 연결 안 됨"));
    }
}
