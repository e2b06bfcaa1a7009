/*
 * Talks to a local bridge over UDP. The constructor starts a worker looper that opens the socket
 * and then sends a heartbeat each second. A separate receive thread parses each reply and posts
 * listener calls to the main looper. Every send goes through the worker queue, so sends run after
 * openSocket and in call order. The threads share the running flag, lastSeen and the static
 * session key, and close ends both threads.
 */
package com.caltania.diablo2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Line-based UDP on localhost:47611, best-effort, with a blocking socket on a worker thread.
 *  With a session key set, every outgoing line is sent as `n=COUNTER <line> #TAG`
 *  (HMAC-SHA256 over counter and line, first 8 bytes in hex). */
final class OmbuClient {
    /**
     * Every callback is posted to the main looper, never called from the receive thread.
     */
    interface Listener {
        void onBridgeStatus(boolean inGame, boolean menuOpen, boolean aimEnabled, boolean panelOpen, int mapState);
        void onPlayersChanged(List<ItemInfo> items);
        void onItemsChanged(boolean left, List<HistoryInfo> entries);
    }

    /**
     * One record of an 'I' message; id is cut to int, so values above Integer.MAX_VALUE wrap to
     * negative.
     */
    static final class ItemInfo {
        int id;
        float x, y;
        int quality;
        String name;
    }

    /**
     * One record of an 'H' message; left copies the message-wide I/D prefix.
     */
    static final class HistoryInfo {
        boolean left;
        int id, frame;
        String name, path;
        Bitmap icon;
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("ombu-puente");
    private Handler io;
    private DatagramSocket socket;
    private InetAddress host;
    /**
     * Read by the receive thread and the heartbeat; once false, neither loop continues.
     */
    private volatile boolean running = true;
    /**
     * Written for every received datagram, valid or not; stays 0 until the first one arrives.
     */
    private volatile long lastSeen;

    /**
     * openSocket is queued before heartbeatLoop on the same looper, so the first HOLA already
     * finds a socket unless opening failed.
     */
    OmbuClient(Listener listener) {
        this.listener = listener;
        thread.start();
        io = new Handler(thread.getLooper());
        io.post(this::openSocket);
        io.post(this::heartbeatLoop);
    }

    /**
     * True only within 3000 ms of the last received datagram of any kind; false before any
     * arrives.
     */
    boolean isConnected() {
        return System.currentTimeMillis() - lastSeen < 3000;
    }

    /** Stops the heartbeat and the receive loop, closes the socket and ends the worker thread. */
    void close() {
        running = false;
        // Closing the socket unblocks receive() with an exception, and the loop then sees running
        // false and exits.
        io.post(() -> {
            if (socket != null) socket.close();
            thread.quitSafely();
        });
    }

    /** Fire-and-forget one-line commands. */
    void send(String line) {
        // Posting keeps sends behind openSocket and in order; a line is dropped if the socket
        // never opened.
        io.post(() -> transmit(line));
    }

    /**
     * Static, so the key is shared by every client in the process.
     */
    private static volatile byte[] sessionKey; // set by generateKey(); null until then
    private static final AtomicLong nonceCounter = new AtomicLong(System.currentTimeMillis() * 1000L); // monotonic per process

    /** Creates a fresh random 16-byte session key, used from now on to sign outgoing lines,
     *  and returns it as 32 hex digits. */
    static String generateKey() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        sessionKey = random;
        return hex(random, random.length);
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Encodes the first half bytes as two lowercase hex digits each; byte 0xAB becomes "ab", and 8
     * bytes become 16 characters.
     */
    private static String hex(byte[] data, int half) {
        char[] out = new char[half * 2];
        for (int i = 0; i < half; i++) {
            int value = data[i] & 0xFF;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 0x0F];
        }
        return new String(out);
    }

