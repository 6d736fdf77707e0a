package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldanix.haionvietnam.core.OpenVPNService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone that runs the app under Robolectric, and the start of the app: it starts
 * the stand-ins of the vendor's servers (vendor_service.py, manager_server.py), points the app's
 * native library folder at stubs/ (where libopenvpn.so stands in for the engine), and does what
 * Android does and Robolectric leaves to the caller: it opens the activities that the app starts,
 * gives the service the intents that the app starts it with, hands MainActivity the service's
 * binder, and answers the VPN consent screen as the person would (allowVpn).
 * Start: mvn -q test -Dtest=Phone [-Did=tester -Dpassword=test1234]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final File STUBS = new File("stubs").getAbsoluteFile();
    private static final Map<Integer, Process> servers = new HashMap<>();

    public Application app;
    public ServiceController<OpenVPNService> service;
    public final List<Activity> activities = new ArrayList<>();
    // intents for other apps, such as the browser
    public final List<Intent> external = new ArrayList<>();
    public boolean allowVpn = true;
    private int startId;

    public static synchronized void startServers() throws Exception {
        startServer(443, "vendor_service.py", "--cert", "target/stubs/vendor.crt", "--key", "target/stubs/vendor.key");
        startServer(10010, "manager_server.py");
    }

    private static void startServer(int port, String script, String... args) throws Exception {
        if (servers.containsKey(port) && servers.get(port).isAlive())
            return;
        List<String> command = new ArrayList<>(Arrays.asList("python3", new File(STUBS, script).getPath()));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).inheritIO().start();
        servers.put(port, process);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(port); i++)
            Thread.sleep(100);
    }

    /**
     * Stops the stand-in on that port; the next boot starts it again with the accounts file as
     * written.
     */
    public static synchronized void stopServer(int port) throws InterruptedException {
        Process process = servers.remove(port);
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the app from the manifest's launcher activity and returns it.
     */
    public Activity boot() throws Exception {
        startServers();
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = STUBS.getPath();
        service = Robolectric.buildService(OpenVPNService.class).create();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /**
     * Runs what is due on the main thread and delivers the activities and services started.
     */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // The consent intent is answered at once to the last opened activity, with allowVpn as
            // the choice; Android instead waits for the person and returns the result to the
            // activity that asked for it.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                open(intent);
            else if (intent.filterEquals(VpnService.prepare(app)))
                shadowOf(activities.get(activities.size() - 1)).receiveResult(intent, allowVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            else
                external.add(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void until(String what, long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (pump(); !done.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * The texts on the screen, a line a view: its id, its text and, for a check box, its state.
     */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(((TextView) view).getText());
            out.append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "").append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * The start: opens the app and shows its screen; with -Did and -Dpassword it logs in and shows
     * each change of the screen for -Dseconds (20), then disconnects.
     */
    @Test
    public void start() throws Exception {
        final Activity main = boot();
        final String[] shown = {""};
        BooleanSupplier show = () -> {
            String now = screen(main.getWindow().getDecorView()) + "toast: " + ShadowToast.getTextOfLatestToast() + "\n";
            if (!now.equals(shown[0]))
                System.out.println("---\n" + (shown[0] = now));
            return false;
        };
        show.getAsBoolean();
        if (System.getProperty("id") == null)
            return;
        ((TextView) main.findViewById(com.beldanix.haionvietnam.R.id.userid)).setText(System.getProperty("id"));
        ((TextView) main.findViewById(com.beldanix.haionvietnam.R.id.password)).setText(System.getProperty("password", ""));
        main.findViewById(com.beldanix.haionvietnam.R.id.login_btn).performClick();
        try {
            until("the end of -Dseconds", 1000L * Integer.getInteger("seconds", 20), show);
        } catch (AssertionError end) {
            service.get().stopVPN();
            pump();
            show.getAsBoolean();
        }
    }
}
