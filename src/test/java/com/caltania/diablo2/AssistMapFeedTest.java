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

    /** A room list of area 2: 8 x 8 rooms 0, 1, ... at the given x, y 200. */
    private static byte[] roomsAt(int... xs) {
        ByteBuffer b = ByteBuffer.allocate(9 + 11 * xs.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).putShort((short) 2).put((byte) 1).putShort((short) xs.length).putShort((short) 0)
                .put((byte) xs.length);
        for (int i = 0; i < xs.length; i++) {
            b.putShort((short) i).putShort((short) xs[i]).putShort((short) 200).putShort((short) 8).putShort((short) 8)
                    .put((byte) 0);
        }
        return b.array();
    }

    /** The whole block of such a room (one part of 8 rows), every cell free. */
    private static byte[] roomBlock(int room, int x) {
        ByteBuffer b = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putShort((short) 2).putShort((short) room).putShort((short) x).putShort((short) 200)
                .putShort((short) 8).putShort((short) 8).put((byte) 0).put((byte) 1).putShort((short) 0)
                .putShort((short) 8);
        for (int i = 0; i < 8; i++) b.put((byte) 0xFF);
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

    @Test
    public void aRoomListWithAMovedRoomKeepsTheRoomsBeforeIt() throws Exception {
        link.session.setAutomated(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        link.mod.send(1, stateBody());
        await(() -> link.recorded().contains(request(0, 0, 0)));
        link.mod.send(8, roomsAt(100, 120));
        await(() -> link.session.mapCache().getMap() != null
                && link.session.mapCache().getMap().getChunkCount() == 2);
        // Room 1 comes back elsewhere: the map starts again, with room 0 of the same list kept.
        link.mod.send(8, roomsAt(100, 140));
        await(() -> link.session.mapCache().getMap().getChunkAt(140, 200) != null);
        link.mod.send(8, roomBlock(0, 100));
        link.mod.send(8, roomBlock(1, 140));
        await(() -> link.session.mapCache().getMap().getCellState(140, 200) == 1);
        assertEquals(1, link.session.mapCache().getMap().getCellState(100, 200));
    }
}
