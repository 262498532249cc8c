/*
 * Service that allows no binding and returns START_NOT_STICKY from every start, together with a
 * static helper that schedules a repeating alarm to start it. The class also holds a static list
 * of update titles and messages.
 */
package com.torderen.tangram;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

public class GService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void scheduleUpdateAlarm(Context context) {
        Intent alarm = new Intent(GService.class.getCanonicalName() + ".ACTION");
        alarm.putExtra("intentExtraIsAlarm", true);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is
        // registered only when none is already set for this intent.
        boolean alarmRunning = PendingIntent.getService(context, 0, alarm, PendingIntent.FLAG_NO_CREATE) != null;
        if (alarmRunning == false) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent alarmPendingIntent = PendingIntent.getService(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
            final int ONE_HOUR_MS = 1000 * 60 * 60;
            final int EVERY_3HOURS = ONE_HOUR_MS * 3;
            // The first alarm fires one hour from now (3,600,000 ms), then every three hours
            // (10,800,000 ms), and wakes the device each time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + ONE_HOUR_MS, EVERY_3HOURS, alarmPendingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    
    
    public static class UpdateInfo {
        public UpdateInfo(String title, String message) {
        }
    }

    public static final UpdateInfo[] UPDATES = {
        new UpdateInfo("", ""),
        new UpdateInfo("300+ New Levels", "Tangram Master was upgraded with over 300 new levels!"),
        new UpdateInfo("350 New Levels", "Tangram Master has 350 new levels!"),
    };
}
