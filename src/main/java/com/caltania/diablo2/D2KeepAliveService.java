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

/**
 * Foreground service that keeps the game process alive in the background. Its notification
 * returns to the game and offers an exit action.
 */
public class D2KeepAliveService extends Service {
    private static final String CHANNEL_ID = "d2_game";

    /** Channel IDs of older builds, deleted so no duplicate channel stays behind. */
    private static final String[] LEGACY_CHANNEL_IDS = {
            "caltania_foreground_service",
            "d2_background",
    };
    private static final int NOTIFICATION_ID = 2;

    private static volatile boolean running;
    private static volatile boolean paused;

    private Notification buildNotification(boolean paused) {
        // Called on every build, so the channel name and description follow the current locale.
        recreateChannels(this);

        // FLAG_IMMUTABLE is required when targeting Android 12+. UPDATE_CURRENT refreshes the
        // extras of an existing intent.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, D2LaunchActivity.class), flags);

        // Asks the launch activity to save and exit.
        Intent exitIntent = new Intent(this, D2LaunchActivity.class)
                .setAction("at.d2android.action.SAVE_AND_EXIT")
                .putExtra("d2_save_and_exit", true);
        // Request code 1 keeps this separate from the open intent, which uses code 0.
        PendingIntent exit = PendingIntent.getActivity(this, 1, exitIntent, flags);

        // Only the label depends on these settings; the exit intent is the same either way.
        boolean canExit = LaunchSettings.isMod(this)
                && LaunchSettings.isPlugy(this)
                && LaunchSettings.isAutosave(this);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Diablo II")
                .setContentText(LocaleUtils.getString(this, paused
                        ? R.string.d2_status_paused : R.string.d2_status_running))
                .setSmallIcon(R.drawable.icon_monochrome)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                // Cannot be swiped away while the game runs.
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(open)
                .addAction(0, LocaleUtils.getString(this, canExit
                        ? R.string.d2_action_save_exit : R.string.d2_action_exit), exit)
                .build();
    }

    /** Deletes the channels of older builds and (re)creates the silent game channel. */
    public static void recreateChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        for (String legacyId : LEGACY_CHANNEL_IDS) {
            if (manager.getNotificationChannel(legacyId) != null) {
                manager.deleteNotificationChannel(legacyId);
            }
        }

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                LocaleUtils.getString(context, R.string.d2_channel_keepalive),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(LocaleUtils.getString(context, R.string.d2_channel_keepalive_desc));
        // No sound and no vibration, so status updates stay silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        // VISIBILITY_PUBLIC shows the full notification on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /** Restarts the service with its last paused state if it is running. */
    public static void restartIfRunning(Context context) {
        if (running) start(context, paused);
    }

    public static void start(Context context, boolean paused) {
        Intent intent = new Intent(context, D2KeepAliveService.class).putExtra("paused", paused);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException e) {
            // Foreground starts may be refused from the background -- keep-alive is best-effort.
            Log.w("D2KeepAlive", "cannot start the keep-alive service", e);
        }
    }

    public static void stop(Context context) {
        // Cleared before stopping, so a later restartIfRunning does not bring the service back.
        running = false;
        context.stopService(new Intent(context, D2KeepAliveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean paused = intent != null && intent.getBooleanExtra("paused", false);
        Notification notification = buildNotification(paused);
        // running is set even if startForeground fails below, so restartIfRunning still restarts
        // the service.
        running = true;
        D2KeepAliveService.paused = paused;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the type passed here must match the one declared for the service
                // in the manifest.
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // The game goes on without the foreground state.
            Log.w("D2KeepAlive", "startForeground failed", e);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Removing the task from the recents ends the game: logs it, removes the notification
     * and kills the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("D2KeepAlive", "task removed, ending the game");
        // Logged first because killProcess below ends the process and does not return.
        ExitReporter.log(ExitMessages.buildRecentAppsMessage(GuestProcessManager.isRunning()));
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
