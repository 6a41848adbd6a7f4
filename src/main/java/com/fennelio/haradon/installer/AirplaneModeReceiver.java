/*
 * Broadcast receiver that, on each broadcast, reads the system airplane-mode setting and reports
 * it to the GameInstaller it was built with.
 */
package com.fennelio.haradon.installer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeReceiver extends BroadcastReceiver {

    private GameInstaller installer;

    public AirplaneModeReceiver(GameInstaller installer)
    {
        this.installer = installer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver resolver = context.getContentResolver();
        // Reads the current global setting rather than the intent's extras; a missing value
        // defaults to 0, so airplane mode counts as off.
        boolean enabled = Settings.System.getInt(resolver,
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        if (installer != null) {
            installer.onAirplaneModeChanged(enabled);
        }
    }
}
