package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GameFolderMaker;

/** Archive over the stand-in game folder: stacked MPQs, DC6 frames in a palette, failures. */
public class DataArchiveTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File gameDir;

    @Before
    public void makeFolder() throws IOException {
        gameDir = tmp.newFolder("Diablo II");
        GameFolderMaker.make(gameDir);
    }

    @Test
    public void decodesDc6FramesInTheNamedPalette() throws IOException {
        try (Archive archive = new Archive(gameDir)) {
            Archive.Dc6Frame[] potion = archive.getFrames("data\\global\\items\\invhp5.dc6");
            assertEquals(1, potion.length);
            Archive.Dc6Frame f = potion[0];
            assertEquals(28, f.width);
            assertEquals(28, f.height);
            assertEquals(28, f.offsetY);
            // act 1: the border is red at full shade (255, 40, 40), the fill shade 29 of 32
            assertEquals(0xFFFF2828, f.pixels[0]);
            assertEquals(0xFFE72424, f.pixels[14 * 28 + 14]);

            // the same sprite in the "Sky" palette: the red group's indexes show green there
            Archive.Dc6Frame sky = archive.readFrames("data\\global\\items\\invhp5.dc6", "Sky")[0];
            assertEquals(0xFF28DC3C, sky.pixels[0]);

            // a wide frame: rows longer than one 127-pixel run, the right border at x = 199
            Archive.Dc6Frame tile = archive.loadDc6WithPalette("data\\global\\ui\\FrontEnd\\TCPIPscreen.dc6", "Sky")[0];
            assertEquals(200, tile.width);
            assertEquals(tile.pixels[0], tile.pixels[100 * 200 + 199]);
            assertNotEquals(tile.pixels[0], tile.pixels[100 * 200 + 100]);
        }
    }

    @Test
    public void glyphRowsComeOutTopDownWithTransparentGaps() throws IOException {
        try (Archive archive = new Archive(gameDir)) {
            Archive.Dc6Frame[] font = archive.loadDc6("data\\local\\font\\latin\\font16.dc6");
            assertEquals(256, font.length);
            Archive.Dc6Frame a = font['A'];
            assertEquals(12, a.width);
            assertEquals(16, a.height);
            // top row of 'A' is .###. at twice the size: x 0-1 clear, x 2-7 lit
            assertEquals(0, a.pixels[0]);
            assertEquals(0xFFFFFFFF, a.pixels[2]);
            // the bar row (row 3) is lit from x 0, the row below the glyph is clear
            assertEquals(0xFFFFFFFF, a.pixels[6 * 12]);
            assertEquals(0, a.pixels[14 * 12 + 2]);
        }
    }

    @Test
    public void thePatchHidesTheBaseGameAndAbsentFilesAreNull() throws IOException {
        try (Archive archive = new Archive(gameDir)) {
            assertEquals(4 + 5 * 544, archive.readFile("data\\global\\excel\\levels.bin").length);
            assertNull(archive.getBytes("data\\global\\excel\\nothing.bin"));
            assertNull(archive.getFrames("data\\global\\ui\\PANEL\\nothing.dc6"));
            assertNull(archive.loadDcc("data\\global\\overlays\\nothing.dcc"));
        }
        // one MPQ alone: the base game's levels.bin
        try (Archive base = new Archive(new File(gameDir, "d2data.mpq"))) {
            assertEquals(4 + 3 * 544, base.readBytes("data\\global\\excel\\levels.bin").length);
        }
    }

    @Test
    public void failsWithoutArchivesOrPalette() throws IOException {
        File empty = tmp.newFolder("empty");
        new File(empty, "Game.exe").createNewFile();
        try {
            new Archive(empty).close();
            fail("a folder without MPQs opened");
        } catch (IOException expected) {
        }
        // the expansion alone has its sprite but no palette to show it in
        try (Archive expansion = new Archive(new File(gameDir, "d2exp.mpq"))) {
            assertNull(expansion.getPalette());
            expansion.readFrames("data\\global\\ui\\FrontEnd\\gameselectscreenEXP.dc6", "Sky");
            fail("frames without a palette");
        } catch (IOException expected) {
        }
    }
}
