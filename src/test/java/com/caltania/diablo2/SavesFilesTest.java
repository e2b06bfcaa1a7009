package com.caltania.diablo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Save files: backup zip, import (and recovery after a cut-off import), repair, delete/restore, list, lock. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavesFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1.13 .d2s of the given header values with a correct checksum. */
    static byte[] d2s(String name, int classId, int level, int flags, int progress, int filler) {
        byte[] b = new byte[200];
        put(b, 0, 0xAA55AA55);
        put(b, 4, 0x60);
        put(b, 8, b.length);
        byte[] n = name.getBytes();
        System.arraycopy(n, 0, b, 20, n.length);
        b[36] = (byte) flags;
        b[37] = (byte) progress;
        b[40] = (byte) classId;
        b[43] = (byte) level;
        b[168] = (byte) 0x80;
        b[199] = (byte) filler;
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            int v = i >= 12 && i < 16 ? 0 : b[i] & 0xFF;
            sum = ((sum << 1) | (sum >>> 31)) + v;
        }
        put(b, 12, sum);
        return b;
    }

    private static void put(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (8 * i));
    }

    private static File write(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static List<String> zipNames(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void backsUpOnlySaveFilesIntoTheDownloadFolder() throws Exception {
        File save = tmp.newFolder("save");
        write(save, "Hero.d2s", d2s("Hero", 0, 10, 0x20, 0, 1));
        write(save, "Hero.key", new byte[]{1});
        write(save, "notes.txt", new byte[]{1});
        File zip = D2SaveFiles.exportBackup(save, "vor-Laden");
        assertNotNull(zip);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Sicherungen"), zip.getParentFile());
        assertTrue(zip.getName().startsWith("Sicherung-vor-Laden-"));
        List<String> names = zipNames(zip);
        assertTrue(names.contains("Hero.d2s") && names.contains("Hero.key"));
        assertFalse(names.contains("notes.txt"));
        // A folder without saves leaves no zip behind.
        assertEquals(null, D2SaveFiles.exportBackup(tmp.newFolder("empty"), "vor-Laden"));
        // A save over 8 MiB stops the backup, and no cut-off zip is left among the backups.
        write(tmp.newFolder("big"), "Big.d2s", new byte[8 * 1024 * 1024 + 1]);
        String[] before = zip.getParentFile().list();
        try {
            D2SaveFiles.exportBackup(new File(tmp.getRoot(), "big"), "vor-Mod");
            fail("a save over 8 MiB was backed up");
        } catch (D2SaveFiles.SaveException expected) {
            assertArrayEquals(before, zip.getParentFile().list());
        }
    }

    private static byte[] zipOf(String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(data[i]);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void importReplacesTheCharacterAndACutOffImportRecoversWhole() throws Exception {
        byte[] oldSave = d2s("Hero", 0, 5, 0x20, 0, 1);
        byte[] newSave = d2s("Hero", 0, 30, 0x20, 0, 2);
        byte[] zip = zipOf(new String[]{"x/Hero.d2s", "x/backup/Hero.d2s", "x/readme.txt"},
                new byte[][]{newSave, oldSave, {1}});
        for (int cut = 0; ; cut++) {
            File save = tmp.newFolder("import" + cut);
            write(save, "Hero.d2s", oldSave);
            write(save, "Hero.ma0", new byte[]{7});
            D2SaveFiles.failAfter = cut;
            try {
                assertEquals(1, D2SaveFiles.importZip(new ByteArrayInputStream(zip), save));
                D2SaveFiles.failAfter = -1;
                // The whole import went through: the old character's other files are gone.
                assertArrayEquals(newSave, Files.readAllBytes(new File(save, "Hero.d2s").toPath()));
                assertArrayEquals(new String[]{"Hero.d2s"}, save.list());
                break;
            } catch (Error cutOff) {
                D2SaveFiles.failAfter = -1;
            }
            assertTrue(D2SaveFiles.recoverImport(save));
            byte[] now = Files.readAllBytes(new File(save, "Hero.d2s").toPath());
            // Old character whole, or new character whole; never a mix, never leftovers.
            if (new File(save, "Hero.ma0").exists()) {
                assertArrayEquals(oldSave, now);
                assertEquals(2, save.list().length);
            } else {
                assertArrayEquals(newSave, now);
                assertEquals(1, save.list().length);
            }
        }
        try {
            D2SaveFiles.importZip(new ByteArrayInputStream(zipOf(new String[]{"a.key"}, new byte[][]{{1}})),
                    tmp.newFolder("none"));
            fail();
        } catch (Exception e) {
            assertEquals(D2SaveFiles.SaveException.ErrorCode.NO_CHARACTER, ((D2SaveFiles.SaveException) e).type);
        }
    }

    @Test
    public void repairsABrokenSaveFromItsNewestSoftcoreBackup() throws Exception {
        File save = tmp.newFolder("save");
        byte[] broken = d2s("Hero", 0, 20, 0x20, 0, 3);
        broken[199] ^= 1;
        write(save, "Hero.d2s", broken);
        byte[] older = d2s("Hero", 0, 18, 0x20, 0, 4);
        byte[] newer = d2s("Hero", 0, 19, 0x20, 0, 5);
        write(save, "backup/Hero_20240101_100000/Hero.d2s", older);
        write(save, "backup/Hero_20240102_100000/Hero.d2s", newer);
        write(save, "backup/Hero_20240102_100000/Hero.d2x", new byte[]{9});
        // A hardcore character is only reported.
        byte[] hcBroken = d2s("Hardy", 1, 20, 0x24, 0, 3);
        hcBroken[199] ^= 1;
        write(save, "Hardy.d2s", hcBroken);
        write(save, "backup/Hardy_20240101_100000/Hardy.d2s", d2s("Hardy", 1, 19, 0x24, 0, 6));

        // Results that an earlier test's scan left pending in this process are not this scan's.
        SaveRepairer.takePendingResults();
        List results = SaveRepairer.scanSaves(save);
        assertEquals(2, results.size());
        assertEquals(SaveRepairer.ResultStatus.CHARACTER_HARDCORE, ((SaveRepairer.SaveResult) results.get(0)).status);
        SaveRepairer.SaveResult hero = (SaveRepairer.SaveResult) results.get(1);
        assertEquals(SaveRepairer.ResultStatus.CHARACTER_RESTORED, hero.status);
        assertEquals("20240102_100000", hero.source);
        assertArrayEquals(newer, Files.readAllBytes(new File(save, "Hero.d2s").toPath()));
        assertTrue(new File(save, "Hero.d2x").isFile());
        assertFalse(D2SaveFiles.isValidSaveFile(new File(save, "Hardy.d2s")));
        assertEquals(results, SaveRepairer.takePendingResults());
        assertTrue(SaveRepairer.takePendingResults().isEmpty());
    }

    @Test
    public void deletesToTheTrashRestoresAndPurges() throws Exception {
        File save = tmp.newFolder("save");
        byte[] hero = d2s("Hero", 4, 12, 0x20, 0, 1);
        write(save, "Hero.d2s", hero);
        write(save, "Hero.key", new byte[]{1, 2});
        write(save, "backup/Hero_20240101_100000/Hero.d2s", hero);
        write(save, "Other.d2s", d2s("Other", 1, 3, 0x20, 0, 1));
        long now = System.currentTimeMillis();

        File zip = SessionModel.deleteCharacter(save, "Hero", now);
        assertFalse(new File(save, "Hero.d2s").exists());
        assertFalse(new File(save, "Hero.key").exists());
        assertTrue(new File(save, "Other.d2s").exists());
        assertEquals(1, SessionModel.listRecentDeleted(save, now).size());
        assertEquals(0, SessionModel.listExpiredDeleted(save, now).size());
        assertEquals(1, SessionModel.listExpiredDeleted(save, now + 4L * 24 * 3600 * 1000).size());

        SessionModel.restoreFromZip(save, zip);
        assertArrayEquals(hero, Files.readAllBytes(new File(save, "Hero.d2s").toPath()));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(save, "Hero.key").toPath()));
        assertTrue(new File(save, "backup/Hero_20240101_100000/Hero.d2s").isFile());
        assertFalse(zip.exists());

        // Purge: the trash zip moves to the public backup folder.
        zip = SessionModel.deleteCharacter(save, "Hero", now);
        File moved = SessionModel.moveToDeleted(zip, tmp.newFolder("public"));
        assertTrue(moved.isFile());
        assertFalse(zip.exists());
    }

    @Test
    public void listsCharactersWithClassLevelAndDifficulty() throws Exception {
        File save = tmp.newFolder("save");
        // Sorceress (class byte 1), level 42, expansion, progression 10 = Hell open.
        write(save, "Zara.d2s", d2s("Zara", 1, 42, 0x20, 10, 1));
        write(save, "Wrong.d2s", d2s("Other", 4, 3, 0x20, 0, 1));
        List<SaveFiles.SaveInfo> list = SaveFiles.listSaves(save);
        assertEquals(2, list.size());
        SaveFiles.SaveInfo zara = list.get(0).charName.equals("Zara") ? list.get(0) : list.get(1);
        assertEquals(1, zara.classId);
        assertEquals(42, zara.level);
        assertEquals(2, zara.getMaxAct());
        assertEquals(SaveFiles.SaveStatus.NONE, zara.getStatus());
        SaveFiles.SaveInfo wrong = list.get(0) == zara ? list.get(1) : list.get(0);
        assertEquals(SaveFiles.SaveStatus.NAME_NOT_FILE, wrong.getStatus());
    }

    @Test
    public void folderLockKeepsOtherAppsOutUntilUnlocked() throws Exception {
        File game = tmp.newFolder("game");
        FolderLock.LockStatus mine = FolderLock.acquire("com.caltania.diablo2", "D2", game, "game");
        assertFalse(mine.held);
        // Another app variant sees the folder as held by us.
        FolderLock.LockStatus other = FolderLock.peek(new File(D2SaveFiles.findSaveDir(game), ".d2android-lock"), "com.other.app",
                System.currentTimeMillis());
        assertTrue(other.held);
        FolderLock.unlock(game);
        assertFalse(FolderLock.peek(new File(D2SaveFiles.findSaveDir(game), ".d2android-lock"), "com.other.app",
                System.currentTimeMillis()).held);
    }
}
