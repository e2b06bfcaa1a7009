package com.caltania.diablo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import standin.GameFolderMaker;
import standin.MpqWriter;

/** The materials panel's taken material: the game screen plays its sound from the game's archives. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesMaterialSoundTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetSounds() {
        // SoundFeedback keeps its pool and the sounds asked for in statics.
        for (String name : new String[] {"soundIds", "loadedSoundNames", "requestTimes"})
            ReflectionHelpers.<Map<?, ?>>getStaticField(SoundFeedback.class, name).clear();
        ReflectionHelpers.<Collection<?>>getStaticField(SoundFeedback.class, "loadingSounds").clear();
        ReflectionHelpers.setStaticField(SoundFeedback.class, "gamePool", null);
    }

    @Test
    public void aTakenRuneSoundsInsteadOfShowingItsFileName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        byte[] rune = "RIFF rune".getBytes(StandardCharsets.US_ASCII);
        new MpqWriter().add("data\\global\\sfx\\item\\rune.wav", rune).write(new File(game, "d2sfx.mpq"));
        GameDirs.selectGameDir(activity, game);
        GameScreen screen = new GameScreen(activity, null, null, () -> { });
        screen.loadGame(game, tmp.newFolder("save"), true);

        // What MaterialsPanel.update hands its host once the mod has moved a rune (material 0).
        MaterialsPanel materials = ReflectionHelpers.getField(screen, "materials");
        MaterialsPanel.Host host = ReflectionHelpers.getField(materials, "host");
        host.setCursorText(SkillGrid.soundPathFor(0));

        File cached = new File(activity.getCacheDir(), SoundFeedback.cacheFileName("item\\rune.wav"));
        // The loader thread needs no looper; the clock stays, so the sound is still wanted when it has loaded.
        GameTestSetup.await(() -> !ReflectionHelpers.<Map<?, ?>>getStaticField(SoundFeedback.class, "loadedSoundNames")
                .isEmpty());
        assertArrayEquals(rune, Files.readAllBytes(cached.toPath()));
        SoundPool pool = ReflectionHelpers.getStaticField(SoundFeedback.class, "gamePool");
        shadowOf(pool).notifyPathLoaded(cached.getPath(), true);
        assertTrue("the rune's sound is played", shadowOf(pool).wasPathPlayed(cached.getPath()));
        String shown = ReflectionHelpers.getField(screen, "message");
        assertTrue("no file name on the screen: " + shown, shown == null || !shown.contains("rune.wav"));
        screen.shutdown();
    }
}
