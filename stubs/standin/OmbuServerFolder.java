// Stand-in for the contents of the Ombu update/download server (served by standin.FolderHttpServer
// on loopback; EnvBridge's "ombu.servidor" setting points the app at it). Writes a made-up folder:
//   juego/            the game files (GameFolderMaker's folder with a Game.exe of version 1.14.1.68)
//   juego/archivos.txt  "<sha256>  <size>  <name>[  audio]" for each of them, computed from the files
//   android/version.json, android/version.json.firma  a version record signed with a key made on
//                     the spot (not the maker's: the app has no key and refuses every record)
// Run by hand: java -cp <classes> standin.OmbuServerFolder <folder>
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

public final class OmbuServerFolder {
    private OmbuServerFolder() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "ombu-servidor");
        make(dir);
        System.out.println("wrote " + dir);
    }

    /** Writes the folder; the music MPQ is listed as audio. */
    public static void make(File dir) throws IOException {
        File game = new File(dir, "juego");
        GameFolderMaker.make(game);
        GameFolderMaker.writeGameExe(new File(game, "Game.exe"), 1, 14, 1, 68);
        writeList(game);
        writeVersion(new File(dir, "android"), "0.2.17", 217, "ombuserver-0.2.17.apk");
    }

    /** (Re)writes juego/archivos.txt from the files now in the folder. */
    public static void writeList(File game) throws IOException {
        StringBuilder list = new StringBuilder("# archivos del juego\n");
        File[] files = game.listFiles();
        if (files == null) throw new IOException("no folder " + game);
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || file.getName().equals("archivos.txt")) continue;
            list.append(sha256(Files.readAllBytes(file.toPath()))).append("  ").append(file.length())
                    .append("  ").append(file.getName())
                    .append(file.getName().equalsIgnoreCase("d2music.mpq") ? "  audio" : "").append('\n');
        }
        Files.write(new File(game, "archivos.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A version record with flag 37 and its signature by a key made here. */
    public static void writeVersion(File android, String version, int versionCode, String fileName)
            throws IOException {
        android.mkdirs();
        byte[] apk = ("stand-in apk " + version).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(android, fileName).toPath(), apk);
        String json = "{\"version\":\"" + version + "\",\"versionCode\":" + versionCode
                + ",\"fileName\":\"" + fileName + "\",\"size\":" + apk.length
                + ",\"sha256\":\"" + sha256(apk) + "\",\"series\":\"2\",\"flags\":[37]"
                + ",\"certificate\":\"\",\"notes\":\"Versión de prueba\"}";
        byte[] record = json.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(android, "version.json").toPath(), record);
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(pair.getPrivate());
            signer.update(record);
            Files.write(new File(android, "version.json.firma").toPath(),
                    Base64.getEncoder().encode(signer.sign()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
