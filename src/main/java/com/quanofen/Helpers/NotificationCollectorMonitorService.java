/*
 * Keeps the notification listener component bound. On creation and on each start command, it
 * checks GetInfoNotificationListener13.isNotificationAccessEnabled. When that static flag is
 * false, it disables and then re-enables the listener component, and on Android N or later it also
 * asks the system to rebind it. Binding to this service is refused.
 */
package com.quanofen.Helpers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

/**
 * Started by MyApp: brings GetInfoNotificationListener13 back when it is not connected, by
 * toggling its component (which makes the system rebind it) and, on N+, asking for a rebind.
 */
public class NotificationCollectorMonitorService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        ensureCollectorRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureCollectorRunning();
        // START_STICKY has the system recreate the service after it is killed, so the check runs
        // again.
        return START_STICKY;
    }

    private void ensureCollectorRunning() {
        if (GetInfoNotificationListener13.isNotificationAccessEnabled) {
            return;
        }
        ComponentName collector = new ComponentName(this, GetInfoNotificationListener13.class);
        PackageManager pm = getPackageManager();
        // The disable must come first, because enabling a component that is already enabled
        // changes nothing. DONT_KILL_APP keeps the app's process alive through both changes.
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(collector);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
