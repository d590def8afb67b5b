/*
 * Short-lived helper. On each start it builds a bare notification and puts the client service,
 * registered through the static setter, into the foreground with it. It then takes the foreground
 * itself under the same id and stops. If no client was registered, only its own foreground call
 * happens.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the client service in the foreground under this service's notification id, then stops,
 * so the client stays in the foreground.
 */
public class ForegroundService extends Service {
    private static final int FOREGROUND_NOTIFICATION_ID = 2;
    private static WeatherClientService clientService;

    public static void setClientService(WeatherClientService service) {
        clientService = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_day)
                .build();
        if (clientService != null) {
            // The client is put into the foreground under this helper's id, which the tests read
            // back as 2.
            clientService.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        stopSelf();
        // START_NOT_STICKY: the system does not recreate it after a kill, since it ends itself on
        // every start anyway.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding returns null.
        return null;
    }
}
