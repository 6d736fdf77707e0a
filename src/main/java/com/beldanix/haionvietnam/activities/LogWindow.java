/*
 * Shows the VPN log in a list that is rebuilt from the VpnStatus buffer on each resume and then
 * grows live until the activity pauses.
 */
package com.beldanix.haionvietnam.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haionvietnam.R;
import com.beldanix.haionvietnam.core.VpnStatus;

// VPN 로그 보기: 기록된 항목을 오래된 것부터 보여주고, 열려 있는 동안 새 항목을 덧붙임
public class LogWindow extends AppCompatActivity implements VpnStatus.LogListener {
    private ArrayAdapter<VpnStatus.LogItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.log_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps items from appearing twice when the screen resumes again, since the
        // whole buffer is reloaded each time.
        adapter.clear();
        adapter.addAll(VpnStatus.getlogbuffer());
        VpnStatus.addLogListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeLogListener(this);
    }

    @Override
    public void newLog(final VpnStatus.LogItem logItem) {
        // The adapter is only changed on the UI thread, whatever thread delivered the log item.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(logItem);
            }
        });
    }
}
