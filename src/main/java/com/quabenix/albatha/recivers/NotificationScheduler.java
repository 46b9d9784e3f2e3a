/*
 * Schedules, cancels and shows the local reminder notification through AlarmManager. setReminder
 * first calls cancelReminder, then re-enables the receiver component and arms a repeating alarm.
 * showNotification posts the reminder with a snooze action. snooze removes that notification and
 * arms a one-off alarm an hour later. Each alarm broadcast carries ACTION_NOTIFICATION to the
 * given receiver class. Pending intents are matched by component, action and request code, so the
 * daily and snooze alarms use different codes and do not replace each other.
 */
package com.quabenix.albatha.recivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.quabenix.albatha.R;
import com.quabenix.albatha.utility.Constants;

import java.util.Calendar;

public class NotificationScheduler {
    /**
     * Serves both as the request code of the repeating alarm and as the ID of the posted reminder
     * notification, which lets snooze cancel that notification by this value.
     */
    public static final int DAILY_REMINDER_REQUEST_CODE = 100;
    /**
     * A separate request code keeps the one-off snooze alarm from overwriting or cancelling the
     * repeating daily alarm.
     */
    public static final int SNOOZE_REMINDER_REQUEST_CODE = 101;
    public static final String TAG = "NotificationScheduler";
    private static long snoozeInterval = AlarmManager.INTERVAL_HOUR;    // every 1:00 hrs
    /**
     * Public because BaseActivity adds it to the current time when it stores the next reminder
     * time.
     */
    public static long reminderInterval = AlarmManager.INTERVAL_DAY * 2;    // every 48 hrs

    private static final String CHANNEL_NAME = "LocalNotification";
    private static final String CHANNEL_DESC = "LocalReminder";

    public static void setReminder(Context context, Class<?> cls, long time) {
        Calendar calendar = Calendar.getInstance();
        Calendar setCalendar = Calendar.getInstance();
        setCalendar.setTimeInMillis(time);
        // cancel already scheduled reminders
        cancelReminder(context, cls);

        // A time already past is moved one day later, but only once. Example: a time 30 minutes
        // ago becomes 23 hours 30 minutes from now.
        if (setCalendar.before(calendar)) {
            setCalendar.add(Calendar.DATE, 1);
        }

        // Enable a receiver
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        // cancelReminder above disabled this component, so it must be re-enabled after that call
        // or no alarm broadcast would reach it.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent1 = new Intent(context, cls);
        intent1.setAction(Constants.ACTION_NOTIFICATION);
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating alarms let the system shift delivery to batch wakeups, so the first
        // and later firings land near, not exactly at, the set time and each 48-hour step.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, setCalendar.getTimeInMillis(), reminderInterval, notifyPendingIntent);
    }

    /**
     * Disabling the component also stops it receiving BOOT_COMPLETED and snooze broadcasts until
     * setReminder or snooze enables it again. Only the alarm with the daily request code is
     * cancelled here; a pending snooze alarm keeps code 101.
     */
    public static void cancelReminder(Context context, Class<?> cls) {
        // Disable a receiver
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // The intent and request code must match those used in setReminder so that getBroadcast
        // returns the same pending intent for AlarmManager to cancel.
        Intent intent1 = new Intent(context, cls);
        intent1.setAction(Constants.ACTION_NOTIFICATION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void showNotification(final Context context, Class<?> cls, String title, String content) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent snoozeIntent = new Intent(context, AlarmReceiver.class);
        snoozeIntent.setAction(Constants.ACTION_SNOOZE);
        // The snooze button broadcasts ACTION_SNOOZE to AlarmReceiver, which calls snooze below.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, 0);
        Intent launchIntent = new Intent(context, cls);
        launchIntent.setAction(Constants.ACTION_NOTIFICATION);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The task stack adds the target activity's declared parent activities, so pressing back
        // after tapping the notification goes to those parents rather than leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(launchIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(DAILY_REMINDER_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setColor(ContextCompat.getColor(context, R.color.fb_btn))
                .setLights(Color.RED, 1000, 300)
                .addAction(R.drawable.ic_launcher, Constants.ACTION_SNOOZE,
                        snoozePendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The reminder is posted here and again after channel setup under the same ID, so the
        // second post replaces the first.
        notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, builder.build());

        // On Android O and later the channel with the app name ID is created before the second
        // post, matching the ID given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    context.getString(R.string.app_name), CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(CHANNEL_DESC);
            mChannel.setShowBadge(true);
            mChannel.canShowBadge();
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, builder.build());
    }

    /**
     * Example: a snooze tapped at 14:00 removes the shown reminder and arms one alarm for 15:00.
     * When it fires, AlarmReceiver shows the reminder again. Any exception is printed and the
     * snooze is dropped.
     */
    public static void snooze(Context context, Class<?> cls) {
        try {
            long currentTime = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(DAILY_REMINDER_REQUEST_CODE);
            }
            // Enable a receiver
            ComponentName receiver = new ComponentName(context, cls);
            PackageManager pm = context.getPackageManager();

            // The receiver may have been disabled by cancelReminder, so it is enabled again here
            // or the snooze alarm would have nowhere to go.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            Intent intent1 = new Intent(context, cls);
            intent1.setAction(Constants.ACTION_NOTIFICATION);
            PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, SNOOZE_REMINDER_REQUEST_CODE, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // set arms a single firing; the one-hour spacing comes from snoozeInterval, not
                // from any repetition.
                am.set(AlarmManager.RTC_WAKEUP, currentTime + snoozeInterval, notifyPendingIntent);    // every 1 hour
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
