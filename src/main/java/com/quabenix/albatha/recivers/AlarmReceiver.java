/*
 * Handles the three broadcasts behind the local "come back" reminder. After a reboot it
 * reschedules the repeating reminder from the stored target time. When the reminder fires it shows
 * a notification counting the days since the last stored visit. On a snooze tap it hands off to
 * NotificationScheduler.snooze.
 */
package com.quabenix.albatha.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quabenix.albatha.R;
import com.quabenix.albatha.SplashActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.Utils;

import java.util.concurrent.TimeUnit;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, since every branch below dispatches on the
        // action string.
        if (intent.getAction() == null || context == null) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("TAG", "onReceive: BOOT_COMPLETED");
            // Alarms do not survive a reboot, so the repeating reminder is set again from the
            // target time that BaseActivity.onPause stored.
            NotificationScheduler.setReminder(context, AlarmReceiver.class, Utils.getSharedPrefLongData(context, Constants.KEY_IS_TO_DATE));
        } else if (intent.getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
            long currentMills = System.currentTimeMillis();
            String appName = context.getString(R.string.app_name);
            // The day count is truncated: a last visit 2 days and 20 hours ago gives 2. If the
            // last-visit key was never written it reads as 0, so the count runs from the epoch.
            long noOfDays = TimeUnit.MILLISECONDS.toDays(currentMills - Utils.getSharedPrefLongData(context, Constants.KEY_IS_LAST_DATE));
            NotificationScheduler.showNotification(context, SplashActivity.class, appName, noOfDays + " days since we last saw you. Get learning now!");
        } else if (intent.getAction().equalsIgnoreCase(Constants.ACTION_SNOOZE)) {
            // The snooze alarm is aimed back at this receiver, so it returns here later as
            // ACTION_NOTIFICATION.
            NotificationScheduler.snooze(context, AlarmReceiver.class);
        }
    }
}
