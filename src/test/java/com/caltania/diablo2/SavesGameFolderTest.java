package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import standin.GameFolderMaker;

/** The game-folder check with the shipped checksum list, on folders made by the stand-in maker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavesGameFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private GameInstallValidator validator() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getAssets().open("checksums-113d.txt")) {
            Map hashes = GameInstallValidator.parseHashList(in);
            return new GameInstallValidator(hashes);
        }
    }

    private File game() throws Exception {
        File dir = tmp.newFolder();
        GameFolderMaker.make(dir);
        return dir;
    }

    @Test
    public void acceptsTheGameFolderAndItsParent() throws Exception {
        File dir = game();
        GameInstallValidator.ValidationResult result = validator().validate(dir);
        assertEquals(GameInstallValidator.ValidationStatus.OK, result.status);
        assertEquals("1.13d", result.detail);
        // A parent whose only child holds Game.exe reports that child.
        result = validator().validate(dir.getParentFile());
        assertEquals(GameInstallValidator.ValidationStatus.OK, result.status);
        assertEquals(dir, result.dir);
    }

    @Test
    public void refusesChangedMissingAndOtherVersions() throws Exception {
        File changed = game();
        try (RandomAccessFile f = new RandomAccessFile(new File(changed, "D2Net.dll"), "rw")) {
            f.seek(2);
            f.write('x');
        }
        GameInstallValidator.ValidationResult result = validator().validate(changed);
        assertEquals(GameInstallValidator.ValidationStatus.MODIFIED, result.status);
        assertEquals("D2Net.dll", result.detail);

        File missing = game();
        new File(missing, "d2exp.mpq").delete();
        result = validator().validate(missing);
        assertEquals(GameInstallValidator.ValidationStatus.MISSING, result.status);
        assertEquals("d2exp.mpq", result.detail);

        File older = game();
        GameFolderMaker.writeGameExe(new File(older, "Game.exe"), 1, 0, 13, 60);
        result = validator().validate(older);
        assertEquals(GameInstallValidator.ValidationStatus.WRONG_VERSION, result.status);
        assertEquals("1.13c", result.detail);

        File locked = game();
        new File(locked, "save").createNewFile();
        assertEquals(GameInstallValidator.ValidationStatus.NOT_WRITABLE, validator().validate(locked).status);

        assertEquals(GameInstallValidator.ValidationStatus.NOT_A_GAME_DIR, validator().validate(tmp.newFolder()).status);
    }

    @Test
    public void mapsPickedFolderTreesToPaths() {
        String ext = "com.android.externalstorage.documents";
        assertEquals("/sdcard/Download/D2Android/Diablo2",
                app.archive.DocumentPaths.resolveDocumentPath(ext, "primary:Download/D2Android/Diablo2", "/sdcard"));
        assertEquals("/storage/1A2B-3C4D/Games",
                app.archive.DocumentPaths.resolveDocumentPath(ext, "1A2B-3C4D:Games", "/sdcard"));
        assertEquals("/sdcard/Download/D2",
                app.archive.DocumentPaths.resolveDocumentPath("com.android.providers.downloads.documents",
                        "raw:/sdcard/Download/./D2", "/sdcard"));
        // A tree that climbs out, an unknown volume or another provider gives no path.
        assertEquals(null, app.archive.DocumentPaths.resolveDocumentPath(ext, "primary:Download/../..", "/sdcard"));
        assertEquals(null, app.archive.DocumentPaths.resolveDocumentPath(ext, "usb:Games", "/sdcard"));
        assertEquals(null, app.archive.DocumentPaths.resolveDocumentPath("com.example.docs", "primary:x", "/sdcard"));
    }
}
