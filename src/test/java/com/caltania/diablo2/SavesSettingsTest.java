package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The settings store: play-style config text, launch arguments per mod, mod import/select/remove. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavesSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playStyleConfigFollowsPresetAndOverrides() {
        LaunchSettings.applyPreset(context, "classic");
        assertEquals("# D2Android Spielweise\r\nversion=1\r\n1=0\r\n2=0\r\n3=0\r\n9=0\r\n10=0\r\n4=0\r\n5=0\r\n6=0\r\n7=0\r\n",
                LaunchSettings.getSettingsSummary(context));
        LaunchSettings.setOverride(context, SkillSettings.QUALITY, 2);
        LaunchSettings.setOverride(context, SkillSettings.LADDER, 1);
        assertTrue(LaunchSettings.hasOverrides(context));
        String text = LaunchSettings.getSettingsSummary(context);
        assertTrue(text, text.contains("\r\n1=2\r\n") && text.endsWith("\r\n7=1\r\n"));
        // Setting the preset's own default again drops the override.
        LaunchSettings.setOverride(context, SkillSettings.QUALITY, 0);
        LaunchSettings.setOverride(context, SkillSettings.LADDER, 0);
        assertFalse(LaunchSettings.hasOverrides(context));
        // Choosing a preset drops every override: enhanced defaults apply.
        LaunchSettings.setOverride(context, SkillSettings.RUNES, 1);
        LaunchSettings.applyPreset(context, "enhanced");
        assertEquals("enhanced", LaunchSettings.getSwPreset(context));
        assertTrue(LaunchSettings.getSettingsSummary(context).contains("\r\n3=2\r\n"));
    }

    @Test
    public void damageStyleFallsBackToTheOldSwitch() {
        assertEquals(2, LaunchSettings.getDamageStyle(context));
        LaunchSettings.setBool(context, "damageNumbers", false);
        assertEquals(0, LaunchSettings.getDamageStyle(context));
        LaunchSettings.setInt(context, "damageStyle", 1);
        assertEquals(1, LaunchSettings.getDamageStyle(context));
        LaunchSettings.setInt(context, "damageStyle", 7);
        assertEquals(2, LaunchSettings.getDamageStyle(context));
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("made up " + name).getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void importsSelectsAndRemovesAModWithItsOwnArguments() throws Exception {
        List<Integer> phases = new ArrayList<>();
        ModIds.ModEntry mod = StoragePaths.importArchive(new ByteArrayInputStream(
                        zip("My Mod/data/global/excel/armor.txt", "My Mod/readme.txt", "other/x.txt")),
                "My Mod.zip", (phase, done, total) -> phases.add(phase));
        assertEquals("My-Mod", mod.modId);
        assertEquals("My Mod", mod.name);
        assertTrue(mod.txt && mod.direct && !mod.inventory);
        assertEquals(2, mod.fileCount);
        assertTrue(new File(mod.filesDir(), "data/global/excel/armor.txt").isFile());
        assertTrue(phases.contains(0) && phases.contains(1) && phases.contains(2));
        assertEquals(1, StoragePaths.list().size());
        assertNull(StoragePaths.currentMod(context));
        assertEquals("-3dfx", LaunchSettings.getLaunchArgs(context));

        StoragePaths.select(context, mod.modId);
        assertEquals(mod.modId, StoragePaths.currentMod(context).modId);
        // The mod's own defaults: it has a data folder and excel .txt files.
        assertEquals("-3dfx -direct -txt", LaunchSettings.getLaunchArgs(context));
        LaunchSettings.setArgsFree(context, "-w bad;arg -txt");
        assertEquals("-3dfx -direct -txt -w", LaunchSettings.getLaunchArgs(context));
        assertEquals(mod.saveDir(), StoragePaths.getCharacterDir(context, new File("/nowhere")));

        StoragePaths.select(context, null);
        assertEquals("-3dfx", LaunchSettings.getLaunchArgs(context));
        StoragePaths.select(context, mod.modId);
        StoragePaths.remove(context, StoragePaths.currentMod(context));
        assertNull(StoragePaths.currentMod(context));
        assertTrue(StoragePaths.list().isEmpty());
        assertFalse(mod.root.exists());
    }

    @Test
    public void refusesAModWithProgramsAndLeavesNothing() throws Exception {
        try {
            StoragePaths.importArchive(new ByteArrayInputStream(zip("data/global/excel/a.txt", "data/cheat.dll")),
                    "Bad.zip", (phase, done, total) -> { });
            fail();
        } catch (ArchiveExtractor.ArchiveException e) {
            assertEquals(ArchiveExtractor.ErrorCode.CODE, e.code);
        }
        assertTrue(StoragePaths.list().isEmpty());
        assertEquals(0, StoragePaths.getModsDir().list().length);
    }

    @Test
    public void writesPlugYFilesFromTheSettingsAndRemovesThemWhenOff() throws Exception {
        File dir = new File(context.getCacheDir(), "run");
        dir.mkdirs();
        LaunchSettings.setOverride(context, SkillSettings.RESPEC, 1);
        LaunchSettings.setBool(context, "plugyAlwaysRegenMapInSP", true);
        LaunchSettings.setBigStash(context, true);
        LaunchSettings.setOverride(context, SkillSettings.SHARED, 0);
        PlugYConfig.install(context, dir, true);
        assertTrue(new File(dir, "PlugY.dll").isFile());
        assertTrue(new File(dir, "PlugY/LocalizedStrings.ini").isFile());
        String ini = new String(java.nio.file.Files.readAllBytes(new File(dir, "PlugY.ini").toPath()), "UTF-8");
        assertTrue(ini.contains("\r\nActiveStatsUnassignment=1\r\n"));
        assertTrue(ini.contains("\r\nAlwaysRegenMapInSP=1\r\n"));
        assertTrue(ini.contains("\r\nActiveBigStash=1\r\n"));
        // The shared stash (and its gold) follow the play-style setting, here switched off.
        assertTrue(ini.contains("\r\nActiveSharedStash=0\r\n"));
        assertTrue(LaunchSettings.isRespecStarted(context));

        PlugYConfig.install(context, dir, false);
        assertFalse(new File(dir, "PlugY.dll").exists());
        assertFalse(LaunchSettings.isRespecStarted(context));
    }

    @Test
    public void laysAnImportedModOverTheGameDataAndTakesItAwayAgain() throws Exception {
        ModIds.ModEntry mod = StoragePaths.importArchive(new ByteArrayInputStream(
                zip("Data/Global/Excel/armor.txt")), "Over.zip", (phase, done, total) -> { });
        File game = new File(context.getCacheDir(), "game");
        File ui = new File(game, "data/global/ui/panel.dc6");
        ui.getParentFile().mkdirs();
        java.nio.file.Files.write(ui.toPath(), new byte[]{1});
        File run = new File(context.getCacheDir(), "run-mod");
        run.mkdirs();
        List<String> top = ModOverlay.mergeMod(run, mod.filesDir(), game, mod.cacheDir(), mod.modId, name -> false);
        assertEquals(java.util.Collections.singletonList("data"), top);
        // The mod's file is in the lower-cased data tree, the game's other data is linked in.
        assertTrue(new File(run, "data/global/excel/armor.txt").isFile());
        assertTrue(new File(run, "data/global/ui/panel.dc6").isFile());
        assertTrue(new File(run, "d2android-overlay.list").isFile());

        ModOverlay.applyOverlay(run, id -> mod.cacheDir());
        assertFalse(new File(run, "data").exists());
        assertFalse(new File(run, "d2android-overlay.list").exists());
        assertTrue(ui.isFile());
    }
}
