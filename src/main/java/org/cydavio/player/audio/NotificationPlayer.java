/*
 * Builds and shows the media-control notification for SERIAudioService. Each update cancels any
 * builder task still running and starts a new AsyncTask. Its onPreExecute, on the main thread,
 * builds the remote view and creates the channel. The first time, it also promotes the service to
 * the foreground. Its doInBackground builds the notification, sets the play/pause icon and text,
 * and starts the thumbnail load. Its onPostExecute posts the result. The notification id 1212 is
 * shared by startForeground, notify and the Glide target, so all of them update one notification.
 * The isForeground flag links updates with removeNotificationPlayer.
 */
package org.cydavio.player.audio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import org.cydavio.R;
import org.cydavio.SERIApplication;
import org.cydavio.activity.MainActivity;
import org.cydavio.log.DebugLogger;
import org.cydavio.utils.Const;

public class NotificationPlayer {

    private NotificationManager mNotificationManager;
    private SERIAudioService mService;
    private NotificationManagerBuilder mNotificationManagerBuilder;

    private boolean isForeground;
    private boolean isPermission = false;

    public NotificationPlayer(SERIAudioService service) {

        // Records at construction whether the FOREGROUND_SERVICE permission is granted.
        if (ContextCompat.checkSelfPermission(SERIApplication.getInstance(), Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED) {
            isPermission = true;
        }

        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void updateNotificationPlayer() {
        // Cancelling the earlier task stops its onPostExecute from running, so an older build
        // cannot post over a newer one.
        cancel();

        mNotificationManagerBuilder = new NotificationManagerBuilder();
        mNotificationManagerBuilder.execute();
    }

    public void toggleNotification() {
        if (mNotificationManagerBuilder != null) {
        }
    }

    public void removeNotificationPlayer() {
        cancel();
        // Passing true also removes the notification. Resetting isForeground makes the next update
        // call startForeground again.
        mService.stopForeground(true);
        isForeground = false;
    }

    /**
     * Builds one notification per update; each instance runs once.
     */
    private class NotificationManagerBuilder extends AsyncTask<Void, Void, Notification> {

        private RemoteViews mCustomRemoteViews;
        private RemoteViews mRemoteViews;
        private NotificationCompat.Builder mNotificationBuilder;
        private PendingIntent mMainPendingIntent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created first because createRemoteView also sets mMainPendingIntent, which the
            // notification below uses as its content intent.
            mRemoteViews = createRemoteView(R.layout.audio_noti_nomal_controller);
            // notification channel setting
            String channelId = Const.AUDIO_NOTIFICATION_CHANNEL_ID;
            // Channels exist only from Android O onward. This one is high importance but silent,
            // with no vibration or sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mNotificationChannel = new NotificationChannel(channelId,
                        Const.APP_NAME, NotificationManager.IMPORTANCE_HIGH);
                mNotificationChannel.enableVibration(false);
                mNotificationChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }

            mNotificationBuilder = new NotificationCompat.Builder(mService, Const.AUDIO_NOTIFICATION_CHANNEL_ID);
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setVibrate(null)
                    .setSound(null)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContent(mRemoteViews);

            Notification notification = mNotificationBuilder.build();
            // Sets priority on the built object for devices older than O, which ignore channels.
            notification.priority = Notification.PRIORITY_MAX;
            notification.contentIntent = mMainPendingIntent;

            // startForeground runs only once per foreground period; later updates reach the same
            // notification through notify in onPostExecute.
            if (!isForeground) {
                isForeground = true;
                mService.startForeground(1212, notification);
            }
        }

        @Override
        protected Notification doInBackground(Void... params) {

            // Sets the view and content intent again before building the notification that is
            // actually posted.
            mNotificationBuilder.setContent(mRemoteViews);

            mNotificationBuilder.setContentIntent(mMainPendingIntent);
            mNotificationBuilder.setPriority(Notification.PRIORITY_MAX);

            Notification notification = mNotificationBuilder.build();
            // The built notification is passed to updateRemoteView so the Glide target can post
            // the thumbnail into that same notification.
            updateRemoteView(mRemoteViews, notification);

            return notification;
        }

        @Override
        protected void onPostExecute(Notification notification) {
            super.onPostExecute(notification);

            try {
                // Uses the same id as startForeground, so it replaces the foreground notification
                // and does not add a second one. Failures are printed and dropped.
                mNotificationManager.notify(1212, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private RemoteViews createRemoteView(int layoutId) {
        	DebugLogger.e("song", "createRemoteView!!!!!!!!!!");
            RemoteViews notificationView = new RemoteViews(mService.getPackageName(), layoutId);

            // Both PendingIntents use request code 0, but their different actions keep them
            // distinct.
            Intent playPauseIntent = new Intent("CYDAVIO_AUDIO_TOGGLE_PLAY");
            Intent closeIntent = new Intent("CYDAVIO_AUDIO_CLOSE");

            PendingIntent playPauseIntentS = PendingIntent.getService(mService, 0, playPauseIntent, 0);
            PendingIntent closeIntentS = PendingIntent.getService(mService, 0, closeIntent, 0);

            // A tap on the notification brings the running MainActivity, with its audio bar, to
            // the front.
            Intent mainIntent = new Intent(mService, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes any
            // activities above it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mMainPendingIntent = PendingIntent.getActivity(mService, 0, mainIntent, 0);
            
            notificationView.setOnClickPendingIntent(R.id.audio_noti_play_pause_btn, playPauseIntentS);
            notificationView.setOnClickPendingIntent(R.id.audio_noti_stop_btn, closeIntentS);

            return notificationView;
        }

        private void updateRemoteView(RemoteViews remoteView, Notification notification) {
        	DebugLogger.e("song", "updateRemoteView 2");

            // Shows the pause icon while playing and the play icon otherwise, so the button shows
            // the action a tap will take.
            if (mService.isPlaying()) {
                remoteView.setImageViewResource(R.id.audio_noti_play_pause_btn, android.R.drawable.ic_media_pause);
            } else {
                remoteView.setImageViewResource(R.id.audio_noti_play_pause_btn, android.R.drawable.ic_media_play);
            }
            
            String title = null;
            String menuName = null;
            String thumbUrl = null;
            // With no current item, the title and menu text are set to null and Glide is given a
            // null thumbnail URL.
            if (mService.getAudioItem() != null) {
	            title = mService.getAudioItem().getTitle();
	            thumbUrl = mService.getAudioItem().getThumbUrl();
	            menuName = mService.getAudioItem().getMenuName();
            }
            remoteView.setTextViewText(R.id.audio_noti_textview_title, title);
            remoteView.setTextViewText(R.id.audio_noti_textview_menuname, menuName);
            
            // glide image loading & notification updated.
            try {
                // Glide loads the bitmap asynchronously, and the target posts the notification
                // again with id 1212 once the image arrives.
                NotificationTarget notificationTarget = new NotificationTarget(
                        SERIApplication.getInstance(),
                        R.id.audio_noti_imageview_thumbnail, remoteView, notification, 1212);
                Glide.with(SERIApplication.getInstance().getApplicationContext())
                        .asBitmap()
                        .load(thumbUrl)
                        .into(notificationTarget);
                DebugLogger.e("song", "noti image load ");
            } catch (Exception e) {
            	DebugLogger.e("song", "noti image load error : " + e.getMessage());
            }
        }
    }

    private void cancel() {
        if (mNotificationManagerBuilder != null) {
            // Passing true interrupts doInBackground if it is running; clearing the field lets the
            // next update start fresh.
            mNotificationManagerBuilder.cancel(true);
            mNotificationManagerBuilder = null;
        }
    }
}
