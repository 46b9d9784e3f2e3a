/*
 * Base activity that locks phones, but not tablets, to portrait and drives the absence reminder
 * from the lifecycle. On resume it cancels the pending reminder. On pause it stores the current
 * time as the last visit and a target time 48 hours ahead, then schedules the repeating reminder
 * for that target. AlarmReceiver later reads the same two stored times, after a reboot and when
 * the reminder fires.
 */
package com.quabenix.albatha.utility;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quabenix.albatha.recivers.AlarmReceiver;
import com.quabenix.albatha.recivers.NotificationScheduler;

import java.util.concurrent.TimeUnit;

public class BaseActivity extends AppCompatActivity implements LifecycleObserver {

    private ProgressDialog dialog;
    private String mPortalUrl = "";

    public BaseActivity() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = Utils.isTablet(this);
        // Only screens below the large size bucket are forced to portrait; tablets keep any
        // orientation.
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Override
    protected void onResume() {
        super.onResume();

        // While one of these activities is in the foreground no reminder should fire, so the alarm
        // is cancelled and the receiver disabled until the next pause.
        NotificationScheduler.cancelReminder(BaseActivity.this, AlarmReceiver.class);
        Utils.setSharedPrefBooleanData(this, Constants.KEY_IS_REMINDER_SET, false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Override
    protected void onPause() {
        super.onPause();

        long currentTime = System.currentTimeMillis();
        // The gap is computed from the previous last-visit time before that value is overwritten
        // below; it is only logged.
        long noOfDays = TimeUnit.MILLISECONDS.toDays(currentTime - Utils.getSharedPrefLongData(BaseActivity.this, Constants.KEY_IS_LAST_DATE));
        Utils.setSharedPrefLongData(BaseActivity.this, Constants.KEY_IS_LAST_DATE, currentTime);
        // The target time stored here is what AlarmReceiver reads after a reboot to reschedule the
        // reminder.
        Utils.setSharedPrefLongData(BaseActivity.this, Constants.KEY_IS_TO_DATE, currentTime + NotificationScheduler.reminderInterval);
        //Call this after 2 days
        NotificationScheduler.setReminder(BaseActivity.this, AlarmReceiver.class, Utils.getSharedPrefLongData(BaseActivity.this, Constants.KEY_IS_TO_DATE));
        Utils.setSharedPrefBooleanData(this, Constants.KEY_IS_REMINDER_SET, true);
        Log.d("NoDays ", "" + noOfDays);
    }
}
