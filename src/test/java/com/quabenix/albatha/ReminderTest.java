/*
 * Exercises the inactivity reminder through Robolectric's AlarmManager and NotificationManager
 * shadows. Pausing a screen stores the last-seen time and schedules a two-day repeating alarm, and
 * resuming cancels it. A boot broadcast reschedules from the stored due time. Delivering the
 * alarm's PendingIntent posts notification 100, whose snooze action schedules the alarm again.
 * After each broadcast the main looper is idled, and prefs are read through Utils to see what the
 * app stored.
 */
package com.quabenix.albatha;

import static com.quabenix.albatha.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quabenix.albatha.recivers.AlarmReceiver;
import com.quabenix.albatha.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** J19: the inactivity reminder, through BaseActivity and AlarmReceiver as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * HOUR is 3,600,000 ms and DAY 86,400,000 ms; the L suffix makes them long, like the clock
     * times they are added to.
     */
    private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void deliver(PendingIntent broadcast) throws Exception {
        broadcast.send();
        // send() only queues the broadcast; idling the main looper runs the receiver before the
        // caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j19LeavingSetsTheReminderAndComingBackCancelsIt() {
        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Read before pause, so the stored last-seen time can be bounded from below.
        long before = System.currentTimeMillis();
        screen.pause();
        long lastSeen = Utils.getSharedPrefLongData(app(), "KEY_IS_LAST_DATE");
        assertTrue(lastSeen >= before);
        // The due time is last seen plus two days, e.g. a pause at t stores t + 172,800,000.
        assertEquals(lastSeen + 2 * DAY, Utils.getSharedPrefLongData(app(), "KEY_IS_TO_DATE"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(lastSeen + 2 * DAY, alarm.getTriggerAtMs());
        // After its first trigger the alarm repeats every two days.
        assertEquals(2 * DAY, alarm.getIntervalMs());
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals("Notification", fires.getAction());

        screen.resume();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void j19BootReschedulesFromTheStoredDueTime() throws Exception {
        long due = System.currentTimeMillis() + 5 * HOUR;
        // Only this stored due time feeds the reschedule; no screen is opened.
        Utils.setSharedPrefLongData(app(), "KEY_IS_TO_DATE", due);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(due, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // a due time that passed while the phone was off moves on a day
        Utils.setSharedPrefLongData(app(), "KEY_IS_TO_DATE", due - 10 * HOUR);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored time is now minus 5 hours, already past, so the alarm goes to now minus 5
        // plus 24 hours, that is 19 hours from now.
        assertEquals(due - 10 * HOUR + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void j19AlarmShowsTheReminderAndSnoozeDelaysItAnHour() throws Exception {
        // Pausing schedules the alarm whose PendingIntent is delivered below.
        Robolectric.buildActivity(WelcomeActivity.class).setup().pause();
        // Last seen 73 hours ago, which the reminder text must state as 3 days.
        Utils.setSharedPrefLongData(app(), "KEY_IS_LAST_DATE", System.currentTimeMillis() - 3 * DAY - HOUR);
        deliver(alarms().peekNextScheduledAlarm().operation);

        Notification reminder = shadowOf(notifications()).getNotification(100);
        assertEquals("3 days since we last saw you. Get learning now!", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app().getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Remind me later", reminder.actions[0].title.toString());

        long snoozedAt = System.currentTimeMillis();
        // The action's PendingIntent goes through the same receiver, which removes notification
        // 100 and schedules an alarm with request code 101.
        deliver(reminder.actions[0].actionIntent);
        assertNull(shadowOf(notifications()).getNotification(100));
        ShadowAlarmManager.ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();
        assertEquals(101, shadowOf(snooze.operation).getRequestCode());
        // Allows 1,000 ms for time passing between this clock read and the app's own.
        assertEquals(snoozedAt + HOUR, snooze.getTriggerAtMs(), 1000);
        assertEquals("Notification", shadowOf(snooze.operation).getSavedIntent().getAction());
    }
}
