package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.input.ContainerConfig;
import app.input.ContainerEngine;

/**
 * Jobs 10/11: the touch controls' bridge client against a local UDP peer in the place of the touch
 * bridge inside Wine (127.0.0.1:47611): signed lines out, status, items and skill lists in.
 */
@RunWith(RobolectricTestRunner.class)
public class OmbuBridgeTest {
    private DatagramSocket peer;
    private SocketAddress client;

    @Before
    public void openPeer() throws Exception {
        peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 47611));
        peer.setSoTimeout(5000);
    }

    @After
    public void closePeer() {
        peer.close();
    }

    @Test
    public void controlsSignTheirLinesAndAskForSkillsWhenTheGameStarts() throws Exception {
        // As OmbuJuegoActivity: the session key for the environment, then the view with the engine.
        String key = OmbuClient.generateKey();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = screen.get();
        ContainerEngine engine = new ContainerEngine(null, new ContainerConfig("1024x768"));
        OmbuControlsView view = new OmbuControlsView(activity, engine, () -> { });
        activity.setContentView(view);

        String hello = receive();
        assertTrue(hello, hello.matches("n=\\d+ HOLA #[0-9a-f]{16}"));
        String body = hello.substring(0, hello.indexOf(" #"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hexBytes(key), "HmacSHA256"));
        byte[] tag = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(hex(tag).substring(0, 16), hello.substring(hello.indexOf(" #") + 2));

        // The bridge reports "in game" to each client it hears (clients of earlier tests in this
        // process still run): the controls ask for the skill lists.
        java.util.Set<SocketAddress> answered = new java.util.HashSet<>();
        String line = hello;
        peer.setSoTimeout(200);
        long end = System.currentTimeMillis() + 30_000;
        while (!line.contains(" H #") && System.currentTimeMillis() < end) {
            if (line.contains("HOLA") && answered.add(client)) reply("E 1 0 0 0");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                line = receive();
            } catch (SocketTimeoutException ignored) {
                line = "";
            }
        }
        assertTrue(line, line.matches("n=\\d+ H #[0-9a-f]{16}"));

        // The screen closed: its client sends no more heartbeats (one already under way may still come).
        SocketAddress closed = client;
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        long quiet = System.currentTimeMillis() + 300;
        end = quiet + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                line = receive();
            } catch (SocketTimeoutException ignored) {
                continue;
            }
            assertFalse(line, client.equals(closed) && System.currentTimeMillis() > quiet);
        }
    }

    @Test
    public void terrainTapMovesTheXPointerThereAndClicksLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerEngine engine = new ContainerEngine(null, new ContainerConfig("1024x768"));
        OmbuControlsView view = new OmbuControlsView(activity, engine, () -> { });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // As OmbuJuegoActivity lays it out: the 800x600 game at (112, 97) of the X screen, scale 1.
        view.setScreenMetrics(0, 0, 1f, 112, 97, 800);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;

        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(112 + Math.round(x), engine.pointer.rootX());
        assertEquals(97 + Math.round(y), engine.pointer.rootY());
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(engine.pointer.pressedButtons().contains(app.input.MouseInput.MouseButton.BUTTON_LEFT.getBitMask()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(engine.pointer.pressedButtons().contains(app.input.MouseInput.MouseButton.BUTTON_LEFT.getBitMask()));
    }

    @Test
    public void statusItemsAndSkillListsArriveByTheirMeaning() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        OmbuClient bridge = new OmbuClient(new OmbuClient.Listener() {
            @Override
            public void onBridgeStatus(boolean inGame, boolean menuOpen, boolean aimEnabled, boolean panelOpen, int mapState) {
                calls.add(new Object[]{"E", inGame, menuOpen, aimEnabled, panelOpen, mapState});
            }

            @Override
            public void onPlayersChanged(List<OmbuClient.ItemInfo> items) {
                calls.add(new Object[]{"I", items});
            }

            @Override
            public void onItemsChanged(boolean left, List<OmbuClient.HistoryInfo> entries) {
                calls.add(new Object[]{"H", left, entries});
            }
        });
        assertTrue(receive().contains("HOLA"));
        reply("E 1 2 1 1");
        reply("I 5,1.5,2,4,Anillo, raro|6,0,0,7,Escudo");
        reply("H I data\\global\\ui\\spells\\skillicon;36,3,Bola de fuego|37,4,Hielo,otra\\ruta");
        waitFor(() -> calls.size() >= 3);
        assertTrue(bridge.isConnected());

        assertEquals(List.of("E", true, true, true, true, 1), List.of(calls.get(0)));
        List<?> items = (List<?>) calls.get(1)[1];
        OmbuClient.ItemInfo ring = (OmbuClient.ItemInfo) items.get(0);
        assertEquals(5, ring.id);
        assertEquals(4, ring.quality);
        assertEquals("Anillo, raro", ring.name);
        assertEquals(Boolean.TRUE, calls.get(2)[1]);
        List<?> skills = (List<?>) calls.get(2)[2];
        OmbuClient.HistoryInfo fire = (OmbuClient.HistoryInfo) skills.get(0);
        OmbuClient.HistoryInfo ice = (OmbuClient.HistoryInfo) skills.get(1);
        assertTrue(fire.left);
        assertEquals(3, fire.frame);
        assertEquals("Bola de fuego", fire.name);
        assertEquals("data\\global\\ui\\spells\\skillicon", fire.path);
        assertEquals("otra\\ruta", ice.path);
    }

    private String receive() throws Exception {
        byte[] buffer = new byte[8192];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        peer.receive(packet);
        client = packet.getSocketAddress();
        return new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private void reply(String line) throws Exception {
        assertNotNull(client);
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(data, data.length, client));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }
}
