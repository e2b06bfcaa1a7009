// Stand-in: the game itself (Game.exe / D2Android.exe with its mod, as Wine runs it). A plain program, no game
// logic: it connects to the app's X server, creates and maps a window with the game's title, draws into it,
// writes the input events it gets to <game folder>/game-input.txt, and speaks the mod link through ModLink:
// it sends the reports <game folder>/d2-scenario.txt lists (written by whoever runs it), records the D2AC
// frames and orders in <game folder>/mod-link.txt, writes the .d2s into <game folder>/save when told to save
// and exits when told to quit.
//
// The Wine stand-in runs <rootfs>/opt/wine/run-program <unix dir> <program> <args> when that file exists;
// install(rootfs) writes it so that it starts this program with the host's Java.
//   java -cp <classes> standin.GameStandIn <x socket> <game folder> [<program> <args>]
package standin;

import com.caltania.guest.X11Client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class GameStandIn {
    private GameStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GameStandIn <x socket> <game folder> [<program> <args>]");
            System.exit(2);
        }
        File gameDir = new File(args[1]);
        String port = System.getenv("D2_MOD_PORT");
        File scenario = new File(gameDir, "d2-scenario.txt");
        ModLink link = null;
        if (port != null) {
            link = new ModLink(Integer.parseInt(port), new File(gameDir, "mod-link.txt"), new File(gameDir, "save"));
            link.startReceiving();
        }
        try (X11Client x = X11Client.connect(args[0])) {
            if (!x.accepted) {
                System.err.println("game stand-in: X server refused: " + x.refusal);
                System.exit(1);
            }
            int window = x.createWindow(x.root, 0, 0, 800, 600, X11Client.KEY_PRESS | X11Client.KEY_RELEASE
                    | X11Client.BUTTON_PRESS | X11Client.BUTTON_RELEASE | X11Client.POINTER_MOTION
                    | X11Client.EXPOSURE | X11Client.STRUCTURE_NOTIFY | X11Client.FOCUS_CHANGE);
            x.setTitle(window, "Diablo II");
            x.mapWindow(window);
            x.setInputFocus(window);
            int gc = x.createGC(window);
            int[] pixels = new int[800 * 600];
            java.util.Arrays.fill(pixels, 0x202830);
            x.putImage(window, gc, 0, 0, 800, 600, pixels);
            System.out.println("game stand-in: window " + window + " shown");
            System.out.flush();
            Thread events = new Thread(() -> recordInput(x, new File(gameDir, "game-input.txt")), "standin-x");
            events.setDaemon(true);
            events.start();
            if (link != null) {
                if (scenario.isFile()) link.play(scenario);
                link.awaitQuit();
            } else {
                events.join();
            }
        }
        System.exit(0);
    }

    private static void recordInput(X11Client x, File out) {
        try {
            while (true) {
                X11Client.Message m = x.next(60_000);
                if (m == null) continue;
                int type = m.type();
                if (type >= X11Client.KEY_PRESS_EVENT && type <= X11Client.MOTION_NOTIFY) {
                    try (PrintWriter w = new PrintWriter(new FileWriter(out, true))) {
                        w.println(m);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the server closed the connection: nothing more to record
        }
    }

    /** Writes &lt;rootfs&gt;/opt/wine/run-program, which starts this program with the given class path. */
    public static File install(File rootfs, String classPath) throws IOException {
        File script = new File(rootfs, "opt/wine/run-program");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String text = "#!/bin/sh\n"
                + "# Written by standin.GameStandIn.install: runs the game stand-in in place of the program.\n"
                + "exec '" + java + "' -cp '" + classPath + "' standin.GameStandIn '"
                + new File(rootfs, "tmp/.X11-unix/X0").getPath() + "' \"$@\"\n";
        Files.createDirectories(script.getParentFile().toPath());
        Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!script.setExecutable(true)) throw new IOException("cannot make " + script + " executable");
        return script;
    }
}
