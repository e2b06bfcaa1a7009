package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;

import app.assist.SaveState;
import app.assist.TownWalker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The idle mode's loot rules, and the mod's report bodies that AssistGameScreenTest feeds the idle mode. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssistIdleTest {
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

    @Test
    public void groundItemsGetTheLootFiltersDecisionWhichTheTownTripSells() throws Exception {
        // on the ground: a magic item (kind 16, quality 4) and a rune (kind 10), as Codec reports them
        SaveState state = SaveState.fromJson(new org.json.JSONObject("{\"gebiet\":2,\"items\":[[7,10,12,0],[8,11,12,0]],"
                + "\"beute\":[[7,16,4,0,1,1,1,1,-1],[8,10,0,0,1,1,1,1,-1]]}"), "k");
        app.assist.Navigator level = new app.assist.Navigator(0);
        level.nextMove(state, null, 0);
        assertEquals(app.assist.LootFilter.Decision.BEHALTEN, level.pickups.get(8L));
        // picked up, the magic item is one to sell
        SaveState.Profile carried = SaveState.Profile.fromJson(new org.json.JSONObject("{\"orte\":[[1,148,1,20,20]]}"));
        carried.carried.add(new SaveState.Profile.Item());
        carried.carried.get(0).id = 7;
        assertEquals(1, TownWalker.findItems(level.pickups, carried, true).length);
        // With nothing to buy, the town trip goes to the merchant (Akara, beside the hero) only to sell it, and
        // only while "Beim Händler verkaufen" is on.
        for (boolean sell : new boolean[] {true, false}) {
            TownWalker walker = new TownWalker();
            walker.returnToChest = false;
            walker.itemStates = level.pickups;
            walker.sellEnabled = sell;
            walker.start(0);
            for (int t = 100; t <= 500; t += 100) {
                walker.step(SaveState.fromJson(new org.json.JSONObject("{\"gebiet\":1,\"stadt\":true,\"wx\":20,\"wy\":20,"
                        + "\"leben\":50,\"lebenMax\":50,\"npc\":" + (t == 400) + "}"), "k"), carried, t);
            }
            assertEquals(sell ? TownWalker.State.ZUM_HAENDLER : TownWalker.State.ZUM_PORTAL, walker.getState());
        }
    }

}
