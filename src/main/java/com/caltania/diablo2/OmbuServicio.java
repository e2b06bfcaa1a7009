/*
 * Keeps the game session alive in the background as a foreground service. The game activity starts
 * and stops it through the two static helpers. onStartCommand posts a quiet, ongoing notification
 * that reopens the game activity, and removing the task from recents kills all of the app's
 * processes.
 */
package com.caltania.diablo2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

// Servicio en primer plano que mantiene el juego abierto mientras el usuario
// usa otra app.
public class OmbuServicio extends Service {

    private static final String OMBU_SERVICE_CHANNEL_ID = "ombu_juego";
    private static final int OMBU_SERVICE_NOTIFICATION_ID = 7;

    /**
     * A failure to start is logged and ignored, so the game launches even without the service.
     */
    static void startOmbuService(Context context) {
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, OmbuServicio.class));
        } catch (RuntimeException cannotStart) {
            Log.w("OmbuServicio", "no se pudo iniciar", cannotStart);
        }
    }

    static void stopOmbuService(Context context) {
        try {
            context.stopService(new Intent(context, OmbuServicio.class));
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created only when missing. An existing channel keeps its stored settings,
        // so later edits to these values do not reach it.
        if (notificationManager != null && notificationManager.getNotificationChannel(OMBU_SERVICE_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(OMBU_SERVICE_CHANNEL_ID, "Juego abierto",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Mantiene el juego conectado mientras usás otra app");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // SINGLE_TOP reuses the game activity when it is already on top instead of stacking a new
        // one. NEW_TASK allows the start from the service's context.
        Intent openGameIntent = new Intent(this, OmbuJuegoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openGameIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, OMBU_SERVICE_CHANNEL_ID)
                .setContentTitle("OmbuServer")
                .setContentText("El juego sigue abierto. Tocá para volver.")
                .setSmallIcon(R.drawable.ic_game)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build();
        try {
            // From API 29 the service declares the media playback type when it goes foreground. A
            // failure is only logged, and the method still returns normally.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(OMBU_SERVICE_NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(OMBU_SERVICE_NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException cannotStart) {
            Log.w("OmbuServicio", "startForeground falló", cannotStart);
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // someone starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // el usuario quitó la app de recientes: apagar todo
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        OmbuJuegoActivity.killOtherProcesses();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
