/*
 * Unit tests of core rules that need no screen: Util's byte and IP helpers, ConfigManager storage,
 * and the AIDL callback interface, both in-process and marshalled through its Proxy. Each test
 * checks values it writes itself against fixed expected results.
 */
package com.beldanix.haionvietnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void utilReadsLittleEndianAndConvertsIps() throws Exception {
        byte[] bytes = {0x78, 0x56, 0x34, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Bytes are little-endian, with the lowest byte first, so two bytes from offset 0 give
        // only the lower half, 0x5678.
        assertEquals(0x12345678, Util.to_int(bytes, 0, 4));
        // Four 0xFF bytes are -1 as a signed int from to_int, but 0xFFFFFFFF as the unsigned long
        // from to_number.
        assertEquals(-1, Util.to_int(bytes, 4, 4));
        assertEquals(0xFFFFFFFFL, Util.to_number(bytes, 4, 4));
        assertEquals(0x5678, Util.to_int(bytes, 0, 2));

        // Three Hangul syllables take two MS949 bytes each, so bytes 6 to 11 are zero padding. The
        // 'x' at byte 8 lies after the first zero, and the expected result shows that to_string
        // stops at that zero. Two zero bytes read from offset 6 give an empty string.
        byte[] text = Arrays.copyOf("아이디".getBytes("MS949"), 12);
        text[8] = 'x';
        assertEquals("아이디", Util.to_string(text, 0, 12, "MS949"));
        assertEquals("", Util.to_string(text, 6, 2, "MS949"));

        assertEquals(0xCB00710AL, Util.ip2long("203.0.113.10"));
        assertEquals("203.0.113.10", Util.long2ip(0xCB00710AL));
        assertEquals("255.255.255.255", Util.long2ip(Util.ip2long("255.255.255.255")));

        // LinkedHashMap keeps insertion order, so the query order is fixed. Values are
        // form-encoded (space as +, & as %26, = as %3D), and a URL that already has a query gets
        // the new pairs after &.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("myip_id", "a b");
        map.put("myip_password", "p&w=");
        assertEquals("https://x/p?myip_id=a+b&myip_password=p%26w%3D", Util.makePostUrl("https://x/p", map));
        assertEquals("https://x/p?a=1&myip_id=a+b&myip_password=p%26w%3D", Util.makePostUrl("https://x/p?a=1", map));
    }

    @Test
    public void configManagerReadsBackValuesAndListsAndEmptyListsRemoveTheKey() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance(context);
        config.setServer("127.0.0.1");
        config.setLineageBlock(true);
        assertEquals("127.0.0.1", config.getServer());
        assertTrue(config.getLineageBlock());

        config.setCheckedIP(new ArrayList<>(Arrays.asList("203.0.113.10", "203.0.113.11")));
        assertEquals(Arrays.asList("203.0.113.10", "203.0.113.11"), config.getCheckedIP());
        HashMap<String, String> history = new HashMap<>();
        history.put("203.0.113.10", "2026-12-01");
        config.setIPUseHistory(history);
        assertEquals(history, config.getIPUseHistory());

        // Empty collections remove the keys instead of storing empty values, and the getters then
        // return empty collections, not null.
        config.setCheckedIP(new ArrayList<String>());
        config.setIPUseHistory(new HashMap<String, String>());
        android.content.SharedPreferences prefs = context.getSharedPreferences("haionvietnam_settings", 0);
        assertFalse(prefs.contains("CHECKED_IP"));
        assertFalse(prefs.contains("IP_USE_HISTORY"));
        assertTrue(config.getCheckedIP().isEmpty());
        assertTrue(config.getIPUseHistory().isEmpty());
    }

    @Test
    public void callbackCallsReachTheReceiverInProcessAndThroughTheProxy() throws Exception {
        Recorder receiver = new Recorder();
        // asInterface on the local object returns that object unchanged, so calls to it are
        // direct.
        assertEquals(receiver, IOpenVPNServiceInternalCallback.Stub.asInterface(receiver));
        // Through Recorder.remote, asInterface returns a Proxy, not the receiver. Each call below
        // is therefore written to a Parcel and read back by the Stub before it reaches the
        // receiver.
        IOpenVPNServiceInternalCallback proxy = IOpenVPNServiceInternalCallback.Stub.asInterface(Recorder.remote(receiver));
        assertFalse(proxy instanceof Recorder);
        HashMap<String, Object> item = new HashMap<>();
        item.put("ip", 3405803786L);
        proxy.setIPList(new ArrayList<>(Arrays.asList(item)));
        proxy.manageClosed();
        proxy.serviceEnd("end");
        proxy.use_ip_success("203.0.113.10", "30일");
        proxy.ip_change();
        proxy.view_message("메시지");
        proxy.another_use("203.0.113.11", "office-pc");
        proxy.ip_disable("203.0.113.12", "pc");
        proxy.ip_enable("203.0.113.13");
        // The order of calls and every argument survive marshalling, including the long inside the
        // map.
        assertEquals(Arrays.asList("setIPList [{ip=3405803786}]", "manageClosed", "serviceEnd end",
                "use_ip_success 203.0.113.10 30일", "ip_change", "view_message 메시지", "another_use 203.0.113.11 office-pc",
                "ip_disable 203.0.113.12 pc", "ip_enable 203.0.113.13"), new ArrayList<>(receiver.calls));

    }
}
