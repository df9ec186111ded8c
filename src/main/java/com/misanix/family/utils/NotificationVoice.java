/*
 * Shows a status-bar notification with a message that opens LoginActivity when tapped, and plays
 * the default notification sound; the two static helpers are independent of each other.
 */
package com.misanix.family.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.misanix.family.activity.LoginActivity;
import com.misanix.family.application.MyApplication;

/**
 * Notification 点击下拉视图
 *
 * */
public class NotificationVoice {
    /**
     * Incremented before each notify, so the first message gets id 1 and each later one a new id,
     * which keeps it from replacing an earlier notification.
     */
    private static int notificationId = 0;
    public static void showNotification(Context context, String msg) {
        // Any exception is swallowed, and then no notification appears.
        try {
            notificationId++;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Intent intent = new Intent(context, LoginActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, so tapping any of them opens LoginActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(false).setTicker("有一条新消息").setContentTitle("东电微校家长端").setContentText(msg).setSmallIcon(context.getApplicationInfo().icon);
            // The manager is stored in MyApplication's static field before being used here.
            MyApplication.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            MyApplication.notificationManager.notify(notificationId, builder.build());
        }catch (Exception e){

        }
    }

     public static void ring(Context context){
           MediaPlayer player = new MediaPlayer();
           try{
               Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
               player.setDataSource(context,ringtone);
               AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
               // Plays the default notification sound only when the notification stream volume is
               // not zero. The player is released when the sound ends, or at once when it is not
               // played.
               if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)!=0){
                   player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                   player.setLooping(false);
                   // Prepares synchronously, so start only runs once the sound is ready; a failure
                   // here lands in the catch, which releases the player.
                   player.prepare();//同步缓存
                   player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                       @Override
                       public void onCompletion(MediaPlayer mp) {
                           mp.release();
                       }
                   });
                   player.start();
               }else{
                   player.release();
               }
           }catch (Exception e){
               player.release();
           }
     }
}
