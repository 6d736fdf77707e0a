/*
 * Base class for the app-level tests. Before each test it resets static state that Robolectric
 * keeps from one test to the next, and after each test it stops the VPN service if there is one.
 * Subclasses boot the main screen through phone, drive it with login, and wait for results with
 * toast or phone.until, because login results arrive asynchronously. connect combines these steps
 * to reach the connected state with the password "test1234".
 */
package com.beldanix.haionvietnam;

import android.app.Activity;
import android.widget.TextView;

import com.beldanix.haionvietnam.activities.MainActivity;
import com.beldanix.haionvietnam.core.ConfigManager;
import com.beldanix.haionvietnam.core.ConnectionStatus;
import com.beldanix.haionvietnam.core.VpnStatus;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;
import stubs.ShadowVpnBuilder;

/**
 * Tests that start the app on the phone stand-in: each begins as a new process of the app and ends
 * with the VPN stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Phone phone = new Phone();
    protected Activity main;
    protected ConfigManager config;

    @Before
    public void freshProcess() throws Exception {
        // Robolectric keeps static fields across tests; a new process of the app starts without them.
        set(MainActivity.class, "first_start", true);
        set(ConfigManager.class, "mInstance", null);
        // Without this reset, a new state listener would at once hear the previous test's state,
        // because addStateListener replays it.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowVpnBuilder.addresses.clear();
        ShadowVpnBuilder.routes.clear();
        Phone.startServers();
        // Fetched after mInstance has been cleared, so this is a new ConfigManager that tests can
        // fill before booting the screen.
        config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void powerOff() throws Exception {
        if (phone.service != null)
            phone.service.get().stopVPN();
    }

    /**
     * Works only on static fields, because the target object is null; the field must be declared
     * on type itself, not inherited.
     */
    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected TextView view(int id) {
        return main.findViewById(id);
    }

    protected String text(int id) {
        return view(id).getText().toString();
    }

    protected void login(String id, String password) {
        view(R.id.userid).setText(id);
        view(R.id.password).setText(password);
        view(R.id.login_btn).performClick();
    }

    protected void toast(final String expected) throws Exception {
        // Compares only the latest toast, so a toast that is replaced by another one during the
        // wait is not seen.
        phone.until("toast " + expected, 10000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void connect(String id) throws Exception {
        main = phone.boot();
        login(id, "test1234");
        // Waits up to 20 seconds, longer than the other waits, because the whole tunnel must come
        // up before this text appears.
        phone.until("connected", 20000, () -> text(R.id.current_state).equals("서비스에 연결되었습니다."));
    }
}