    /**
     * Without a key the plain line is sent; with one, counter 42 and line "HOLA" produce "n=42
     * HOLA #" followed by 16 hex digits, with the MAC covering the "n=42 " prefix too.
     */
    private static byte[] sign(String line) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] key = sessionKey;
        if (key == null) return line.getBytes(StandardCharsets.UTF_8);
        String body = "n=" + nonceCounter.incrementAndGet() + " " + line;
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] tag = (" #" + hex(mac.doFinal(bodyBytes), 8)).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[bodyBytes.length + tag.length];
        System.arraycopy(bodyBytes, 0, out, 0, bodyBytes.length);
        System.arraycopy(tag, 0, out, bodyBytes.length, tag.length);
        return out;
    }

    private void transmit(String line) {
        // Null before openSocket runs or after it failed.
        if (socket == null) return;
        try {
            byte[] data = sign(line);
            socket.send(new DatagramPacket(data, data.length, host, 47611));
        } catch (Exception e) {
            // best-effort: drop the line
        }
    }

    private void openSocket() {
        try {
            // Host and receive thread are set up only after the socket exists, so receiveLoop
            // never sees a null socket.
            socket = new DatagramSocket(); // ephemeral local port; replies come back here
            host = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            new Thread(this::receiveLoop, "ombu-puente-rx").start();
        } catch (Exception e) {
            socket = null; // sends become no-ops
        }
    }

    private void heartbeatLoop() {
        if (!running) return;
        // Going through send queues each beat behind pending lines, and the beat is re-posted only
        // while running.
        send("HOLA");
        io.postDelayed(this::heartbeatLoop, 1000);
    }

    private void receiveLoop() {
        // One buffer is reused per datagram, and longer datagrams are cut to 8192 bytes by the
        // socket.
        byte[] buffer = new byte[8192];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                lastSeen = System.currentTimeMillis();
                handleMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            } catch (Exception e) {
                // Errors while running are ignored and the loop keeps receiving.
                if (!running) break;
            }
        }
    }

    /**
     * Runs on the receive thread. Lists are fully built before the post to main, so a parse error
     * drops the whole message and no partial list reaches the listener.
     */
    private void handleMessage(String line) {
        if (line.isEmpty()) return;
        try {
            if (line.startsWith("HOLA")) return;
            // The first character picks the kind, and the rest, trimmed, is the body; unknown
            // kinds are ignored.
            char kind = line.charAt(0);
            String body = line.length() > 1 ? line.substring(1).trim() : "";
            if (kind == 'E') {
                // Format "E inGame menu panel map": menu "0" is closed, "2" is open with aiming
                // allowed. Missing fields read as false, and map as -1.
                String[] fields = body.split(" ");
                // Example: "E 1 2 0 1" gives inGame, menuOpen and aimEnabled true, panelOpen false
                // and mapState 1.
                boolean inGame = fields.length > 0 && fields[0].equals("1");
                boolean menuOpen = fields.length > 1 && !fields[1].equals("0");
                boolean aimEnabled = fields.length > 1 && fields[1].equals("2");
                boolean panelOpen = fields.length > 2 && fields[2].equals("1");
                int mapState = fields.length > 3 ? (fields[3].equals("1") ? 1 : 0) : -1;
                main.post(() -> listener.onBridgeStatus(inGame, menuOpen, aimEnabled, panelOpen, mapState));
            } else if (kind == 'I') {
                List<ItemInfo> items = new ArrayList<>();
                if (!body.isEmpty()) {
                    // Records split on '|'; the limit of 5 lets the name keep its commas, and
                    // records with fewer fields are skipped.
                    for (String record : body.split("\\|")) {
                        String[] fields = record.split(",", 5);
                        if (fields.length < 5) continue;
                        ItemInfo item = new ItemInfo();
                        // Parsed as long and then cast, so ids up to 4294967295 fit before
                        // wrapping.
                        item.id = (int) Long.parseLong(fields[0]);
                        item.x = Float.parseFloat(fields[1]);
                        item.y = Float.parseFloat(fields[2]);
                        item.quality = Integer.parseInt(fields[3]);
                        item.name = fields[4];
                        items.add(item);
                    }
                }
                // An empty body still posts an empty list.
                main.post(() -> listener.onPlayersChanged(items));
            } else if (kind == 'H') {
                // Body is an optional "I " (left) or "D " prefix, a shared DC6 path up to ';', then
                // "id,frame,name[,path]" records split by '|'.
                boolean left = body.startsWith("I ");
                if (left || body.startsWith("D ")) body = body.substring(2).trim();
                // Without ';' there is no shared path and no entries, but an empty list is still
                // posted.
                int split = body.indexOf(';');
                String path = split >= 0 ? body.substring(0, split) : "";
                List<HistoryInfo> entries = new ArrayList<>();
                if (split >= 0 && split + 1 < body.length()) {
                    for (String record : body.substring(split + 1).split("\\|")) {
                        // With the limit of 4 a per-entry path may contain commas;
                        // "3,0,Ring|4,1,Amulet,x.dc6" gives two entries, the first using the
                        // shared path.
                        String[] fields = record.split(",", 4);
                        if (fields.length < 3) continue;
                        HistoryInfo entry = new HistoryInfo();
                        entry.left = left;
                        entry.id = Integer.parseInt(fields[0]);
                        entry.frame = Integer.parseInt(fields[1]);
                        entry.name = fields[2];
                        // An empty or missing per-entry path falls back to the shared path.
                        entry.path = fields.length > 3 && !fields[3].isEmpty() ? fields[3] : path;
                        entries.add(entry);
                    }
                }
                main.post(() -> listener.onItemsChanged(left, entries));
            }
        } catch (RuntimeException parseError) {
            // malformed datagram: drop it
        }
    }
}
