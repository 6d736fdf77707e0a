/*
 * Runs one VPN session in stages. onStartCommand stores the connection fields from the launching
 * intent and starts a thread that writes a client config, launches the native engine and serves
 * its management socket line by line. NEED-OK lines build the tun interface, and the CONNECTED
 * state starts a ManagerClient thread. ManagerClient's messages reach ManageClientMessageHandler
 * on the main thread, which keeps the IP list and current IP and forwards each event to callbacks
 * registered through the binder. endSession tears everything down once per start, whether the
 * engine exits or stopVPN is called.
 */
package com.beldanix.haionvietnam.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.beldanix.haionvietnam.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// OpenVPN 엔진을 실행하고, 연결되면 세션관리 서버(ManagerClient)에 로그인하는 서비스
public class OpenVPNService extends VpnService implements VpnStatus.StateListener {
    public static final String START_SERVICE = "com.beldanix.haionvietnam.START_SERVICE";
    private static final String NOTIFICATION_CHANNEL = "openvpn_newstat";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between pings. The first ping is scheduled on code 1, and mPing then
     * reschedules itself.
     */
    private static final long PING_INTERVAL = 30000;

    private final RemoteCallbackList<IOpenVPNServiceInternalCallback> mCallbacks = new RemoteCallbackList<>();
    // Every write to the engine and to the session-manager server goes through this one thread.
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private final ManageClientMessageHandler mHandler = new ManageClientMessageHandler();

    private String myip_id;
    private String password;
    private String service_type;
    private String dynamic_product_type;
    private String dynamic_product;
    private String server;

    /**
     * Makes teardown happen once per start: it is set in onStartCommand and cleared in endSession,
     * both under this object's lock.
     */
    private boolean mRunning;
    /**
     * volatile because binder threads read mConnected, mCurrentIp and mRemainDay while the engine
     * and main threads write them.
     */
    private volatile boolean mConnected;
    private ServerSocket mListener;
    private Writer mManagement;
    private String mTunnelIp = "";
    private CIDRIP mLocalIP;
    /**
     * Routes gathered from ROUTE requests until OPENTUN; the list is cleared at each start so a
     * new session does not inherit the last one's routes.
     */
    private final ArrayList<CIDRIP> mRoutes = new ArrayList<>();
    private ParcelFileDescriptor mInterface;
    private ManagerClient mManagerClient;
    private Thread mManagerThread;
    /**
     * Replaced as a whole by codes 2 and 11. Each entry maps "ip" to a Long and "remain_day" to a
     * value; remainDay and the first-IP request read these.
     */
    private ArrayList<HashMap> mIpList = new ArrayList<>();
    private volatile String mCurrentIp = "";
    private volatile String mRemainDay = "";

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void registerCallback(IOpenVPNServiceInternalCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unregisterCallback(IOpenVPNServiceInternalCallback callback) {
            mCallbacks.unregister(callback);
        }

        @Override
        public boolean isVPNConnected() {
            return mConnected;
        }

        // A new map is built on each call. Both values are empty strings before code 6 arrives and
        // after endSession.
        @Override
        public Map getCurrentIpInfo() {
            HashMap<String, String> info = new HashMap<>();
            info.put("current_use_ip", mCurrentIp);
            info.put("remain_day", mRemainDay);
            return info;
        }

        @Override
        public void stopVPN(boolean replaceConnection) {
            // Runs on a binder thread; endSession's lock serialises it with an engine exit
            // happening at the same moment.
            OpenVPNService.this.stopVPN();
        }
    };

