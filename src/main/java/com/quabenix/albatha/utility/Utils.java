/*
 * Static helpers shared across the app: logging and toasts switched by one flag, dp to pixel
 * conversion, a network check, an OK dialog, screen size and date helpers, and typed reads and
 * writes to the one preference file named in Constants. The preference getters return "", 0 or
 * false for keys never written, and callers such as the login check rely on those defaults. Every
 * preference write uses commit, which returns only after the data is written.
 */
package com.quabenix.albatha.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

    /**
     * This flag gates the toast helpers as well as logging, so turning it off also silences every
     * toast shown through this class.
     */
    public static boolean IS_LOGGING_ENABLED = true;

    public static void showLogsVerbose(String TAG, String log) {
        if (IS_LOGGING_ENABLED)
            Log.v("TAG", TAG + " : " + log);
    }

    public static void showLogsError(String TAG, String log) {
        if (IS_LOGGING_ENABLED)
            Log.e("TAG", TAG + " : " + log);
    }

    public static void showToastShort(Context c, String message) {
        if (IS_LOGGING_ENABLED)
            Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context c, String message) {
        if (IS_LOGGING_ENABLED)
            Toast.makeText(c, message, Toast.LENGTH_LONG).show();

    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. Example: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null)
            return false;

        boolean ret = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (info != null) {
                // A connecting network counts as available. Wi-Fi is checked first and mobile data
                // only when Wi-Fi is missing or down. Any exception leaves the result false.
                if ((info.getState() == State.CONNECTED)
                        || (info.getState() == State.CONNECTING)) {
                    ret = true;
                } else {
                    // Wi-Fi is down, fall back to mobile data
                    info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (info != null) {
                        if ((info.getState() == State.CONNECTED)
                                || (info.getState() == State.CONNECTING)) {
                            ret = true;
                        }
                    }
                }
            } else {
                info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null) {
                    if ((info.getState() == State.CONNECTED)
                            || (info.getState() == State.CONNECTING)) {
                        ret = true;
                    }
                } else {
                    ret = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void showOkDialog(final Context mContext, String title,
                                    String message) {
        // The context must be an AppCompatActivity, because the cast runs before the try block.
        // The dialog is skipped for a finishing activity, and show failures are logged rather than
        // thrown.
        if (mContext != null && !((AppCompatActivity) mContext).isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });
                builder.create().show();
            } catch (Exception e) {
                Utils.showLogsError("",
                        "Exception while showing dialog - " + e.getMessage());
            }

        }
    }

    public static boolean isTablet(Context context) {
        // Masking keeps only the size bucket, so both large and extra-large screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static String getCurrentDate() {
        // Uses the same dd-MM-yyyy pattern that getDateDifference parses, so its output can be
        // passed straight in.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    public static int getDateDifference(String sStartDate, String sEndDate) {
        long diffDays = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            Date d1 = format.parse(sStartDate);
            Date d2 = format.parse(sEndDate);

            //in milliseconds
            long diff = Math.abs(d1.getTime() - d2.getTime());

            diffDays = (diff / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) diffDays;

    }

    public static void setSharedPrefStringData(Context context, String key, String value) {
        // MODE_MULTI_PROCESS is passed on every open so all helpers address the same preference
        // file the same way.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getSharedPrefStringData(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // Unset keys return "", which callers treat as "not set".
        return prefs.getString(key, "");
    }

    public static void setSharedPrefLongData(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getSharedPrefLongData(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // Unset keys return 0, so elapsed-time math against an unwritten time counts from the
        // epoch.
        return prefs.getLong(key, 0);
    }

    public static void setSharedPrefBooleanData(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getSharedPrefBooleanData(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(key, false);
    }

    /**
     * Removes every key in the file, including the login value and both reminder times.
     */
    public static void clearAllPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
