package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;

import com.caltania.d2.Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playtest port streams the state lines the game session receives to a local client. */
@RunWith(RobolectricTestRunner.class)
public class GamePlaytestPortTest {
    private Socket client;

    @After
    public void tearDown() throws IOException {
        Codec.stop();
        if (client != null) client.close();
    }

    private static Socket connect() throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 7960);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void stateRecordReachesTheClientAsAStateLine() throws Exception {
        Codec.start(null);
        client = connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("hallo", new JSONObject(in.readLine()).getString("t"));

        ByteBuffer b = ByteBuffer.allocate(8 + 105 + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'D', '2', 'A', 'M', 1, (byte) BlobHeader.TYPE, 7, 0});
        b.putShort((short) 40).put((byte) 0x01).put((byte) 2);
        GameSession session = new GameSession();
        // Past the port's 100 ms state throttle, which a resend to the new client may have used.
        SystemClock.sleep(200);
        try {
            session.handleReport(b.array(), b.capacity(), 0);
            assertNotNull(session.getGameState());
            // A late connector first gets the lines cached from earlier games (and their last state);
            // this game's state line follows.
            JSONObject line = new JSONObject(in.readLine());
            for (int i = 0; i < 10 && !("zustand".equals(line.getString("t")) && line.getInt("seq") == 7); i++) {
                line = new JSONObject(in.readLine());
            }
            assertEquals("zustand", line.getString("t"));
            assertEquals(7, line.getInt("seq"));
            assertEquals(40, line.getInt("gebiet"));
            assertEquals(true, line.getBoolean("stadt"));
            assertEquals(2, line.getInt("klasse"));
        } finally {
            session.close();
        }
    }
}
