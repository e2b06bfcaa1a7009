package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The keep-alive notification while a game runs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceKeepAliveTest {

    @Test
    public void startedServiceShowsTheGameNotificationAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        D2KeepAliveService.start(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(D2KeepAliveService.class.getName(), started.getComponent().getClassName());

        D2KeepAliveService service = Robolectric.buildService(D2KeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("d2_game", notification.getChannelId());
        assertEquals(app.getString(R.string.d2_status_paused),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // the exit action asks the launcher to save and exit
        Intent exit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("at.d2android.action.SAVE_AND_EXIT", exit.getAction());
        assertEquals(D2LaunchActivity.class.getName(), exit.getComponent().getClassName());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("d2_game"));

        D2KeepAliveService.stop(app);
        assertEquals(D2KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
