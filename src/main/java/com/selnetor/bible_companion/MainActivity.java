/*
 * Starts PlayerService and binds to it on creation, gives the bound service a new k through
 * setPlaybackListener once the binder arrives, and drops the binding on destroy.
 */
package com.selnetor.bible_companion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import d.a.c.a.k;

public class MainActivity extends Activity {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((PlayerService.LocalBinder) service).getService().setPlaybackListener(new k());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, PlayerService.class);
        // Starting before binding keeps the service alive after onDestroy unbinds, since a service
        // created only by BIND_AUTO_CREATE ends with its last binding.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }
}
