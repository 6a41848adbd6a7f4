/*
 * Broadcast receiver that holds a GameInstaller reference; onReceive has an empty body, so
 * broadcasts delivered to it trigger no action.
 */
package com.fennelio.haradon.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkMonitorReceiver extends BroadcastReceiver {

    private GameInstaller installer;

    public NetworkMonitorReceiver (GameInstaller installer)
    {
        this.installer = installer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
