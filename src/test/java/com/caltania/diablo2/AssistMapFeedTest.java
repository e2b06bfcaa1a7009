package com.caltania.diablo2;

import static com.caltania.diablo2.GameTestSetup.await;
import static org.junit.Assert.assertEquals;

import app.assist.TileMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The level map feed (MapTracker) as the game session runs it while the idle mode drives the hero. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssistMapFeedTest {
    @Rule public final GameTestSetup.ModLinkRule link = new GameTestSetup.ModLinkRule();

    /** A state record of area 2 without position; zeros elsewhere. */
    private static byte[] stateBody() {
        byte[] b = new byte[120];
        b[0] = 2;
        return b;
    }

    /** A map report (version 8), room list of area 2: one 8 x 8 room at 100,200. */
    private static byte[] roomListBody() {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).putShort((short) 2).put((byte) 1).putShort((short) 1).putShort((short) 0).put((byte) 1);
        b.putShort((short) 0).putShort((short) 100).putShort((short) 200).putShort((short) 8).putShort((short) 8)
                .put((byte) 0);
        return b.array();
    }

    private static String request(int type, int room, int block) {
        byte[] p = {(byte) type, (byte) room, (byte) (room >> 8), (byte) block, (byte) (block >> 8)};
        return GameSession.CMD_MAP + " " + GameTestSetup.hex(GameSession.frame(GameSession.CMD_MAP, p));
    }

    @Test
    public void theMapIsAskedForAndBuiltWhileAutomated() throws Exception {
        link.session.setAutomated(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        link.mod.send(1, stateBody());
        // No room list yet: the first page of rooms is asked for.
        await(() -> link.recorded().contains(request(0, 0, 0)));

        link.mod.send(8, roomListBody());
        await(() -> link.session.mapCache().getMap() != null
                && link.session.mapCache().getMap().getChunkCount() == 1);
        TileMap map = link.session.mapCache().getMap();
        assertEquals(2, map.zoneId);

        // The next round asks for the room's missing block.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        link.mod.send(1, stateBody());
        await(() -> link.recorded().contains(request(1, 0, 0)));
    }
}
