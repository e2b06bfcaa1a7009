package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.await;
import static com.caltania.diablo2.GameTestSetup.hex;

import app.archive.ResumeInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The mod link: GameSession and the game stand-in's mod side over the real loopback transport. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameModLinkTest {
    @Rule public final GameTestSetup.ModLinkRule link = new GameTestSetup.ModLinkRule();

    private void play(String scenario) throws Exception {
        File f = new File(link.dir, "scenario.txt");
        Files.write(f.toPath(), scenario.getBytes(StandardCharsets.UTF_8));
        link.mod.play(f);
    }

    /** A resume record body: size byte, then level, position, seed, room, difficulty, caps and state. */
    private static byte[] resumeBody(int level, int difficulty, int state) {
        ByteBuffer b = ByteBuffer.allocate(1 + 97).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 97);
        b.position(75);
        b.putShort((short) level).putShort((short) 5100).putShort((short) 4800).putInt(0x1234ABCD)
                .putShort((short) 5000).putShort((short) 4700).putShort((short) 40).putShort((short) 30)
                .put((byte) difficulty).put((byte) 7).put((byte) state).put((byte) 0).put((byte) 0);
        return b.array();
    }

    /** A state record body in town at area 1, in a level of size 12, single player. */
    private static byte[] stateBody() {
        ByteBuffer b = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).put((byte) (0x01 | 0x20 | 0x80)).put((byte) 3).putLong(0).putShort((short) 0);
        b.put((byte) 10).put((byte) 4).putShort((short) 400).putShort((short) 300);
        b.putShort((short) 50).putShort((short) 200).putShort((short) 30).putShort((short) 60);
        b.position(113 - 8);
        b.putFloat(5100f).putFloat(4800f).putShort((short) 12).put((byte) 1).put((byte) 9)
                .putInt(1000).putInt(250).putInt(0);
        b.put((byte) 1).putInt(77).putShort((short) 5).putShort((short) 416).putShort((short) 308)
                .put((byte) 1).put((byte) 90);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    @Test
    public void reportsFromTheStandInReachTheParsers() throws Exception {
        play("start 2 0 0\n"
                + "figure Abc 9\n"
                + "report 6 " + hex(resumeBody(3, 1, 2)) + "\n"
                + "report 1 " + hex(stateBody()) + "\n");
        await(() -> link.session.getGameState() != null);

        DirectStartFiles.StateInfo info = link.session.getStateInfo();
        assertEquals(DirectStartFiles.StateInfo.IN_GAME, info.state);
        assertEquals("Abc", link.session.getCharName());
        ResumeInfo resume = link.session.getResumeInfo();
        assertEquals(3, resume.level);
        assertEquals(0x1234ABCDL, resume.seed);
        assertEquals(1, resume.difficulty);
        BlobHeader state = link.session.getGameState();
        assertEquals(25, state.lifePercent);
        assertEquals(12, state.extentD);
        assertEquals(1, state.monsters.size());
        assertEquals(90, state.monsters.get(0).lifePct);
        assertTrue(link.session.getModState());
        assertNotNull("a state record with a level size is a world", link.session.getGameWorld());
        assertTrue(link.session.isConnected());
    }

    @Test
    public void ordersAreRecordedByTheStandIn() throws Exception {
        play("start 1 3 0\n");
        await(link.session::isConnected);
        assertTrue(link.session.isFrontOpen());

        assertTrue(link.session.sendWayOut(2));
        assertTrue(link.session.sendPlace(3, 5100, 4800, 0x1234ABCDL, 5000, 4700, 40, 30, 1));
        await(() -> link.recorded().size() >= 2);

        List<String> lines = link.recorded();
        assertEquals("24 4432414301180000" + "02", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).startsWith("23 44324143011700000300ec13c012cdab3412"));
    }

    @Test
    public void malformedReportsAreDropped() {
        byte[] shortState = new byte[]{'D', '2', 'A', 'M', 1, 1, 0, 0, 1, 0};
        link.session.handleReport(shortState, shortState.length, 0);
        assertNull(link.session.getGameState());
        byte[] other = new byte[]{'X', '2', 'A', 'M', 1, 15, 0, 0, 2, 0, 0};
        assertEquals(-1, BlobHeader.readType(other, other.length));
    }
}
