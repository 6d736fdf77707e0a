/*
 * Obtains the user's VPN consent, then starts OpenVPNService (as a foreground service on Android 8
 * and later) and finishes in every case. When consent already exists, onCreate calls
 * onActivityResult itself, so the already-granted case and the dialog's answer share one start
 * path.
 */
package com.beldanix.haionvietnam;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import com.beldanix.haionvietnam.core.ConnectionStatus;
import com.beldanix.haionvietnam.core.OpenVPNService;
import com.beldanix.haionvietnam.core.VpnStatus;

// VPN 권한을 받은 뒤 OpenVPNService를 시작
public class LaunchVPN extends Activity {
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null once the app holds VPN consent; otherwise it returns the intent for
        // the system consent dialog.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null)
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        else
            startActivityForResult(prepare, START_VPN_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE)
            return;
        if (resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVPNService.class);
            // Forwarding this activity's extras passes the server, credentials and product fields
            // that onStartCommand reads; without a "server" extra the service ignores the start.
            service.putExtras(getIntent());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(service);
            else
                startService(service);
        } else {
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
