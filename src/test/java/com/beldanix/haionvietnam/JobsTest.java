/*
 * End-to-end tests of the app's user jobs. Each test boots MainActivity on phone, acts as a user
 * would, and checks screens, toasts, dialogs, launched intents, saved settings and the VPN tunnel.
 * The account names "tester", "busy", "expired", "premium" and "stopped" each lead to a different
 * outcome, and "test1234" is the password those tests expect to succeed. Asynchronous steps are
 * awaited with phone.until, toast or dialog, each with a time limit.
 */
package com.beldanix.haionvietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.beldanix.haionvietnam.activities.LogWindow;
import com.beldanix.haionvietnam.activities.MainActivity;
import com.beldanix.haionvietnam.core.ConnectionStatus;
import com.beldanix.haionvietnam.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;
import stubs.ShadowVpnBuilder;

/**
 * One test a job of the app, from its start on the phone stand-in, against the stand-ins of stubs/.
 */
public class JobsTest extends AppTest {
    private AlertDialog dialog() throws Exception {
        // Waits for any dialog at all. getLatestDialog keeps returning an old dialog, so callers
        // reset ShadowDialog before they expect a new one.
        phone.until("a dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appStartCreatesChannelsAndLogsStates() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("openvpn_bg"));
        assertNotNull(notifications.getNotificationChannel("openvpn_newstat"));
        VpnStatus.logWarning("a log entry");
        // The state line is written at app start, while the state is still NOPROCESS. The second
        // check shows a log entry in LogItem.toString form (time, level, message) reaching the
        // OpenVPN log tag.
        assertTrue(ShadowLog.getLogsForTag("OpenVPN").stream().anyMatch(l -> l.msg.startsWith("state NOPROCESS")));
        assertTrue(ShadowLog.getLogsForTag("OpenVPN").stream().anyMatch(l -> l.msg.endsWith(" W a log entry")));
    }

    @Test
    public void mainScreenFillsSavedValuesAndSavesAutoLogin() throws Exception {
        config.setIdpassSave(true);
        config.setUserid("saved");
        config.setPassword("secret");
        set(MainActivity.class, "first_start", false);
        // first_start was cleared just above, so auto-login does not start a connection on boot;
        // the test only checks that the form is filled and the checkbox is saved.
        config.setAutologin(true);
        main = phone.boot();
        assertEquals("saved", text(R.id.userid));
        assertEquals("secret", text(R.id.password));
        assertTrue(((CheckBox) view(R.id.autologin)).isChecked());
        // Unchecking the box saves the setting at once, with no login.
        view(R.id.autologin).performClick();
        assertFalse(config.getAutoLogin());
    }

    @Test
    public void emptyIdOrPasswordIsRefusedWithFocus() throws Exception {
        main = phone.boot();
        login("", "pw");
        // Checked without waiting, because the empty-field checks run inside the click.
        assertEquals("아이디를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.userid).hasFocus());
        login("tester", "");
        assertEquals("패스워드를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.password).hasFocus());
        // After pending work has run, the form is still enabled, which shows that neither refusal
        // started a request.
        phone.pump();
        assertTrue("nothing was sent", view(R.id.userid).isEnabled());
    }

    @Test
    public void loginSavesSettingsAndLaunchesVpnWithSixExtras() throws Exception {
        main = phone.boot();
        login("tester", "test1234");
        phone.until("LaunchVPN", 10000, () -> phone.activities.stream().anyMatch(a -> a instanceof LaunchVPN));
        // Index 0 is MainActivity, so the second activity is the LaunchVPN that has just started.
        Intent launch = phone.activities.get(1).getIntent();
        assertEquals("tester", launch.getStringExtra("myip_id"));
        assertEquals("test1234", launch.getStringExtra("password"));
        assertEquals("vietnam", launch.getStringExtra("service_type"));
        // For this account both dynamic product extras are empty strings, not absent.
        assertEquals("", launch.getStringExtra("dynamic_product_type"));
        assertEquals("", launch.getStringExtra("dynamic_product"));
        assertEquals("127.0.0.1", launch.getStringExtra("server"));
        assertEquals("127.0.0.1", config.getServer());
        assertEquals("tester", config.getUserid());
    }

    @Test
    public void wrongPasswordAndExpiredServiceAreRefused() throws Exception {
        main = phone.boot();
        login("tester", "wrong");
        toast("입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.");
        // Unknown account: the test only waits for the form to be enabled again.
        login("nobody", "wrong");
        phone.until("form enabled", 10000, () -> view(R.id.userid).isEnabled());
        for (String expired : new String[]{"expired", "premium"}) {
            // Reset so that dialog() waits for this login's dialog and not the previous one.
            ShadowDialog.reset();
            login(expired, "test1234");
            assertTrue(Phone.screen(dialog().getWindow().getDecorView()).contains("서비스 사용기간이 만료되었습니다."));
        }
        assertTrue(view(R.id.userid).isEnabled());
    }

    @Test
    public void alreadyLoggedInIsEndedOnConfirmOnce() throws Exception {
        main = phone.boot();
        login("busy", "test1234");
        AlertDialog first = dialog();
        ShadowDialog.reset();
        login("busy", "test1234");
        AlertDialog second = dialog();
        // Confirming the first dialog ends the other session. Confirming the second one afterwards
        // fails because nothing is left to end, and the third login then goes through.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("완료하였습니다.");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("실패하였습니다.");
        login("busy", "test1234");
        phone.until("LaunchVPN", 10000, () -> phone.activities.stream().anyMatch(a -> a instanceof LaunchVPN));
    }

    @Test
    public void noAnswerGivesTheHttpsMessage() throws Exception {
        main = phone.boot();
        Phone.stopServer(443);
        login("tester", "test1234");
        toast("HTTPS 통신에 문제가 있습니다.");
        assertTrue(view(R.id.userid).isEnabled());
        // available_chk is answered, then the service is gone before goodserver
        Phone.startServers();
        ShadowToast.reset();
        login("tester", "test1234");
        // Spins while the main looper is idle, that is, until the first answer has been posted to
        // it, for at most ten seconds. Only then is port 443 stopped, so that the next request
        // fails.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        Phone.stopServer(443);
        toast("HTTPS 통신에 문제가 있습니다.");
        assertTrue(view(R.id.userid).isEnabled());
    }

    @Test
    public void autoLoginRunsOnFirstStart() throws Exception {
        config.setIdpassSave(true);
        config.setUserid("tester");
        config.setPassword("test1234");
        config.setAutologin(true);
        // first_start is true after freshProcess, so the saved auto-login runs on boot without any
        // click.
        main = phone.boot();
        phone.until("LaunchVPN", 10000, () -> phone.activities.stream().anyMatch(a -> a instanceof LaunchVPN));
    }

    @Test
    public void payLinkOpensThePurchasePageWithTheIdAndPassword() throws Exception {
        main = phone.boot();
        view(R.id.userid).setText("tester");
        view(R.id.password).setText("p&w");
        view(R.id.main_pay_text).performClick();
        phone.pump();
        String url = phone.external.get(0).getDataString();
        // The & in the password is percent-encoded as %26, so it cannot split the query.
        assertTrue(url, url.startsWith("https://www.vendor.example/service/myip/myip_cs_contents_new.php?myip_id=tester&myip_password=p%26w&content=login&url="));
    }

    @Test
    public void logLinkShowsTheLogAndGrows() throws Exception {
        VpnStatus.logWarning("written before");
        main = phone.boot();
        view(R.id.view_log_link).performClick();
        phone.pump();
        final ListView list = ((LogWindow) phone.activities.get(1)).findViewById(R.id.log_list);
        int count = list.getAdapter().getCount();
        assertTrue(list.getAdapter().getItem(count - 1).toString().endsWith(" W written before"));
        VpnStatus.logWarning("written while open");
        // count is the size before the second entry, so growth by exactly one shows that the open
        // screen listens for new entries.
        phone.until("the new entry", 5000, () -> list.getAdapter().getCount() == count + 1);
    }

    @Test
    public void connectFollowsTheStatesAndRefusedPasswordFails() throws Exception {
        final List<ConnectionStatus> levels = new ArrayList<>();
        main = phone.boot();
        // Registered after boot, so the first level recorded is the replayed LEVEL_NOTCONNECTED.
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            public void updateState(String state, String message, int resId, ConnectionStatus level) {
                levels.add(level);
            }

            public void setConnectedVPN(String uuid) {
            }
        });
        login("tester", "test1234");
        phone.until("connected", 20000, () -> levels.contains(ConnectionStatus.LEVEL_CONNECTED));
        // indexOf finds first occurrences, so this checks that the server replied before the
        // connection was reported.
        assertTrue(levels.indexOf(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) < levels.indexOf(ConnectionStatus.LEVEL_CONNECTED));
        assertEquals("openvpn_newstat", shadowOf(phone.service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(ShadowVpnBuilder.addresses.contains("10.8.0.6/24"));
        assertTrue(ShadowVpnBuilder.routes.contains("10.8.0.0/24"));
        phone.service.get().stopVPN();

        // Started directly with a refused password, without going through the login form.
        phone.open(new Intent(phone.app, LaunchVPN.class).putExtra("myip_id", "tester").putExtra("password", "wrong").putExtra("server", "127.0.0.1"));
        toast("인증에 실패하였습니다.");
        phone.until("not connected", 10000, () -> text(R.id.current_state).equals("서비스 연결 안 됨"));
    }

    @Test
    public void refusedVpnPermissionEndsNotConnected() throws Exception {
        main = phone.boot();
        phone.allowVpn = false;
        login("tester", "test1234");
        phone.until("the refusal", 10000, () -> text(R.id.vpn_conn_status).equals("USER_VPN_PERMISSION_CANCELLED"));
        // LaunchVPN finishes itself once the VPN permission is refused.
        assertTrue(phone.activities.get(1).isFinishing());
    }

    @Test
    public void sessionManagerAppliesTheFirstIp() throws Exception {
        connect("tester");
        phone.until("the IP", 10000, () -> text(R.id.currentUseIP).equals("203.0.113.10"));
        // The connected screen shows the days without a space, while the reopened screen in the
        // last test shows them with one.
        assertEquals("30일남음", text(R.id.remaining));
    }

    @Test
    public void sessionManagerRefusalReachesTheScreen() throws Exception {
        connect("stopped");
        // The same text that ManagerClient sends for a refused IP change.
        toast("아이피 변경에 실패하였습니다.");
    }

    @Test
    public void powerButtonDisconnects() throws Exception {
        connect("tester");
        // While connected, the login button disconnects instead of logging in.
        view(R.id.login_btn).performClick();
        phone.until("not connected", 10000, () -> text(R.id.current_state).equals("서비스 연결 안 됨"));
        assertTrue(view(R.id.userid).isEnabled());
    }

    @Test
    public void screenOpenedWhileConnectedShowsTheIp() throws Exception {
        connect("tester");
        phone.until("the IP", 10000, () -> text(R.id.currentUseIP).equals("203.0.113.10"));
        // A fresh MainActivity, which saw none of the earlier updates, must still show the IP and
        // the days.
        main = phone.open(new Intent(phone.app, MainActivity.class));
        phone.pump();
        assertEquals("203.0.113.10", text(R.id.currentUseIP));
        assertEquals("30일 남음", text(R.id.remaining));
    }
}
