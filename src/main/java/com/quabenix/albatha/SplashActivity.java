/*
 * Shows the splash layout for two seconds, then routes the user. A delayed message to
 * `splashHandler` opens the dashboard if a logged-in flag is stored, and otherwise launches
 * `ScannerActivity` as the QR capture screen. Either way the splash finishes, and a notification
 * launch action is passed on to the dashboard. Destroying the activity early removes the pending
 * message, so no next screen opens.
 */
package com.quabenix.albatha;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.integration.android.IntentIntegrator;
import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.Utils;

public class SplashActivity extends BaseActivity {

    public static int REQUEST_CODE = 0xc0de;
    private static final int STOPSPLASH = 0;
    //time duration in millisecond for which your splash screen should visible to user
    private static final long SPLASHTIME = 2000L;
    private ProgressDialog dialog;
    private String mPortalUrl = "";
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Only a case-insensitive match against the notification action sets the flag; a null
        // action leaves it false.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
            isFromNotification = true;
        }
        DashboardActivity.isPushNotificationCalled = false;

        // Handler for displaying splash screen
        Message splashMessage = new Message();
        splashMessage.what = STOPSPLASH;
        // The message is delivered on the main thread after `SPLASHTIME` (2000 ms).
        splashHandler.sendMessageDelayed(splashMessage, SPLASHTIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the splash (Back) opens no next screen
        splashHandler.removeMessages(STOPSPLASH);
    }

    // handler for splash screen
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOPSPLASH:
                    //launches the next Activity i.e. the QR scanner or DashboardActivity
                    if (!Utils.getSharedPrefStringData(SplashActivity.this, Constants.KEY_IS_LOGGED_IN).equals("")) {
                        Intent dashboardIntent = new Intent(SplashActivity.this, DashboardActivity.class);
                        if (isFromNotification) {
                            dashboardIntent.setAction(Constants.ACTION_NOTIFICATION);
                        }
                        startActivity(dashboardIntent);
                        finish();
                    } else {
                        // `IntentIntegrator` builds the scan intent and starts `ScannerActivity`
                        // as its capture screen.
                        new IntentIntegrator(SplashActivity.this).setCaptureActivity(ScannerActivity.class).initiateScan();
                        finish();
                    }
                // Control falls through from `STOPSPLASH` into this `break`, which has no extra
                // effect.
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
