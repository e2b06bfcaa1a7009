package com.caltania.diablo2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 1, 2, 5: the start screen prepares the runtime, installs the game from the local server, and JUGAR stops at the lock. */
@RunWith(RobolectricTestRunner.class)
public class OmbuStartScreenTest {
    @Rule public final GameTestSetup.OmbuServer server = new GameTestSetup.OmbuServer();

    @Test
    public void preparesInstallsAndIsStoppedByTheLock() throws Exception {
        OmbuInicioActivity activity = Robolectric.buildActivity(OmbuInicioActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(texts(root).toString(), texts(root).contains("OMBUSERVER"));

        waitFor(() -> texts(root).contains("INSTALAR EL JUEGO"), 60000);
        assertFalse(texts(root).contains("JUGAR"));

        click(root, "INSTALAR EL JUEGO");
        waitFor(() -> texts(root).contains("JUGAR"), 60000);

        click(root, "JUGAR");
        waitFor(() -> texts(root).toString().contains("código"), 60000);
        assertTrue(texts(root).contains("Esta copia de OmbuServer fue modificada"));

        click(root, "ALTO");
        org.junit.Assert.assertEquals(2, Box64Tuning.getPerformanceLevel(activity));

        click(root, "Borrar archivos del juego");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(root).contains("INSTALAR EL JUEGO"), 60000);
        assertFalse(OmbuServerUpdater.getServerDirectory(activity).exists());
    }

    @Test
    public void keepAliveServiceShowsItsNotificationThatReopensTheGame() {
        OmbuServicio service = Robolectric.buildService(OmbuServicio.class).create().startCommand(0, 1).get();
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue(shown != null);
        org.junit.Assert.assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        org.junit.Assert.assertEquals("ombu_juego", shown.getChannelId());
        android.content.Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        org.junit.Assert.assertEquals(OmbuJuegoActivity.class.getName(), reopen.getComponent().getClassName());
    }

    private static void click(View root, String text) {
        View target = find(root, text);
        // The option cards hold the title as a child; the card carries the click.
        while (target != null && !target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            for (String line : text.split("\n")) if (!line.isEmpty()) out.add(line);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
