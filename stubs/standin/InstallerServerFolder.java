// Stand-in: what Blizzard's download server holds for the game installer (D2InstallActivity), to be served by
// standin.FolderHttpServer. Made up and small:
//   download/getLegacy          the downloader (the server answers every locale/product query with it): "MZ", zero
//                               padding to 600 KiB, then the torrent manifest of the installer files, as the real
//                               downloader carries it at its end (announce, locale, info: name, piece length,
//                               pieces, files)
//   Diablo II/Installer.exe     made-up installer bytes (the files the downloader would fetch)
//   Diablo II/Installer Tome.mpq
// Its manifest's info-hash is not pinned by the app (no real pin is known), so the app refuses it at the pin check.
//   java -cp <classes> standin.InstallerServerFolder <folder> [<locale>]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class InstallerServerFolder {
    public static final String CONTENT = "Diablo II";
    public static final String[] FILES = {"Installer.exe", "Installer Tome.mpq"};
    private static final int PIECE = 16384;

    private InstallerServerFolder() {
    }

    public static void main(String[] args) throws IOException {
        make(new File(args[0]), args.length > 1 ? args[1] : "deDE");
    }

    /** Writes the folder; returns the downloader file. */
    public static File make(File dir, String locale) throws IOException {
        File content = new File(dir, CONTENT);
        Files.createDirectories(content.toPath());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < FILES.length; i++) {
            byte[] bytes = fileBytes(FILES[i], i == 0 ? 21000 : 30000);
            Files.write(new File(content, FILES[i]).toPath(), bytes);
            all.write(bytes);
            Map<String, Object> file = new TreeMap<>();
            file.put("length", (long) bytes.length);
            file.put("path", Arrays.asList((Object) FILES[i]));
            files.add(file);
        }
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; at += PIECE)
            pieces.write(sha1(Arrays.copyOfRange(data, at, Math.min(data.length, at + PIECE))));
        Map<String, Object> info = new TreeMap<>();
        info.put("files", files);
        info.put("name", CONTENT);
        info.put("piece length", (long) PIECE);
        info.put("pieces", pieces.toByteArray());
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("announce", "http://127.0.0.1/announce");
        torrent.put("info", info);
        torrent.put("locale", locale);

        ByteArrayOutputStream exe = new ByteArrayOutputStream();
        exe.write('M');
        exe.write('Z');
        exe.write(new byte[600 * 1024 - 2]);
        exe.write(encode(torrent));
        File downloader = new File(dir, "download/getLegacy");
        Files.createDirectories(downloader.getParentFile().toPath());
        Files.write(downloader.toPath(), exe.toByteArray());
        return downloader;
    }

    private static byte[] fileBytes(String name, int size) {
        byte[] bytes = new byte[size];
        byte[] label = ("stand-in " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) bytes[i] = i < label.length ? label[i] : (byte) (i * 31 + name.length());
        return bytes;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bencode: strings (String or byte[]), integers (Long), lists, dictionaries (keys sorted). */
    private static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof Long) {
            out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof String || value instanceof byte[]) {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            out.write((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        } else if (value instanceof List) {
            out.write('l');
            for (Object each : (List<?>) value) out.write(encode(each));
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                out.write(encode(entry.getKey()));
                out.write(encode(entry.getValue()));
            }
            out.write('e');
        }
        return out.toByteArray();
    }
}
