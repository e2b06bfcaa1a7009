package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FolderHttpServer;

/** The daily update check against the local stand-in of the releases server (installed app: 1.0). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceUpdateCheckTest {

    private static final String LATEST = "repos/example-dev/D2Android-Releases/releases/latest";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FolderHttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new FolderHttpServer(tmp.getRoot(), 0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("d2_updates", Context.MODE_PRIVATE).edit()
                .putString("releasesUrl", server.getBaseUrl() + "/" + LATEST).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void publish(String tag, boolean prerelease) throws Exception {
        File file = new File(tmp.getRoot(), LATEST);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":" + prerelease
                + ",\"html_url\":\"https://github.com/example-dev/D2Android-Releases/releases/tag/" + tag + "\""
                + ",\"body\":\"- Neu: Truhe\\r\\n- Fix: Absturz\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** One check as the launcher starts it; waits for its thread. */
    private void check() throws InterruptedException {
        context.getSharedPreferences("d2_updates", Context.MODE_PRIVATE).edit().remove("lastCheck").commit();
        UpdateChecker.maybeCheckInBackground(context);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("update check".equals(thread.getName())) thread.join(10_000);
        }
    }

    @Test
    public void aNewerReleaseIsOfferedUntilMarkedLater() throws Exception {
        publish("v1.2", false);
        check();
        UpdateUtils.ReleaseInfo update = UpdateChecker.getPendingUpdate(context);
        assertEquals("v1.2", update.tag);
        assertEquals("https://github.com/example-dev/D2Android-Releases/releases/tag/v1.2", update.url);
        assertEquals("\u2022 Neu: Truhe\n\u2022 Fix: Absturz", UpdateUtils.truncateNotes(update.body, 4));
        // the check runs once a day
        assertTrue(!UpdateUtils.isCheckDue(context.getSharedPreferences("d2_updates", Context.MODE_PRIVATE)
                .getLong("lastCheck", 0), System.currentTimeMillis()));

        UpdateChecker.markLater(context, update);
        assertNull(UpdateChecker.getPendingUpdate(context));
    }

    @Test
    public void sameVersionPrereleaseAndServerDownOfferNothingNew() throws Exception {
        publish("v1.0", false);
        check();
        assertNull(UpdateChecker.getPendingUpdate(context));

        publish("v2.0", true);
        check();
        assertNull(UpdateChecker.getPendingUpdate(context));

        publish("v1.1", false);
        check();
        server.close();
        check();
        // the failed check keeps the release found before
        assertEquals("v1.1", UpdateChecker.getPendingUpdate(context).tag);
    }
}
