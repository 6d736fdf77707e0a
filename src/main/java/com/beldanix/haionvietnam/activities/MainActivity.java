/*
 * Runs the login screen of a VPN client: it checks the typed account against a remote HTTPS
 * endpoint, asks the same endpoint for a server, and then hands the account and server to
 * LaunchVPN as intent extras. The login happens in two chained AQuery requests, "available_chk"
 * and then "goodserver", and each failure path turns the input form back on. While the activity is
 * visible it binds to OpenVPNService in onResume and registers a callback that shows the current
 * IP and remaining days; onStop undoes both. VpnStatus state updates set current_vpn_status, which
 * drives the power button's drawable and animation and decides whether a click connects or
 * disconnects.
 */
package com.beldanix.haionvietnam.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.beldanix.haionvietnam.LaunchVPN;
import com.beldanix.haionvietnam.R;
import com.beldanix.haionvietnam.core.ConfigManager;
import com.beldanix.haionvietnam.core.ConnectionStatus;
import com.beldanix.haionvietnam.core.IOpenVPNServiceInternal;
import com.beldanix.haionvietnam.core.IOpenVPNServiceInternalCallback;
import com.beldanix.haionvietnam.core.OpenVPNService;
import com.beldanix.haionvietnam.core.Util;
import com.beldanix.haionvietnam.core.VpnStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * Static, so it outlives the activity for the whole process; it turns false after a successful
     * launch or a state save, so the auto-login click at the end of init fires only on a first
     * creation.
     */
    private static boolean first_start = true;
    /**
     * One AQuery bound to this activity serves every request here: the two login requests and the
     * request that ends an old session.
     */
    private AQuery aq = new AQuery(this);
    private EditText userid;
    private EditText password;
    private Button login_btn;
    private CheckBox idpass_save;
    private CheckBox auto_login;
    private TextView current_state;
    private TextView vpn_conn_status;
    private TextView view_current_use_ip;
    private TextView view_remaining_day;
    private TextView main_pay_text;
    private TextView view_log_link;

    private String tunnel_ip = "";

    private String current_use_ip = "";
    /**
     * The extra_* values are copied when the button is clicked. The final intent and writeConfig
     * use these copies, not the text fields, after both requests come back.
     */
    private String extra_myip_id;
    private String extra_password;
    private String extra_service_type;
    private String extra_dynamic_product_type;
    private String extra_dynamic_product_name;
    /**
     * Last level passed to updateState. It stays null until the first update, and a click while it
     * is null takes the connect branch.
     */
    private ConnectionStatus current_vpn_status;
    /**
     * -1 means no drawable has been applied yet, so the first state update always sets one. After
     * that, the checks against this value keep repeated updates of the same level from restarting
     * the rotation or rewriting the label.
     */
    private int current_login_btn_resource = -1;


    // vpn service
    private IOpenVPNServiceInternal mService;
    /**
     * Binder callback the service calls to push events to the screen. Methods with empty bodies
     * ignore those events.
     */
    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub (){

        @Override
        public void view_message(final String msg) throws RemoteException {
            // The service may call from a thread other than the main one, so the toast is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void ip_enable(String enable_time) throws RemoteException {

        }

        @Override
        public void ip_disable(String disable_time, String reason) throws RemoteException {

        }

        @Override
        public void use_ip_success(final String use_ip, final String rem) throws RemoteException {
            // Fills the same two views that onServiceConnected fills, but here the remaining-days
            // text gets its suffix with no space before it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_current_use_ip.setText(use_ip);
                    view_remaining_day.setText(rem+"남음");
                }
            });
        }

        @Override
        public void serviceEnd(String strRemainDay) throws RemoteException {

        }

        @Override
        public void manageClosed() throws RemoteException {

        }

        @Override
        public void ip_change() throws RemoteException {

        }

        @Override
        public void setIPList(List paramList) throws RemoteException {

        }

        @Override
        public void another_use(String user_ip, String time) throws RemoteException {

        }
    };

    /**
     * Links the bound service to this activity: it stores the interface in mService and registers
     * or drops mCallback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            try {
                // The callback is registered before the query below, so any push from the service
                // after this point reaches the screen.
                mService.registerCallback(mCallback);
                Log.d("vpnapp", "registerCallback");
                try {
                    // Only when a tunnel is up is the IP map read, through the keys
                    // "current_use_ip" and "remain_day". This lets a screen that binds again show
                    // the running session without waiting for a push.
                    if(mService != null && mService.isVPNConnected()){
                        HashMap ipInfo = (HashMap) mService.getCurrentIpInfo();
                        view_current_use_ip.setText(ipInfo.get("current_use_ip").toString());
                        view_remaining_day.setText(ipInfo.get("remain_day").toString()+" 남음");
                    }
                } catch (RemoteException e1){
                    e1.printStackTrace();
                }
            } catch (RemoteException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                mService.unregisterCallback(mCallback);
                Log.d("vpnapp", "unregisterCallback");
            } catch (RemoteException e){
                e.printStackTrace();
            }
            mService = null;

        }
    };

    @Override
    public void setConnectedVPN(String uuid) {
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

    }

    /**
     * VpnStatus listener, added in onResume and removed in onStop. It sorts levels into three
     * groups: not connected, connecting and connected. Each group posts its own button and form
     * changes to the UI thread, and any other level leaves the button as it was.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // The message is read now, outside the posted Runnable, so the status line gets the text
        // that belongs to this update.
        final String message = VpnStatus.getLastCleanLogMessage(this);
        current_vpn_status = level;

        Log.d("vpnapplevel", state+" / "+logmessage+" / "+level);


        // Not connected: turns the form back on, shows the power-on drawable and stops any
        // rotation.
        if(MainActivity.this.current_vpn_status == ConnectionStatus.LEVEL_NOTCONNECTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // formEnable(true) sits inside this check, so the form is turned on again only
                    // when the button really changes to power-on.
                    if(current_login_btn_resource != R.drawable.ic_power_on){
                        formEnable(true);
                        login_btn.setBackgroundResource(R.drawable.ic_power_on);
                        login_btn.setAnimation(null);
                        current_state.setText("서비스 연결 안 됨");
                        current_login_btn_resource = R.drawable.ic_power_on;
                    }
                    // Cleared on every not-connected update so stale session data isn't shown.
                    view_current_use_ip.setText("");
                    view_remaining_day.setText("");
                }
            });
        } else if(current_vpn_status ==ConnectionStatus.LEVEL_START ||
        current_vpn_status == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
        current_vpn_status == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Outside the check, so every connecting update keeps the form locked, even
                    // when the drawable is already set.
                    formEnable(false);
                    if(current_login_btn_resource != R.drawable.ic_power_ing){
                        login_btn.setBackgroundResource(R.drawable.ic_power_ing);
                        // Pivot is at the button's centre (0.5 of its own width and height). It
                        // makes one full turn per 5000 ms and repeats until a later branch calls
                        // setAnimation(null).
                        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF
                                , .5f);
                        rotate.setDuration(5000);
                        rotate.setRepeatCount(Animation.INFINITE);
                        login_btn.startAnimation(rotate);
                        current_state.setText("서비스 연결 중입니다.");
                        current_login_btn_resource = R.drawable.ic_power_ing;
                    }

                    view_current_use_ip.setText("");
                    view_remaining_day.setText("");
                }
            });
        } else if(current_vpn_status == ConnectionStatus.LEVEL_CONNECTED ||
                current_vpn_status == ConnectionStatus.LEVEL_MANAGE_CONNECTED ||
                current_vpn_status == ConnectionStatus.LEVEL_MANAGE_CONNECTING){
            // Connected levels, the management ones included, show power-off. IP and remaining
            // days are not cleared here; the service callback fills them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    formEnable(false);
                    if(current_login_btn_resource != R.drawable.ic_power_off){
                        login_btn.setBackgroundResource(R.drawable.ic_power_off);
                        login_btn.setAnimation(null);
                        current_state.setText("서비스에 연결되었습니다.");
                        current_login_btn_resource = R.drawable.ic_power_off;
                    }

                }
            });
        }



        // Checks are case-insensitive. For ASSIGN_IP an empty log message leaves tunnel_ip
        // unchanged.
        if(state.equalsIgnoreCase("ASSIGN_IP")) {
            if(!logmessage.isEmpty())
                tunnel_ip = logmessage.split(",")[1];
        } else if(state.equalsIgnoreCase("AUTH_FAILED")){
            // An authentication failure gets a toast here, on top of the button change made above
            // for its level.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs for every state, whatever its level, so the status line always shows the newest
        // cleaned log message. The null check skips it when the view is not bound.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(vpn_conn_status != null)
                    vpn_conn_status.setText(message);
            }
        });
    }


    /**
     * Shows a message dialog whose one positive button only dismisses it.
     */
    public void alert_msg(String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * On "yes", Util.makePostUrl combines url and map into one address, and that address opens
     * through ACTION_VIEW; "no" cancels the dialog.
     */
    public void alert_confirm_open_loginpage(String msg, final String url, final HashMap map){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String getVariable = Util.makePostUrl(url, map);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getVariable));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * On "yes", sends map as the request parameters to url and compares the body with "SUCCESS",
     * ignoring case. A null body (failed request) or any other text shows the failure toast.
     */
    public void alert_confirm_aquery(String msg, final String url, final HashMap map){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AjaxCallback<String> cb = new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String base64, AjaxStatus status) {
                        if(base64 != null && base64.equalsIgnoreCase("SUCCESS")){
                            Toast.makeText(MainActivity.this, "완료하였습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, "실패하였습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                aq.ajax(url, map, String.class, cb);
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Locks or unlocks the four inputs but not login_btn, so the button stays clickable for
     * disconnecting. Focus is cleared in both cases so neither text field keeps focus while
     * locked.
     */
    private void formEnable(boolean enable){
        userid.setEnabled(enable);
        password.setEnabled(enable);
        idpass_save.setEnabled(enable);
        auto_login.setEnabled(enable);
        userid.clearFocus();
        password.clearFocus();
    }

    /**
     * ID and password come back from ConfigManager only when the stored save flag is true; the
     * auto-login box is restored on its own. It runs before the auto-login check at the end of
     * init, which needs the restored fields.
     */
    private void readConfig() {
        idpass_save.setChecked(ConfigManager.getInstance(getApplicationContext()).getIdpassSave());
        if(idpass_save.isChecked()) {
            userid.setText(ConfigManager.getInstance(getApplicationContext()).getUserid());
            password.setText(ConfigManager.getInstance(getApplicationContext()).getPassword());
        }
        auto_login.setChecked(ConfigManager.getInstance(getApplicationContext()).getAutoLogin());
    }

    /**
     * Stores the save flag from the checkbox, and it stores ID and password whatever that flag
     * says. readConfig only reads them back when the flag is set.
     */
    private void writeConfig(String myip_id, String myip_password, String server_type, String product, String dynamic_product_type, String server) {
        ConfigManager.getInstance(getApplicationContext()).setIdpassSave(idpass_save.isChecked());
        ConfigManager.getInstance(getApplicationContext()).setUserid(myip_id);
        ConfigManager.getInstance(getApplicationContext()).setPassword(myip_password);
        ConfigManager.getInstance(getApplicationContext()).setServiceType(server_type);
        ConfigManager.getInstance(getApplicationContext()).setDynamicProduct(product);
        ConfigManager.getInstance(getApplicationContext()).setDynamicProductType(dynamic_product_type);
        ConfigManager.getInstance(getApplicationContext()).setServer(server);
    }

    /**
     * Binds the views, restores the saved settings, attaches all listeners, and can then start an
     * auto-login. It must run after setContentView, since every findViewById depends on the
     * layout.
     */
    private void init() {
        userid = findViewById(R.id.userid);
        password = findViewById(R.id.password);
        login_btn = findViewById(R.id.login_btn);
        idpass_save = findViewById(R.id.idpass_save);
        auto_login = findViewById(R.id.autologin);
        current_state = findViewById(R.id.current_state);

        vpn_conn_status = findViewById(R.id.vpn_conn_status);
        view_current_use_ip = findViewById(R.id.currentUseIP);
        view_remaining_day = findViewById(R.id.remaining);
        main_pay_text = findViewById(R.id.main_pay_text);
        view_log_link = findViewById(R.id.view_log_link);

        formEnable(true);
        readConfig();

        // OR-ing in the underline flag keeps the paint flags the views already have.
        main_pay_text.setPaintFlags( main_pay_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view_log_link.setPaintFlags( view_log_link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Saves auto-login the moment it is toggled, while idpass_save is only saved by
        // writeConfig after a server is chosen. readConfig runs before this listener is attached,
        // so restoring the box does not write it back.
        auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    ConfigManager.getInstance(getApplicationContext()).setAutologin(true);
                } else {
                    ConfigManager.getInstance(getApplicationContext()).setAutologin(false);
                }
            }
        });

        main_pay_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a GET URL from the URL-encoded ID, password, the fixed content "login"
                // and an encoded return address, then opens it in an external viewer. UTF-8 is
                // always supported in Java, so the catch does not run in practice.
                String getVariable = "https://www.vendor.example/service/myip/myip_cs_contents_new.php";

                try {
                    getVariable += "?myip_id="+ URLEncoder.encode(userid.getText().toString(), "UTF-8");
                    getVariable += "&myip_password="+URLEncoder.encode(password.getText().toString(), "UTF-8");
                    getVariable += "&content="+"login";
                    getVariable += "&url="+URLEncoder.encode("https://m.vendor.example/service/myip/myip_vietnam_buy.php", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getVariable));
                startActivity(intent);

            }
        });

        view_log_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (getBaseContext (),LogWindow.class);
                // REORDER_TO_FRONT brings an existing LogWindow in the task forward instead of
                // stacking a new one.
                intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity (intent);
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any of these six levels means a tunnel is up or starting, so the click
                // disconnects; null, not connected or any other level leads to the login flow.
                if(current_vpn_status == ConnectionStatus.LEVEL_CONNECTED ||
                        current_vpn_status == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                        current_vpn_status == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                        current_vpn_status == ConnectionStatus.LEVEL_START ||
                        current_vpn_status == ConnectionStatus.LEVEL_MANAGE_CONNECTED ||
                        current_vpn_status == ConnectionStatus.LEVEL_MANAGE_CONNECTING) {
                    // stopVPN runs on a worker thread so the binder call does not block the UI.
                    // The finally block closes the progress dialog even after a RemoteException.
                    // The button and form change later, when updateState gets the new level.
                    final ProgressDialog dialog = ProgressDialog.show(MainActivity.this, "", "연결 해제 중입니다.", true);
                    dialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mService != null)
                                    mService.stopVPN(false);
                                dialog.dismiss();
                            } catch (RemoteException e){
                                e.printStackTrace();
                            } finally {
                                dialog.dismiss();
                            }
                        }
                    }).start();
                }
                else {
                    // ID is checked before password, and focus moves to the first empty field.
                    if (userid.getText().toString().isEmpty()) {
                        Toast.makeText(MainActivity.this, "아이디를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                        userid.requestFocus();
                    } else if (password.getText().toString().isEmpty()) {
                        Toast.makeText(MainActivity.this, "패스워드를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                        password.requestFocus();
                    } else {

                        // Service type is fixed to "vietnam" and both dynamic-product values are
                        // empty strings.
                        extra_myip_id = userid.getText().toString();
                        extra_password = password.getText().toString();
                        extra_service_type = "vietnam";
                        extra_dynamic_product_type = "";
                        extra_dynamic_product_name = "";

                        // The form stays locked while the requests run; every error path below
                        // turns it back on.
                        formEnable(false);

                        // First request: the account check, sent as content=available_chk.
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("myip_id", userid.getText().toString());
                        param.put("myip_password", password.getText().toString());
                        param.put("product", "vietnam");
                        param.put("content", "available_chk");

                        aq.ajax("https://www.vendor.example/service/myip/myip_cs_contents_new.php", param, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                try {
                                    // no response body when the request itself failed
                                    if (object == null) {
                                        Toast.makeText(MainActivity.this, "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                                        formEnable(true);
                                        return;
                                    }
                                    Log.d("vpnapp", object.get("result").toString());
                                    // A substring match: any result that contains "OK" passes, so
                                    // "OK" and "OK_X" both go on to the server request.
                                    if(object.get("result").toString().indexOf("OK") > -1){
                                        // Second request, content=goodserver, with the same
                                        // account read again from the text fields. A non-empty
                                        // "result" is the server to use.
                                        HashMap<String, String> param = new HashMap<String, String>();
                                        param.put("myip_id", userid.getText().toString());
                                        param.put("myip_password", password.getText().toString());
                                        param.put("product", "vietnam");
                                        param.put("content", "goodserver");
                                        aq.ajax("https://www.vendor.example/service/myip/myip_cs_contents_new.php", param, JSONObject.class, new AjaxCallback<JSONObject>() {
                                            @Override
                                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                                try {
                                                    if (object == null) {
                                                        Toast.makeText(MainActivity.this, "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                                                        formEnable(true);
                                                        return;
                                                    }
                                                    if (!object.get("result").toString().isEmpty()) {
                                                        String l_server = object.get("result").toString();
                                                        // The form stays locked after the launch;
                                                        // updateState turns it back on when the level
                                                        // returns to not connected.
                                                        final Intent prepareStartProfile = new Intent(MainActivity.this, LaunchVPN.class);
                                                        prepareStartProfile.putExtra("myip_id", extra_myip_id);
                                                        prepareStartProfile.putExtra("password", extra_password);
                                                        prepareStartProfile.putExtra("service_type", extra_service_type);
                                                        prepareStartProfile.putExtra("dynamic_product_type", extra_dynamic_product_type);
                                                        prepareStartProfile.putExtra("dynamic_product", extra_dynamic_product_name);
                                                        prepareStartProfile.putExtra("server", l_server);
                                                        Log.d("vpnapp", "server : "+ l_server);
                                                        // Settings are written only on this success path, so
                                                        // the saved account always comes from the last login
                                                        // that got a server.
                                                        writeConfig(extra_myip_id, extra_password, extra_service_type, extra_dynamic_product_type, extra_dynamic_product_name, l_server);
                                                        startActivity(prepareStartProfile);
                                                        // Blocks the auto-login click if this activity is
                                                        // created again in the same process.
                                                        first_start = false;


                                                    } else {
                                                        // An empty "result" shows the whole JSON object as a
                                                        // toast.
                                                        Toast.makeText(MainActivity.this, object.toString(), Toast.LENGTH_SHORT).show();
                                                        formEnable(true);
                                                    }
                                                }catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(MainActivity.this, object.toString(), Toast.LENGTH_SHORT).show();
                                                    formEnable(true);
                                                }
                                            }
                                        });
                                    } else {
                                        // Known error codes are matched ignoring case. A code not
                                        // listed here shows nothing, and the form is only turned
                                        // back on.
                                        if(object.get("result").toString().equalsIgnoreCase("NO_EXIST_ID")){
                                            Toast.makeText(MainActivity.this, "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Toast.LENGTH_SHORT).show();
                                        } else if(object.get("result").toString().equalsIgnoreCase("NOT_CORRECT_PASSWORD")){
                                            Toast.makeText(MainActivity.this, "입력하신 아이디 혹은 패스워드가 틀렸습니다. 다시 로그인 해 주십시오.", Toast.LENGTH_SHORT).show();
                                        } else if(object.get("result").toString().equalsIgnoreCase("NO_IP")){
                                            alert_msg("서비스 사용기간이 만료되었습니다. m.vendor.example에 로그인 후 결제해 주세요.");
                                        } else if(object.get("result").toString().equalsIgnoreCase("ALEADY_LOGGED_IN")){
                                            // The session fields are copied from the response so
                                            // the confirm dialog can ask the server to end the old
                                            // login. A missing key throws and goes to the outer
                                            // catch.
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("myip_id", userid.getText().toString());
                                            map.put("myip_password", password.getText().toString());
                                            map.put("radacctid", object.get("radacctid").toString());
                                            map.put("server_ip", object.get("server_ip").toString());
                                            map.put("tunnel_ip", object.get("tunnel_ip").toString());
                                            map.put("username", object.get("username").toString());
                                            alert_confirm_aquery("기존 연결이 종료되지 않았습니다. 연결을 강제종료 하시겠습니까?", "https://www.vendor.example/service/myip/kill_loggedin.php", map);
                                        } else if ((object.get("result").toString().equalsIgnoreCase("PREMIUM_NO_IP"))){
                                            alert_msg("서비스 사용기간이 만료되었습니다. m.vendor.example에 로그인 후 결제해 주세요.");
                                        }
                                        // Runs for every result that isn't OK, including the paths
                                        // that open a dialog.
                                        formEnable(true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, "HTTPS 통신에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                                    formEnable(true);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Auto-login needs a first start, the box checked and both fields filled, usually by
        // readConfig. performClick runs the same handler a tap would.
        if(first_start && auto_login.isChecked() && userid.getText().toString().isEmpty() == false && password.getText().toString().isEmpty() == false)
            login_btn.performClick();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with removeStateListener in onStop, so state updates are taken only while the
        // activity is in the started range of its lifecycle.
        VpnStatus.addStateListener(this);

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("com.beldanix.haionvietnam.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it isn't running. The binder then arrives in
        // mConnection.onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        // an explicit unbind never calls onServiceDisconnected: unregister the callback here
        try {
            if (mService != null)
                mService.unregisterCallback(mCallback);
        } catch (RemoteException e){
            e.printStackTrace();
        }
        // Paired with the bind in onResume.
        unbindService(mConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init finds its views through findViewById, so it has to run after setContentView.
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the flag here means an activity created again after a state save (a rotation,
        // for example) does not log in automatically a second time.
        first_start = false;
    }
}
