// Stand-in: the game's mod side of the mod link (what D2Android.exe / d2android-mod.dll do inside
// the game). It sends the "D2AM" reports a scenario file lists to the app's loopback port, records
// every "D2AC" frame and order it gets, writes a valid .d2s when told to save and exits when told
// to quit. No game logic. Used on its own or by the game stand-in program.
//
//   java -cp <classes> standin.ModLink <scenario> [<record file> [<save folder>]]
//   (port from D2_MOD_PORT; record file default mod-link.txt; save folder default "save")
//
// Scenario lines (# starts a comment):
//   wait <ms>                          pause
//   start <state> <step> <reason>      direct-start state report (type 15)
//   figure <name> [<level>]            figure report (type 2) naming the character
//   report <type> <hex body>           any report: the hex bytes follow the 8-byte header
//   hex <hex>                          a whole datagram as it is
//   save off | save on                 refuse (record only) or obey the save order (default on)
// Orders it acts on (byte 5 of a frame): 20 save, 25 quit; all frames are recorded.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class ModLink {
    static final int CMD_SAVE = 20, CMD_QUIT = 25;

    private final DatagramSocket socket;
    private final InetSocketAddress app;
    private final File recordFile;
    private final File saveDir;
    private int seq;
    private volatile String charName = "Stand";
    private volatile int charLevel = 1;
    private volatile boolean quit;
    private volatile boolean saving = true;

    public ModLink(int port, File recordFile, File saveDir) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        app = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.recordFile = recordFile;
        this.saveDir = saveDir;
    }

    public static void main(String[] args) throws Exception {
        String port = System.getenv("D2_MOD_PORT");
        if (port == null || args.length < 1) {
            System.err.println("usage: D2_MOD_PORT=<port> ModLink <scenario> [<record file> [<save folder>]]");
            System.exit(2);
        }
        ModLink link = new ModLink(Integer.parseInt(port),
                new File(args.length > 1 ? args[1] : "mod-link.txt"),
                new File(args.length > 2 ? args[2] : "save"));
        link.startReceiving();
        link.play(new File(args[0]));
        link.awaitQuit();
        System.exit(0);
    }

    /** Records frames and acts on orders on a thread of its own. */
    public void startReceiving() {
        Thread t = new Thread(this::receiveLoop, "modlink-receive");
        t.setDaemon(true);
        t.start();
    }

    /** Sends what the scenario lists, in order. */
    public void play(File scenario) throws IOException, InterruptedException {
        List<String> lines = Files.readAllLines(scenario.toPath(), StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "wait":
                    Thread.sleep(Long.parseLong(w[1]));
                    break;
                case "start":
                    send(15, new byte[]{(byte) Integer.parseInt(w[1]), (byte) Integer.parseInt(w[2]),
                            (byte) Integer.parseInt(w[3])});
                    break;
                case "figure":
                    charName = w[1];
                    if (w.length > 2) charLevel = Integer.parseInt(w[2]);
                    send(2, figureBody(charName, charLevel));
                    break;
                case "report":
                    send(Integer.parseInt(w[1]), hex(String.join("", Arrays.copyOfRange(w, 2, w.length))));
                    break;
                case "save":
                    saving = !"off".equals(w[1]);
                    break;
                case "hex":
                    byte[] d = hex(line.substring(3));
                    socket.send(new DatagramPacket(d, d.length, app));
                    break;
                default:
                    throw new IOException("unknown scenario line: " + line);
            }
        }
    }

    /** Waits until a quit order came. */
    public void awaitQuit() throws InterruptedException {
        while (!quit) Thread.sleep(20);
    }

    /** Sends one report: "D2AM", protocol 1, the type, a sequence number, then the body. */
    public synchronized void send(int type, byte[] body) throws IOException {
        byte[] d = new byte[8 + body.length];
        d[0] = 'D'; d[1] = '2'; d[2] = 'A'; d[3] = 'M';
        d[4] = 1;
        d[5] = (byte) type;
        seq++;
        d[6] = (byte) seq;
        d[7] = (byte) (seq >> 8);
        System.arraycopy(body, 0, d, 8, body.length);
        socket.send(new DatagramPacket(d, d.length, app));
    }

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (!quit) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            int n = p.getLength();
            if (n < 8 || buf[0] != 'D' || buf[1] != '2' || buf[2] != 'A' || buf[3] != 'C') continue;
            int cmd = buf[5] & 0xFF;
            record(cmd + " " + toHex(buf, n));
            try {
                if (cmd == CMD_SAVE && saving) {
                    File save = writeSave();
                    record("saved " + save.getPath());
                } else if (cmd == CMD_QUIT) {
                    record("quit");
                    quit = true;
                }
            } catch (IOException e) {
                record("error " + e);
            }
        }
    }

    private synchronized void record(String line) {
        try (PrintWriter out = new PrintWriter(new java.io.FileWriter(recordFile, true))) {
            out.println(line);
        } catch (IOException ignored) {
        }
    }

    /** Writes &lt;save folder&gt;/&lt;name&gt;.d2s: a 1.13 character header with a valid size and checksum. */
    File writeSave() throws IOException {
        byte[] d = new byte[765 + 2 + 2 + 2 + 32 + 4 + 4];
        putInt(d, 0, 0xAA55AA55);
        putInt(d, 4, 96);
        putInt(d, 8, d.length);
        byte[] name = charName.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, d, 20, Math.min(15, name.length));
        d[36] = 0x20;           // status: expansion
        File old = new File(saveDir, charName + ".d2s");
        d[40] = old.length() > 40 ? Files.readAllBytes(old.toPath())[40] : 0;  // class: the save's own
        d[43] = (byte) charLevel;
        putAscii(d, 335, "Woo!");
        putAscii(d, 643, "w4");
        putAscii(d, 711, "WS");
        int at = 765;
        putAscii(d, at, "gf");
        d[at + 2] = (byte) 0xFF;    // no stats: the 9-bit end mark
        d[at + 3] = 0x01;
        putAscii(d, at + 4, "if");  // 30 skill bytes follow
        at += 6 + 30;
        putAscii(d, at, "JM");      // no items
        putAscii(d, at + 4, "JM");  // no corpse items
        int sum = 0;
        for (int i = 0; i < d.length; i++) {
            int b = (i >= 12 && i < 16) ? 0 : (d[i] & 0xFF);
            sum = ((sum << 1) | (sum >>> 31)) + b;
        }
        putInt(d, 12, sum);
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) throw new IOException("cannot make " + saveDir);
        File out = new File(saveDir, charName + ".d2s");
        File tmp = new File(saveDir, charName + ".d2s.tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(d);
        }
        if (!tmp.renameTo(out)) throw new IOException("cannot write " + out);
        return out;
    }

    /** A figure report body (from byte 8): the layout the app's figure reader walks, empty lists. */
    static byte[] figureBody(String name, int level) {
        byte[] b = new byte[56 - 8 + 5 + 2 + 1];
        // 8 gen u16, 10 mod ms u32, 14 name 16 bytes, 30 four values, 38 points, 42 level ...
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(n, 0, b, 14 - 8, Math.min(16, n.length));
        b[42 - 8] = (byte) level;
        return b;
    }

    private static void putInt(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) d[at + i] = (byte) (v >> (8 * i));
    }

    private static void putAscii(byte[] d, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, d, at, b.length);
    }

    static byte[] hex(String s) {
        String t = s.replaceAll("[^0-9a-fA-F]", "");
        byte[] out = new byte[t.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(t.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static String toHex(byte[] d, int n) {
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) sb.append(String.format("%02x", d[i] & 0xFF));
        return sb.toString();
    }
}
