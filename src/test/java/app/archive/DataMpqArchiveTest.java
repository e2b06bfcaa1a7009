package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.MpqWriter;

/** Reading files out of an MPQ written by the stand-in's MPQ writer. */
public class DataMpqArchiveTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] text(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) ('a' + i % 23);
        return b;
    }

    @Test
    public void readsCompressedRawAndEmptyFilesByAnyNameSpelling() throws IOException {
        byte[] levels = text(10000); // three sectors, zlib-packed
        byte[] noise = new byte[5000]; // does not pack: raw sectors inside a compressed file
        new Random(7).nextBytes(noise);
        File file = tmp.newFile("data.mpq");
        new MpqWriter().add("data\\global\\excel\\levels.bin", levels).add("data\\noise.bin", noise)
                .add("empty.txt", new byte[0]).write(file);

        try (MpqArchive mpq = new MpqArchive(file)) {
            assertArrayEquals(levels, mpq.readFile("DATA/Global/Excel/LEVELS.BIN"));
            assertArrayEquals(noise, mpq.readFile("data\\noise.bin"));
            assertEquals(0, mpq.readFile("empty.txt").length);
            assertNull(mpq.readFile("data\\global\\excel\\missing.bin"));
        }
    }

    @Test
    public void findsTheHeaderBehindAStubAtA512ByteStep() throws IOException {
        File plain = tmp.newFile("plain.mpq");
        new MpqWriter().add("a.txt", text(100)).write(plain);
        File withStub = tmp.newFile("installer.exe");
        try (FileOutputStream out = new FileOutputStream(withStub)) {
            out.write(new byte[1024]);
            out.write(Files.readAllBytes(plain.toPath()));
        }
        try (MpqArchive mpq = new MpqArchive(withStub)) {
            assertArrayEquals(text(100), mpq.readFile("a.txt"));
        }
    }

    @Test(expected = IOException.class)
    public void refusesAFileWithoutAnMpqHeader() throws IOException {
        File file = tmp.newFile("not.mpq");
        Files.write(file.toPath(), text(4096));
        new MpqArchive(file).close();
    }
}
