package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.archive.SaveRecord;
import app.assist.SkillTable;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ModLink;

/** Build guidance (F-key binding), the build chooser and the respec, on the builds of assets/builds.json. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesBuildTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameSession session;

    @After
    public void tearDown() {
        if (session != null) session.close();
    }

    /** A points record (SaveRecord layout): level, free stat/skill points, base stats, levels of skills 36.. */
    static byte[] points(int level, int freeStats, int freeSkills, int str, int dex, int... levelsFrom36) {
        byte[] b = new byte[73];
        b[0] = 72;
        b[3] = 1 | 2 | 4 | 8 | 16; // stats known, available, features 0..2
        b[4] = (byte) level;
        b[5] = (byte) freeStats;
        b[7] = (byte) freeSkills;
        b[9] = (byte) str;
        b[13] = (byte) dex;
        b[17] = 36;
        for (int i = 0; i < levelsFrom36.length; i++) b[19 + i] = (byte) levelsFrom36[i];
        return b;
    }

    /** A state record of a sorceress in a level; key slots F1.. hold the given skills, the rest empty. */
    static byte[] state(int... keySkills) {
        ByteBuffer b = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).put((byte) (0x20 | 0x80)).put((byte) 1).putLong(0).putShort((short) 0);
        b.put((byte) 10).put((byte) 4).putShort((short) 0).putShort((short) 0);
        b.putShort((short) 50).putShort((short) 50).putShort((short) 30).putShort((short) 30);
        b.position(57);
        for (int i = 0; i < 16; i++) b.putShort((short) (i < keySkills.length ? keySkills[i] : 0xFFFF)).put((byte) 0);
        b.putFloat(5100f).putFloat(4800f).putShort((short) 12).put((byte) 1).put((byte) 12).putInt(0).putInt(0).putInt(0);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    /** skills.bin: 66 rows; the sorceress' fire skills with their levels and prerequisites. */
    static SkillTable skills() {
        byte[] b = new byte[4 + 66 * 572];
        b[0] = 66;
        int[][] rows = {{36, 1, 0}, {37, 1, 0}, {43, 6, 0}, {47, 12, 36}, {54, 18, 43}, {56, 24, 47}, {61, 30, 0}};
        for (int[] r : rows) {
            int base = r[0] * 572;
            b[base + 16] = 1;
            b[base + 74] = (byte) 0xFF;
            b[base + 75] = (byte) 0xFF;
            b[base + 374] = (byte) r[1];
            b[base + 386] = (byte) r[2];
        }
        int fireBolt = 36 * 572;
        b[fireBolt + 74] = 58;
        b[fireBolt + 75] = 0;
        b[fireBolt + 398] = (byte) (640 & 0xFF);
        b[fireBolt + 399] = (byte) (640 >> 8);
        SkillTable table = SkillTable.parse(b);
        assertNotNull(table);
        return table;
    }

    private static SaveRecord record(byte[] body) {
        return SaveRecord.parse(body, body.length, 0);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("builds", Context.MODE_PRIVATE);
    }

    @Test
    public void aNewlyLearnedBuildSkillIsBoundToAFreeFKey() throws Exception {
        session = new GameSession();
        session.start();
        File orders = new File(tmp.getRoot(), "orders.txt");
        ModLink mod = new ModLink(session.getPort(), orders, tmp.newFolder("save"));
        mod.startReceiving();
        List<Object> toasts = new ArrayList<>();
        SkillPointsHighlighter guidance = new SkillPointsHighlighter(RuntimeEnvironment.getApplication(), prefs(),
                toasts::add);
        File scenario = new File(tmp.getRoot(), "scenario.txt");
        // Fire Bolt on F1, F2 empty; Fire Ball (47) not learned yet
        Files.write(scenario.toPath(), ("figure Abc 12\nreport 1 " + GameTestSetup.hex(state(36)) + "\nreport 13 "
                + GameTestSetup.hex(points(12, 0, 1, 10, 25, 1, 1)) + "\n").getBytes(StandardCharsets.UTF_8));
        mod.play(scenario);
        GameTestSetup.await(() -> session.getFreshPoints(1500) != null && session.getCharName() != null && session.getGameState() != null);
        guidance.update(session.getGameState(), session, null, false, SystemClock.uptimeMillis());
        // the first point in Fire Ball, a key skill of the sorceress' build
        Files.write(scenario.toPath(), ("report 13 " + GameTestSetup.hex(points(12, 0, 0, 10, 25, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1))
                + "\n").getBytes(StandardCharsets.UTF_8));
        SaveRecord before = session.getFreshPoints(1500);
        mod.play(scenario);
        GameTestSetup.await(() -> session.getFreshPoints(1500) != before);
        guidance.update(session.getGameState(), session, null, false, SystemClock.uptimeMillis());
        GameTestSetup.await(() -> {
            try {
                return orders.exists() && !Files.readAllLines(orders.toPath()).isEmpty();
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // order 35, command 2: skill 47 on F2 (slot 1)
        assertEquals(GameSession.CMD_COMMAND + " 4432414301230000" + "02000000" + "2f000000" + "01000000",
                Files.readAllLines(orders.toPath()).get(0));
        assertTrue(toasts.isEmpty());
    }

    @Test
    public void withAllFourFKeysTakenTheUserIsTold() {
        List<Object> toasts = new ArrayList<>();
        FrameController keys = new FrameController();
        SkillBuilds.Build build = SkillBuilds.findBuildForClass(SkillBuilds.parseBuilds(readBuilds()), 1);
        List<int[]> sent = new ArrayList<>();
        FrameController.SendListener listener = new FrameController.SendListener() {
            @Override public void onSend(int skill, int key) { sent.add(new int[] {skill, key}); }
            @Override public void onDrop(int skill) { toasts.add(skill); }
        };
        int[] full = {36, 37, 43, 54, -1, -1};
        keys.update(build, record(points(12, 0, 1, 10, 25, 1, 1)), 1, "Abc", full, true, 0, listener);
        keys.update(build, record(points(12, 0, 0, 10, 25, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)), 1, "Abc", full,
                true, 100, listener);
        assertTrue(sent.isEmpty());
        assertEquals(List.of(47), toasts);
    }

    private static String readBuilds() {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("builds.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSkillTreeFramesTheBuildsNextSkillWhereTheGameFolderPlacesIt() throws Exception {
        File gameDir = tmp.newFolder("game");
        standin.GameFolderMaker.make(gameDir);
        HudRenderer hud = HudRenderer.open(gameDir);
        prefs().edit().putString("build.1.Abc", "feuerball").commit();
        SkillPointsHighlighter guidance = new SkillPointsHighlighter(RuntimeEnvironment.getApplication(), prefs(), t -> { });
        // the skill tree open (panel bit 4) on tab 3, where skilldesc.bin places the build's next skill (Warmth)
        byte[] body = state(36);
        body[4] = 1 << 4;
        byte[] state = ByteBuffer.allocate(8 + body.length).put("D2AM".getBytes(StandardCharsets.US_ASCII)).put((byte) 1)
                .put((byte) BlobHeader.TYPE).putShort((short) 1).put(body).array();
        byte[] snap = points(12, 0, 1, 10, 25, 1);
        snap[49] = 3;
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888));
        assertTrue(guidance.draw(canvas, hud, BlobHeader.parse(state, state.length), record(snap), "Abc",
                new float[] {1f, 0f, 0f}, SystemClock.uptimeMillis()));
    }

    @Test
    public void theChooserSavesTheBuildOfTheCharacter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkillPointsHighlighter guidance = new SkillPointsHighlighter(activity, prefs(), t -> { });
        AlertDialog dialog = BuildDialogs.show(activity, guidance, 3, "Abc", null, null, null);
        RadioGroup group = (RadioGroup) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(1, group.getChildCount()); // the paladin's one build
        group.check(group.getChildAt(0).getId());
        assertEquals("eifer", prefs().getString("build.3.Abc", null));
        assertTrue(guidance.isBuildSelected(3, "Abc"));
        LinearLayout info = (LinearLayout) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
        assertEquals("Leerlauf: nein (Nahkampf braucht Aufsicht)", ((TextView) info.getChildAt(1)).getText().toString());
    }

    @Test
    public void respecSpendsTheFreePointsByThePlanOneAtATime() {
        SkillBuilds.Build build = SkillBuilds.findBuildForClass(SkillBuilds.parseBuilds(readBuilds()), 1);
        SkillTable table = skills();
        RespecSession respec = new RespecSession();
        List<String> spent = new ArrayList<>();
        SkillPoints.PointsListener listener = new SkillPoints.PointsListener() {
            @Override public void onChange(int kind, int value) { spent.add((kind == 1 ? "skill " : "stat ") + value); }
            @Override public void log(String msg) { }
        };
        respec.start(1, "Abc");
        // level 12, one skill and two stat points free; dexterity 23 is under the plan's 25
        respec.update(build, table, record(points(12, 2, 1, 10, 23, 1, 1, 0, 0, 0, 0, 0, 1)), 1, "Abc", true, 0, listener);
        // Fire Ball first (its prerequisite Fire Bolt has a point)
        assertEquals(List.of("skill 47"), spent);
        // nothing shows in the record yet: no second point is sent meanwhile
        respec.update(build, table, record(points(12, 2, 1, 10, 23, 1, 1, 0, 0, 0, 0, 0, 1)), 1, "Abc", true, 500, listener);
        assertEquals(1, spent.size());
        respec.update(build, table, record(points(12, 2, 0, 10, 23, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1)), 1, "Abc", true,
                600, listener);
        assertEquals("stat 2", spent.get(1)); // dexterity
        respec.update(build, table, record(points(12, 1, 0, 10, 24, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1)), 1, "Abc", true,
                700, listener);
        respec.update(build, table, record(points(12, 0, 0, 10, 25, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1)), 1, "Abc", true,
                800, listener);
        respec.update(build, table, record(points(12, 0, 0, 10, 25, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1)), 1, "Abc", true,
                900, listener);
        assertEquals(List.of("skill 47", "stat 2", "stat 2"), spent);
        assertEquals(3, respec.getState());
        assertEquals(3, respec.getSpendPoints());
        assertNull(respec.getFailReason());
    }

    @Test
    public void respecStopsWhenAPointDoesNotShowAndForAnotherCharacter() {
        SkillBuilds.Build build = SkillBuilds.findBuildForClass(SkillBuilds.parseBuilds(readBuilds()), 1);
        SkillTable table = skills();
        RespecSession respec = new RespecSession();
        SkillPoints.PointsListener listener = new SkillPoints.PointsListener() {
            @Override public void onChange(int kind, int value) { }
            @Override public void log(String msg) { }
        };
        byte[] stuck = points(12, 0, 1, 10, 25, 1, 1);
        respec.start(1, "Abc");
        respec.update(build, table, record(stuck), 1, "Abc", true, 0, listener);
        respec.update(build, table, record(stuck), 1, "Abc", true, SkillPoints.CONFIRM_MS + 1, listener);
        assertEquals(3, respec.getState());
        assertEquals("no effect", respec.getFailReason());
        assertEquals(1, respec.getFailPoints());

        respec.start(1, "Abc");
        respec.update(build, table, record(stuck), 1, "Xyz", true, 0, listener);
        assertEquals(4, respec.getState());
    }
}
