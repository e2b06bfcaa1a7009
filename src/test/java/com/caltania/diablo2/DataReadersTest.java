package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.archive.LocalizedStrings;
import standin.GameFolderMaker;

/** The readers on top of Archive, on the stand-in game folder. */
public class DataReadersTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rendersTextInTheGameFont() throws IOException {
        File dir = tmp.newFolder("game");
        GameFolderMaker.make(dir);
        try (Archive archive = new Archive(dir)) {
            ImageFactory font = ImageFactory.load(archive, "font16");
            // advances from font16.tbl: 12 per letter, 8 for the space
            assertEquals(12 * 8 + 8, font.textWidth("Blut moor"));
            ImageFactory.PixelGrid text = font.render("Blut moor", 0xC7B377);
            assertEquals(104, text.width);
            assertEquals(16, text.height);
            // top row of 'B' is ####. twice as large: lit in the tint at x 0-7, clear at x 8-11
            assertEquals(0xFFC7B377, text.pixels[0]);
            assertEquals(0, text.pixels[9]);
        }
    }

    @Test
    public void itemIconsAreFoundThroughMiscBinAndAMissingFontIsNull() throws IOException {
        File dir = tmp.newFolder("game");
        GameFolderMaker.make(dir);
        try (Archive archive = new Archive(dir)) {
            // gpw, gpg, gpy, gpr: misc.bin names each one's inventory graphic
            Archive.Dc6Frame[] icons = AssetStore.loadItemIcons(archive);
            assertEquals(4, icons.length);
            for (Archive.Dc6Frame icon : icons) assertEquals(28, icon.width);
            assertEquals(0xFFFF2828, icons[3].pixels[0]);
            assertNull(ImageFactory.load(archive, "font42"));
        }
    }

    @Test
    public void levelNamesAndStringsComeInTheGameLanguage() throws IOException {
        File dir = tmp.newFolder("game");
        GameFolderMaker.make(dir);
        try (Archive archive = new Archive(dir)) {
            LevelTable levels = LevelTable.load(archive);
            assertEquals("Blutmoor", levels.getString(2));
            assertEquals("Lager der J\u00e4gerinnen", levels.getString(1));
            assertEquals("Steinfeld", levels.getString(4)); // only in the patch's levels.bin
            assertNull(levels.getString(5));

            LocalizedStrings strings = new LocalizedStrings(archive);
            assertEquals("deu", strings.getLanguage());
            assertEquals("Blutmoor", strings.getString(1));
            assertEquals("1.13d", strings.getString(10000));
            assertEquals("Lord of Destruction", strings.getString(20000));
            // a language the data lacks falls back to eng
            LocalizedStrings french = new LocalizedStrings(archive, "fra");
            assertEquals("eng", french.getLanguage());
            assertEquals("Cancel", french.findStringByText("strCancel"));
        }
    }

    @Test
    public void withoutTheBaseGameThereAreNoLevelsOrStrings() throws IOException {
        File dir = tmp.newFolder("game");
        GameFolderMaker.make(dir);
        try (Archive expansion = new Archive(new File(dir, "d2exp.mpq"))) {
            assertNull(LevelTable.load(expansion));
            LocalizedStrings strings = new LocalizedStrings(expansion);
            assertNull(strings.getLanguage());
            assertNull(strings.getString(20000));
        }
    }
}
