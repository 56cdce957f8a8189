/*
 * Turns Firebase Cloud Messaging data pushes into tappable system notifications and records
 * refreshed push tokens. onMessageReceived takes the JSON text under the "custom_notification"
 * data key. getJsonParsing pulls title, body and data.pageName from it, and sendNotification posts
 * a notification whose tap opens SplashActivity with a server URL in its extras. onNewToken saves
 * each new token to the app's shared preferences, then hands it to the running MainActivity, if
 * one exists, for upload.
 */
package org.cydavio.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cydavio.R;
import org.cydavio.activity.MainActivity;
import org.cydavio.activity.SplashActivity;
import org.cydavio.log.DebugLogger;
import org.cydavio.utils.Const;
import org.json.JSONException;
import org.json.JSONObject;

public class SERIFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = SERIFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLogger.e("song", "FCM onMessageReceived");
        DebugLogger.e(TAG, "From: " + remoteMessage.getFrom());

        // Only the data payload drives notifications here; a notification-only message is just
        // logged below and this code posts nothing for it.
        if (remoteMessage.getData().size() > 0) {
            DebugLogger.e(TAG, "FCM Message data payload: " + remoteMessage.getData());
            DebugLogger.e(TAG, "FCM Message data payload: " + remoteMessage.getData().get("custom_notification"));
            if (remoteMessage.getData().get("custom_notification") != null) {
                getJsonParsing(remoteMessage.getData().get("custom_notification"));
            }
        }

        if (remoteMessage.getNotification() != null) {
            DebugLogger.d(TAG, "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String pushToken) {
        DebugLogger.e("song", "FCM onNewToken");
        DebugLogger.e(TAG, "FCM Refreshed token: " + pushToken);
        // The token is stored before the upload attempt so it is kept even when no MainActivity is
        // alive to send it on.
        getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Const.PREFERENCE_KEY_FCM_TOKEN, pushToken).apply();
        sendRegistrationToServer(pushToken);
    }

    private void sendRegistrationToServer(String pushToken) {
        // When getMainInstance returns null the upload is skipped and the token lives only in
        // preferences.
        if (MainActivity.getMainInstance() != null) {
            MainActivity.getMainInstance().sendFCMTokenToServer(pushToken);
        }
    }

    private void getJsonParsing(String parseStr) {
        JSONObject jObject;
        String title = "";
        String body = "";
        String link = "";
        String image_url = "";
        // getString throws JSONException for a missing key, which stops parsing at that point and
        // leaves later fields as empty strings. For example, a payload with title and body but no
        // "data" object ends with link still "", so no notification is posted.
        try {
            jObject = new JSONObject(parseStr);
            title = jObject.getString("title");
            body = jObject.getString("body");
            JSONObject jo = (JSONObject) jObject.get("data");
            link = jo.getString("pageName");
            DebugLogger.e(TAG, "FCM Link: " + link);
        } catch (JSONException e) {
            e.printStackTrace();
        };

        // Both link and body must be non-empty; title may be blank because sendNotification falls
        // back to the app name.
        if (link.length() > 0 && body.length() > 0) {
            sendNotification(title, body, link, image_url);
        }
    }

    private void sendNotification(String title, String body, String pageUrl, String priority) {
        Intent intent = new Intent(this, SplashActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DebugLogger.e("song", "send noti url: " + pageUrl);
        String url = getString(R.string.home_url);
        if (pageUrl == null || pageUrl.length() < 1) {
            url = getString(R.string.home_url);
        } else {
            url = "http://" + getString(R.string.svr_host) + pageUrl;
        }
        Bundle bundle = new Bundle();
        // The target URL reaches SplashActivity under the FCM_NOTIFICATION_INTENT_URL extra key;
        // any code reading it must use the same key.
        bundle.putString("FCM_NOTIFICATION_INTENT_URL", url);
        intent.putExtras(bundle);

        // The request code is fixed, so FLAG_UPDATE_CURRENT rewrites the extras of the same
        // pending intent on every push. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1234 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Const.FCM_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name));
        // The literal text "null" counts as no title, which covers a JSON null read through
        // getString.
        if (title == null || title.length() < 1 || title.equalsIgnoreCase("null")) {
            notificationBuilder.setContentTitle(getString(R.string.app_name));
        } else {
            notificationBuilder.setContentTitle(title);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so the channel is created just before
        // posting on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notiImportance = NotificationManager.IMPORTANCE_DEFAULT;
            if (priority != null && priority.length() > 0) {
                // Only the exact lowercase "max" raises the importance; any other value, including
                // an empty one, keeps IMPORTANCE_DEFAULT.
                if ("max".equals(priority)) {
                    notiImportance = NotificationManager.IMPORTANCE_MAX;
                }
            }
            NotificationChannel channel = new NotificationChannel(Const.FCM_NOTIFICATION_CHANNEL_ID, "SERI Notification " + Const.APP_NAME, notiImportance);
            notificationManager.createNotificationChannel(channel);
        }

        // The notification ID is constant, so each new push replaces the notification shown before
        // instead of stacking beside it.
        notificationManager.notify(1234 /* ID of notification */, notificationBuilder.build());
    }

}
