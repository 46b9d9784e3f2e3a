/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived logs the payload and passes the notification part and data map to
 * sendNotification. sendNotification takes the title and body from the data map, or from the
 * notification part when the data map is empty. It then chooses the welcome or dashboard screen
 * from the stored login value and can swap the text style for a downloaded picture. On Android O
 * and later it registers a channel before posting.
 */
package com.quabenix.albatha.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quabenix.albatha.DashboardActivity;
import com.quabenix.albatha.R;
import com.quabenix.albatha.WelcomeActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private int numMessages = 0;
    /**
     * Name and description of the channel registered on Android O and later; the channel ID itself
     * is the app name string.
     */
    private static final String CHANNEL_NAME = "FCM";
    private static final String CHANNEL_DESC = "Firebase Cloud Messaging";
    /**
     * Data key holding the image URL; the same key carries that URL as an extra in the tap intent.
     */
    public static final String FCM_PARAM = "picture";
    public static final String FCM_TITLE = "title";
    public static final String FCM_BODY = "body";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // getNotification() is null for data-only messages; the logging below sits in a try so
        // that case is only logged.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        try {
            Log.d("data", remoteMessage.getData().toString());
            Log.d("body notification",notification.getBody());
            Log.d("title notification",notification.getTitle());


        }catch (Exception e){
            Log.d("Notification Error",e.toString());
        }

        // Both payload parts are passed on because sendNotification prefers the data map and falls
        // back to the notification part only when the map is empty.
        sendNotification(notification, data);
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // `picture` is the key with URL to the image you want to download
        Bundle bundle = new Bundle();
        // The picture URL is copied into the tap intent even if absent, in which case the extra
        // holds null.
        bundle.putString(FCM_PARAM, data.get(FCM_PARAM));
        String title;
        String body;
        // Any non-empty data map wins, even if it lacks "title" or "body", in which case that
        // value is null. Only an empty map falls back to the notification part, and there the app
        // name stands in for a missing title.
        if(data.size()>0){
            title = data.get(FCM_TITLE);
            body = data.get(FCM_BODY);
        } else {
            title = notification.getTitle() != null ? notification.getTitle() : getString(R.string.app_name);
            body = notification.getBody();
        }

        Intent intent = null;
        // The stored string defaults to "" when the login key was never written, so an empty value
        // routes the tap to WelcomeActivity and anything else to DashboardActivity.
        if(Utils.getSharedPrefStringData(this, Constants.KEY_IS_LOGGED_IN).equals("")) {
            intent = new Intent(this, WelcomeActivity.class);
            intent.putExtras(bundle);
        }
        else {
            intent = new Intent(this, DashboardActivity.class);
            intent.putExtras(bundle);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification for the same target
        // activity updates the extras of the pending intent already held by earlier notifications.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder's channel ID is the app name string, matching the channel created below for
        // Android O and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setColor(getColor(R.color.fb_btn))
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE);
        // Downloading and setting the image as a notification
        try {
            String pictureUrl = data.get(FCM_PARAM);
            // The picture is fetched only for a non-null, non-empty URL. On IOException the
            // builder keeps the BigTextStyle set above.
            if(pictureUrl != null && !"".equals(pictureUrl) ){
                URL url = new URL(pictureUrl);
                InputStream in = url.openConnection().getInputStream();
                Bitmap bigPicture = BitmapFactory.decodeStream(in);
                in.close();
                // Replacing the style makes the body appear as the summary text under the picture
                // instead of as expanded big text.
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .setSummaryText(body));
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Put it all together

        NotificationManager  mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O onward. The channel is created before notify
        // so the post has a channel to land in.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    getString(R.string.app_name), CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(CHANNEL_DESC);
            mChannel.setShowBadge(true);
            mChannel.canShowBadge();
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Casting the current milliseconds to int keeps its low 32 bits as the ID, so posts made
        // at different milliseconds get different IDs and stack instead of replacing one another.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }


}
