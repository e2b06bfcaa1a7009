package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.await;

import android.content.Context;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import app.assist.SaveState;
import app.assist.SkillTable;
import app.assist.TownWalker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The idle mode as the game screen drives it: mod reports in, touches and mod orders out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssistIdleTest {
    @Rule public final GameTestSetup.ModLinkRule link = new GameTestSetup.ModLinkRule();

    private final List<String> touches = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    /** A state record body: area 2 (Blood Moor), single player, hero at 20,20 on screen 400,300, one monster. */
    static byte[] stateBody(int monsterX, int monsterY) {
        return stateBody(monsterX, monsterY, 50, 0);
    }

    static byte[] stateBody(int monsterX, int monsterY, int life, int portals) {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0).putInt(0).putShort((short) 0);
        b.put((byte) 0).put((byte) 0).putShort((short) 400).putShort((short) 300);
        b.putShort((short) life).putShort((short) 50).putShort((short) 20).putShort((short) 20)
                .put((byte) portals);
        b.position(109 - 8);
        b.putFloat(20f).putFloat(20f).putShort((short) 64).put((byte) 1).put((byte) 5)
                .putInt(1000).putInt(250).putInt(0);
        b.put((byte) 1).putInt(77).putShort((short) 5).putShort((short) monsterX).putShort((short) monsterY)
                .put((byte) 1).put((byte) 100);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    /** The room report: area 2, ready, a 64 x 64 box, no exits. */
    static byte[] targetsBody() {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2).put((byte) 2).putShort((short) 0).putShort((short) 0).putShort((short) 64)
                .putShort((short) 64).put((byte) 0);
        return b.array();
    }

    private IdleController idle() {
        Context context = RuntimeEnvironment.getApplication();
        return new IdleController(new IdleController.Host() {
            @Override public String getString(int resId, Object... args) { return context.getString(resId, args); }
            @Override public GameSession getCharacter() { return link.session; }
            @Override public void refresh() { }
            @Override public boolean hasOption(int key) { return false; }
            @Override public BlobHeader getStatus() { return link.session.getGameState(); }
            @Override public Set getOwnedSkills() { return Collections.emptySet(); }
            @Override public SkillTable getConfig() { return null; }
            @Override public boolean hasRoleAt(int classId, String characterName) { return false; }
            @Override public TownWalker.Supplies resolveRoute(SaveState state) { return null; }
            @Override public boolean isPauseWanted() { return false; }
            @Override public BinaryRuleTable getInputState() { return null; }
            @Override public void onTouch(MotionEvent e) {
                touches.add(e.getActionMasked() + " " + Math.round(e.getX(e.getActionIndex())) + " "
                        + Math.round(e.getY(e.getActionIndex())));
            }
            @Override public String getUserName() { return "{}"; }
            @Override public void setHeld(Set keys) { }
            @Override public File getDataDir() { return link.saveDir; }
            @Override public void showMessage(String msg) { messages.add(msg); }
            @Override public void pause(boolean pauseWanted) { }
            @Override public SkillBuilds.Build findBuild(int classId, String characterName) { return null; }
        });
    }

    @Test
    public void groundItemsGetTheLootFiltersDecisionWhichTheTownTripSells() throws Exception {
        // on the ground: a magic item (kind 16, quality 4) and a rune (kind 10), as Codec reports them
        SaveState state = SaveState.fromJson(new org.json.JSONObject("{\"gebiet\":2,\"items\":[[7,10,12,0],[8,11,12,0]],"
                + "\"beute\":[[7,16,4,0,1,1,1,1,-1],[8,10,0,0,1,1,1,1,-1]]}"), "k");
        app.assist.Navigator level = new app.assist.Navigator(0);
        level.nextMove(state, null, 0);
        assertEquals(app.assist.LootFilter.Decision.BEHALTEN, level.pickups.get(8L));
        // picked up, the magic item is one to sell
        SaveState.Profile carried = new SaveState.Profile();
        carried.carried.add(new SaveState.Profile.Item());
        carried.carried.get(0).id = 7;
        assertEquals(1, TownWalker.findItems(level.pickups, carried, true).length);
    }

    @Test
    public void idleHuntingStartsAndAttacksTheMonsterNextToTheHero() throws Exception {
        File scenario = new File(link.dir, "scenario.txt");
        Files.write(scenario.toPath(), "figure Abc 5\n".getBytes());
        link.mod.play(scenario);
        link.mod.send(3, targetsBody());
        link.mod.send(1, stateBody(416, 308));
        await(() -> link.session.isReady() && link.session.getTargetsPacket() != null);
        // The save tells softcore (status byte 36 without the hardcore bit).
        link.session.requestSave();
        await(() -> new File(link.saveDir, "Abc.d2s").exists());

        IdleController idle = idle();
        assertNull(idle.getBlockReason());
        idle.request();
        idle.setEnabled(true);
        assertEquals(IdleController.State.PREPARING, idle.getState());
        await(() -> link.recorded().contains("40 443241430128000001"));

        // A newer state record: the session becomes active and the bot fights.
        long seq = link.session.getGameState().version;
        link.mod.send(1, stateBody(416, 308));
        await(() -> link.session.getGameState().version != seq);
        idle.tick();
        assertEquals(messages.toString(), IdleController.State.ACTIVE, idle.getState());
        idle.tick();
        // Finger 1 goes down on the attack button of the control layout.
        assertTrue(touches.toString(), touches.contains(MotionEvent.ACTION_DOWN + " 2180 756"));
        assertEquals(IdleController.State.ACTIVE, idle.getState());

        // Life drops under 25 % with town portals at hand: retreat, the portal button is tapped.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(70));
        link.mod.send(3, targetsBody());
        long before = link.session.getGameState().version;
        link.mod.send(1, stateBody(416, 308, 10, 3));
        await(() -> link.session.getGameState().version != before && link.session.getGameState().life == 10);
        idle.tick();
        assertEquals(messages.toString(), IdleController.State.RETREAT, idle.getState());
        idle.tick();
        assertTrue(touches.toString(), touches.stream().anyMatch(t -> t.endsWith(" 2162 84")));

        idle.setEnabled(false);
        assertEquals(IdleController.State.OFF, idle.getState());
        await(() -> link.recorded().contains("40 443241430128000000"));
    }
}
