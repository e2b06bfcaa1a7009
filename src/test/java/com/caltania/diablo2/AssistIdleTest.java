package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import app.assist.SaveState;
import app.assist.SkillTable;
import app.assist.TownWalker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        b.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0).putLong(0).putShort((short) 0);
        b.put((byte) 0).put((byte) 0).putShort((short) 400).putShort((short) 300);
        b.putShort((short) life).putShort((short) 50).putShort((short) 20).putShort((short) 20)
                .put((byte) portals);
        b.position(113 - 8);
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

}