    private final Runnable mPing = new Runnable() {
        @Override
        public void run() {
            // The client is read once, so the queued send never sees null. After endSession no
            // ping is sent, because mPing is removed from the handler and the field is null.
            final ManagerClient client = mManagerClient;
            if (client == null)
                return;
            mSender.execute(new Runnable() {
                @Override
                public void run() {
                    client.send_ping();
                }
            });
            mHandler.postDelayed(this, PING_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only binds carrying START_SERVICE get the control interface; other binds get
        // VpnService's own binder, which the system uses for the VPN.
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a "server" extra is ignored, including a null intent. START_NOT_STICKY
        // keeps the system from restarting the service on its own.
        if (intent == null || !intent.hasExtra("server"))
            return START_NOT_STICKY;
        myip_id = intent.getStringExtra("myip_id");
        password = intent.getStringExtra("password");
        service_type = intent.getStringExtra("service_type");
        dynamic_product_type = intent.getStringExtra("dynamic_product_type");
        dynamic_product = intent.getStringExtra("dynamic_product");
        server = intent.getStringExtra("server");

        synchronized (this) {
            mRunning = true;
            mRoutes.clear();
        }
        VpnStatus.updateStateString("START", "", 0, ConnectionStatus.LEVEL_START);
        // On Android 8 and later, a service started with startForegroundService must call
        // startForeground promptly, so it happens here before the engine starts.
        startForeground(NOTIFICATION_ID, notification("START"));
        // While registered, the service refreshes its notification on every state change, until
        // endSession removes it.
        VpnStatus.addStateListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runEngine();
            }
        }, "OpenVPNManagement").start();
        return START_NOT_STICKY;
    }

    /**
     * Writes the client configuration, starts the engine and answers it over the management
     * interface until it closes the connection.
     */
    private void runEngine() {
        try (ServerSocket listener = mListener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            File config = new File(getFilesDir(), "client.ovpn");
            try (FileWriter out = new FileWriter(config)) {
                // management-hold makes the engine wait for "hold release", and
                // management-query-passwords makes it ask for credentials over the socket;
                // processManagementLine answers both.
                out.write("client\ndev tun\nremote " + server + " 1194\nauth-user-pass\n"
                        + "management 127.0.0.1 " + listener.getLocalPort() + "\nmanagement-client\n"
                        + "management-hold\nmanagement-query-passwords\n");
            }
            // The engine ships beside the app's code, in its native library folder.
            final Process engine = new ProcessBuilder(getApplicationInfo().nativeLibraryDir + "/libopenvpn.so", "--config", config.getPath())
                    .redirectErrorStream(true).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // what the engine prints goes to the VPN log
                    try (BufferedReader out = new BufferedReader(new InputStreamReader(engine.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = out.readLine()) != null)
                            VpnStatus.logMessage("I", line);
                    } catch (IOException ignored) {
                    }
                }
            }, "OpenVPNOutput").start();
            // Only one management connection is accepted. When the engine closes it, readLine
            // returns null and the session ends.
            try (Socket socket = listener.accept()) {
                mManagement = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null)
                    processManagementLine(line);
            }
        } catch (IOException e) {
            VpnStatus.logWarning("OpenVPN: " + e);
        }
        // Reached both after a normal close and after an I/O error, so every engine exit ends the
        // session; after stopVPN this call does nothing.
        endSession();
    }

    /**
     * Answers the engine's asynchronous notifications, which begin with '>'; any other line is
     * ignored.
     */
    void processManagementLine(String line) {
        if (line.startsWith(">HOLD:")) {
            managementCommand("hold release");
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            // quote wraps the credentials so that spaces, quotes and backslashes survive the
            // management command parser.
            managementCommand("username 'Auth' " + quote(myip_id));
            managementCommand("password 'Auth' " + quote(password));
        } else if (line.startsWith(">STATE:")) {
            // time,NAME,description,tunnel ip,...: the message is what follows the name
            String[] parts = line.substring(7).split(",", 3);
            // The limit of 3 keeps any commas in the message. For example,
            // ">STATE:123,ASSIGN_IP,,T" gives state ASSIGN_IP and message ",T", and processState
            // then takes "T" as the tunnel IP.
            processState(parts[1], parts.length > 2 ? parts[2] : "");
        } else if (line.startsWith(">LOG:")) {
            String[] parts = line.substring(5).split(",", 3);
            VpnStatus.logMessage(parts[1], parts[2]);
        } else if (line.startsWith(">NEED-OK:")) {
            // The request type sits between the first pair of single quotes, as in Need 'ROUTE',
            // and the words after "MSG:" are its arguments, split on spaces.
            String type = line.split("'")[1];
            String[] args = line.contains("MSG:") ? line.substring(line.indexOf("MSG:") + 4).split(" ") : new String[0];
            if (type.equals("IFCONFIG")) {
                // OPENTUN relies on an earlier IFCONFIG having set mLocalIP, because the interface
                // is built with that address.
                mLocalIP = new CIDRIP(args[0], args[1]);
            } else if (type.equals("ROUTE")) {
                CIDRIP route = new CIDRIP(args[0], args[1]);
                route.normalise();
                mRoutes.add(route);
            } else if (type.equals("OPENTUN")) {
                Builder builder = new Builder();
                builder.addAddress(mLocalIP.mIp, mLocalIP.len);
                for (CIDRIP route : mRoutes)
                    builder.addRoute(route.mIp, route.len);
                builder.setSession(server);
                // establish creates the tun interface from the collected address and routes; the
                // descriptor is kept so endSession can close it.
                mInterface = builder.establish();
            }
            // Every NEED-OK is confirmed, including types not handled above, so the engine does
            // not stay blocked on it.
            managementCommand("needok '" + type + "' ok");
        }
    }

    private void processState(String state, String message) {
        ConnectionStatus level;
        // The setup steps after the server answers map to "replied", CONNECTED and EXITING map to
        // their own levels, and any other state, such as RECONNECTING, counts as no reply yet.
        switch (state) {
            case "WAIT":
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "CONNECTED":
                level = ConnectionStatus.LEVEL_CONNECTED;
                break;
            case "EXITING":
                level = ConnectionStatus.LEVEL_NOTCONNECTED;
                break;
            default:
                level = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        }
        VpnStatus.updateStateString(state, message, 0, level);
        if (state.equals("ASSIGN_IP")) {
            mTunnelIp = message.split(",")[1];
        } else if (state.equals("CONNECTED")) {
            mConnected = true;
            VpnStatus.updateStateString("MANAGE_CONNECTING", server, 0, ConnectionStatus.LEVEL_MANAGE_CONNECTING);
            // Created under the same lock endSession takes, so endSession sees either no thread or
            // a started one that it can interrupt.
            synchronized (this) {
                mManagerClient = new ManagerClient(mHandler, myip_id, password, service_type, dynamic_product_type, dynamic_product, server, mTunnelIp);
                mManagerThread = new Thread(mManagerClient, "ManagerClient");
                mManagerThread.start();
            }
        }
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes so the added backslashes are not doubled: a"b\c
        // becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void managementCommand(final String command) {
        // Commands issued before the engine connects or after endSession are dropped, because
        // mManagement is null then.
        final Writer out = mManagement;
        if (out == null)
            return;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(command + "\n");
                    out.flush();
                } catch (IOException e) {
                    VpnStatus.logWarning("OpenVPN management: " + e);
                }
            }
        });
    }

    /**
     * Asks the engine to end, then ends the session at once.
     */
    public void stopVPN() {
        // The quit signal captures the writer before endSession clears mManagement, so it still
        // goes out.
        managementCommand("signal SIGINT");
        endSession();
    }

    /**
     * Ends the session-manager thread and its pings, closes the interface, clears the current IP
     * and reports not connected; later calls for the same session do nothing.
     */
    private synchronized void endSession() {
        if (!mRunning)
            return;
        mRunning = false;
        mConnected = false;
        mManagement = null;
        // an engine that has not connected yet finds no one to answer it
        close(mListener);
        // Removing mPing ends the ping cycle; interrupting the thread is the only stop signal sent
        // to ManagerClient.
        mHandler.removeCallbacks(mPing);
        if (mManagerThread != null)
            mManagerThread.interrupt();
        mManagerThread = null;
        mManagerClient = null;
        close(mInterface);
        mInterface = null;
        mCurrentIp = "";
        mRemainDay = "";
        VpnStatus.removeStateListener(this);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopForeground(true);
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
        }
    }

    private Notification notification(String state) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_power_off)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(state).setOngoing(true).build();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification(state));
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    private String remainDay(String ip) {
        // Finds the entry whose numeric ip, in dotted form, equals ip. When none matches it
        // returns "", so mRemainDay holds only the day suffix.
        for (HashMap item : mIpList)
            if (Util.long2ip((Long) item.get("ip")).equals(ip))
                return String.valueOf(item.get("remain_day"));
        return "";
    }

    /**
     * Acts on ManagerClient's message codes on the main thread.
     */
    public class ManageClientMessageHandler extends Handler {
        ManageClientMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2, 11 and 6 update state first. Every code then reaches the broadcast
            // below, and codes 2, 3 and 4 also trigger follow-up actions.
            if (msg.what == 1) {
                VpnStatus.updateStateString("MANAGE_CONNECTED", (String) msg.obj, 0, ConnectionStatus.LEVEL_MANAGE_CONNECTED);
                postDelayed(mPing, PING_INTERVAL);
            } else if (msg.what == 2 || msg.what == 11) {
                mIpList = (ArrayList<HashMap>) msg.obj;
            } else if (msg.what == 6) {
                mCurrentIp = (String) msg.obj;
                mRemainDay = remainDay(mCurrentIp) + "일";
            }
            // Codes 8 and 9 read "ip" and "computer" from a map payload; a non-map payload yields
            // an empty map, so both values are null.
            Map pair = msg.obj instanceof Map ? (Map) msg.obj : new HashMap();
            String ip = (String) pair.get("ip");
            String computer = (String) pair.get("computer");
            // beginBroadcast must be paired with finishBroadcast. A RemoteException from one
            // client is caught, so the remaining clients still get the event.
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                IOpenVPNServiceInternalCallback callback = mCallbacks.getBroadcastItem(i);
                try {
                    switch (msg.what) {
                        case 2:
                        case 11:
                            callback.setIPList(mIpList);
                            break;
                        case 6:
                            callback.use_ip_success(mCurrentIp, mRemainDay);
                            break;
                        case 4:
                        case 7:
                            callback.view_message((String) msg.obj);
                            break;
                        case 8:
                            callback.another_use(ip, computer);
                            break;
                        case 9:
                            callback.ip_disable(ip, computer);
                            break;
                        case 10:
                            callback.ip_enable((String) msg.obj);
                            break;
                        case 5:
                            callback.serviceEnd(String.valueOf(msg.obj));
                            break;
                        case 3:
                            callback.manageClosed();
                            break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();

            final ManagerClient client = mManagerClient;
            // After the first IP list (code 2, not 11), the first entry is requested automatically
            // off the main thread; codes 3 and 4 end the VPN.
            if (msg.what == 2 && client != null && !mIpList.isEmpty()) {
                final long first = (Long) mIpList.get(0).get("ip");
                mSender.execute(new Runnable() {
                    @Override
                    public void run() {
                        client.requestUseIp(first);
                    }
                });
            } else if (msg.what == 3 || msg.what == 4) {
                stopVPN();
            }
        }
    }
}
