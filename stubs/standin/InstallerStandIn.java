// Stand-in: Blizzard's Diablo II / Lord of Destruction installer (Installer.exe) together with the helper that
// drives its dialogs, as Wine runs it for D2InstallActivity. The real installer checks the CD key; that check is
// the game's licence check and is not rebuilt: this stand-in refuses every key, as a licence server would.
// What it does for real: it takes the key line from the app's loopback port (D2_KEY_PORT) without keeping it,
// and writes the helper log the app follows (D2_HELPER_LOG, lines "<seconds> <event> <value>"):
//   start-menu 0, then wrong-key 1 and child-ended 1 for any key; pipe-connect 1 when the port cannot be
//   reached, pipe-read 1 when no key line arrives. It installs no files (no key is ever accepted).
//
// The Wine stand-in runs <rootfs>/opt/wine/run-program <unix dir> <program> <args> when that file exists;
// install(rootfs, classPath) writes it so that it starts this program with the host's Java.
//   java -cp <classes> standin.InstallerStandIn <unix dir> <program> [<args>]
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class InstallerStandIn {
    private InstallerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String logPath = System.getenv("D2_HELPER_LOG");
        String port = System.getenv("D2_KEY_PORT");
        if (logPath == null) {
            System.err.println("installer stand-in: no D2_HELPER_LOG");
            System.exit(2);
        }
        try (PrintStream log = new PrintStream(new FileOutputStream(logPath, true), true, "UTF-8")) {
            event(log, "start-menu", "0");
            boolean gotKey;
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                         StandardCharsets.US_ASCII))) {
                String key = in.readLine();
                gotKey = key != null && !key.isEmpty();
            } catch (IOException | NumberFormatException e) {
                event(log, "pipe-connect", "1");
                System.exit(1);
                return;
            }
            if (!gotKey) {
                event(log, "pipe-read", "1");
                System.exit(1);
            }
            // Any key: the licence check refuses it.
            event(log, "wrong-key", "1");
            event(log, "child-ended", "1");
        }
        System.exit(1);
    }

    private static void event(PrintStream log, String event, String value) {
        log.println(System.currentTimeMillis() / 1000 + " " + event + " " + value);
    }

    /** Writes &lt;rootfs&gt;/opt/wine/run-program, which starts this program with the given class path. */
    public static File install(File rootfs, String classPath) throws IOException {
        File script = new File(rootfs, "opt/wine/run-program");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String text = "#!/bin/sh\n"
                + "# Written by standin.InstallerStandIn.install: runs the installer stand-in in place of the program.\n"
                + "exec '" + java + "' -cp '" + classPath + "' standin.InstallerStandIn \"$@\"\n";
        Files.createDirectories(script.getParentFile().toPath());
        Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!script.setExecutable(true)) throw new IOException("cannot make " + script + " executable");
        return script;
    }
}
