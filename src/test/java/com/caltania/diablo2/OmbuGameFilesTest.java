package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The game files come from the (stand-in) Ombu server, are checked, and a bad one is refused. */
@RunWith(RobolectricTestRunner.class)
public class OmbuGameFilesTest {
    @Rule public final GameTestSetup.OmbuServer server = new GameTestSetup.OmbuServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> percents = new ArrayList<>();

    @Test
    public void installsVerifiesAndMakesTheGamePlayable() {
        assertFalse(OmbuServerUpdater.listMissingFiles(context).isEmpty());

        String error = OmbuServerUpdater.downloadGameFiles(context, (m, p) -> percents.add(p), false);

        assertEquals("", error);
        assertTrue(percents.contains(100));
        assertTrue(OmbuServerUpdater.listMissingFiles(context).isEmpty());
        assertEquals("", OmbuServerUpdater.verifyGameFiles(context, (m, p) -> { }));
        assertTrue(OmbuServerUpdater.isGameExeValid(context));
        File dir = OmbuServerUpdater.getServerDirectory(context);
        assertTrue(new File(dir, "d2data.mpq").isFile());
        // The music is audio: only the full install brings it.
        assertFalse(new File(dir, "d2music.mpq").exists());
        assertTrue(OmbuServerUpdater.getExpansionSizeDifference() > 0);
    }

    @Test
    public void refusesAFileThatDoesNotMatchTheList() throws Exception {
        try (RandomAccessFile mpq = new RandomAccessFile(new File(server.served, "juego/d2exp.mpq"), "rw")) {
            mpq.seek(100);
            mpq.write(mpq.read() ^ 0xFF);
        }

        String error = OmbuServerUpdater.downloadGameFiles(context, (m, p) -> { }, false);

        assertTrue(error, error.startsWith("d2exp.mpq llegó dañado"));
        File dir = OmbuServerUpdater.getServerDirectory(context);
        assertFalse(new File(dir, "d2exp.mpq").exists());
        assertFalse(new File(dir, "d2exp.mpq.part").exists());
        assertTrue(OmbuServerUpdater.listMissingFiles(context).contains("d2exp.mpq"));
    }

    @Test
    public void verificationDropsAChangedFileAndAWrongGameExeIsNoticed() throws Exception {
        assertEquals("", OmbuServerUpdater.downloadGameFiles(context, (m, p) -> { }, false));
        File dir = OmbuServerUpdater.getServerDirectory(context);
        standin.GameFolderMaker.writeGameExe(new File(dir, "Game.exe"), 1, 0, 13, 64);

        assertFalse(OmbuServerUpdater.isGameExeValid(context));
        String error = OmbuServerUpdater.verifyGameFiles(context, (m, p) -> { });
        assertTrue(error, error.startsWith("El archivo Game.exe está dañado"));
        assertEquals(List.of("Game.exe"), OmbuServerUpdater.listMissingFiles(context));
    }
}
