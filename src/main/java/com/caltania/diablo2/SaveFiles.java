package com.caltania.diablo2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Listado de personajes: lee la cabecera de cada .d2s.
 */
abstract class SaveFiles {
    /** Busca charName.d2s en la carpeta sin distinguir mayúsculas. */
    static File findSaveFile(File saveDir, String charName) {
        // If several names differ only in case, the first one listFiles returns wins.
        if (saveDir == null || charName == null || charName.isEmpty()) return null;
        File[] files = saveDir.listFiles();
        if (files == null) return null;
        for (File file : files)
            if (file.isFile() && file.getName().equalsIgnoreCase(charName + ".d2s")) return file;
        return null;
    }

    /**
     * ¿El .d2s de este personaje es hardcore? Lee solo los primeros 44 bytes.
     * null si no se pudo leer.
     */
    static Boolean readHardcoreFlag(File saveDir, String charName) {
        File file = findSaveFile(saveDir, charName);
        if (file == null) return null;
        byte[] header = new byte[44];
        int read = 0;
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            // read may return fewer bytes than asked, so it loops. A file shorter than 44 bytes
            // leaves read below 44, which makes the parse return null.
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                if (count <= 0) break;
                read += count;
            }
        } catch (java.io.IOException ioError) {
            return null;
        }
        return parseHardcoreFlag(header, read);
    }

    /**
     * Lo mismo sobre bytes ya leídos. null si no es un .d2s válido.
     */
    static Boolean parseHardcoreFlag(byte[] header, int read) {
        if (header == null || read < 44 || header.length < 44) return null;
        // Both header words must match exactly, or the file is not accepted.
        if (readIntLE(header, 0) != 0xAA55AA55 || readIntLE(header, 4) != 0x60) return null;
        // This is the same bit that isHardcore() tests on flags.
        return (header[36] & 0x04) != 0;
    }

    static List<SaveInfo> listSaves(File directory) {
        List<SaveInfo> result = new ArrayList<>();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return result;
        for (File file : files) {
            SaveInfo info = file.isFile() ? readSave(file) : null;
            if (info != null) result.add(info);
        }
        // Newest first. Unreadable files and files that fail parsing have already been left out.
        Collections.sort(result, SaveFiles::compareByModifiedDesc);
        return result;
    }

    private static int compareByModifiedDesc(SaveInfo a, SaveInfo b) {
        return Long.compare(b.modifiedTime, a.modifiedTime);
    }

    /**
     * Arma el SaveInfo a partir de los primeros 171 bytes, sin tocar el filesystem.
     * Devuelve null si el header no es de un .d2s válido.
     */
    static SaveInfo parseHeader(byte[] buffer, int bytesRead, String fileName, long modifiedTime) {
        if (buffer == null || bytesRead < 171 || buffer.length < 171) return null;
        if (readIntLE(buffer, 0) != 0xAA55AA55 || readIntLE(buffer, 4) != 0x60) return null;
        // The name takes bytes 20 to 35 and stops at the first zero, so it is at most 16
        // characters. ISO-8859-1 maps one byte to one character.
        int nameEnd = 20;
        while (nameEnd < 36 && buffer[nameEnd] != 0) nameEnd++;
        String charName = new String(buffer, 20, nameEnd - 20, java.nio.charset.StandardCharsets.ISO_8859_1);
        int maxBossAct = -1, progress = 0;
        // The last act with the high bit wins. Example: bytes 0x82, 0x00, 0x83 give act 2 and
        // stage 3.
        for (int act = 0; act < 3; act++) {
            int actByte = buffer[168 + act] & 0xFF;
            if ((actByte & (1 << 7)) != 0) {
                progress = actByte & 0x07;
                maxBossAct = act;
            }
        }
        return new SaveInfo(fileName, charName,
                buffer[36] & 0xFF, buffer[37] & 0xFF,
                buffer[40] & 0xFF, buffer[43] & 0xFF,
                maxBossAct, progress,
                modifiedTime);
    }

    static SaveInfo readSave(File file) {
        String name = file.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".d2s")) return null;
        byte[] buffer = new byte[171];
        int bytesRead = 0;
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            while (bytesRead < buffer.length) {
                int count = input.read(buffer, bytesRead, buffer.length - bytesRead);
                if (count <= 0) break;
                bytesRead += count;
            }
        } catch (java.io.IOException ioError) {
            return null;
        }
        return parseHeader(buffer, bytesRead, name.substring(0, name.length() - 4), file.lastModified());
    }

    private static int readIntLE(byte[] b, int off) {
        // Little-endian. Bytes 55 AA 55 AA read as 0xAA55AA55, a negative int, which compares
        // correctly with the int constant.
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    /** Estado de un save para el selector. */
    enum SaveStatus {
        NONE,
        DEAD_HARDCORE,
        NAME_NOT_FILE
    }

    static final class SaveInfo {
        /** Nombre del archivo sin ".d2s". */
        final String fileName;
        /** Nombre guardado en la cabecera. */
        final String charName;
        final int flags, progress;
        final int classId, level;
        /** act: -1 si ningún acto tiene la marca; stage va de 0 a 4. */
        final int act, stage;
        /** Hora de modificación del .d2s. */
        final long modifiedTime;
        SaveInfo(String fileName, String charName, int flags, int progress,
                 int classId, int level, int act, int stage, long modifiedTime) {
            this.fileName = fileName;
            this.charName = charName;
            this.flags = flags;
            this.progress = progress;
            this.classId = classId;
            this.level = level;
            this.act = act;
            // actByte & 0x07 can reach 7, so stage is clamped to 0..4.
            this.stage = Math.max(0, Math.min(4, stage));
            this.modifiedTime = modifiedTime;
        }

        /** Hardcore muerto. */
        boolean isDeadHardcore() {
            // Both bits 0x04 and 0x08 must be set. The 0x04 bit alone is only isHardcore().
            return (flags & 0x0C) == 0x0C;
        }
        boolean isExpansion() {
            return (flags & 0x20) != 0;
        }
        boolean isHardcore() {
            return (flags & 0x04) != 0;
        }

        int getValidAct() {
            // An act of -1, or one above getMaxAct(), becomes 0.
            return act >= 0 && act <= getMaxAct() ? act : 0;
        }

        /** Los 5 bits bajos de progress divididos por 5 en expansión o por 4 si no, con tope 2. */
        int getMaxAct() {
            int completedQuests = progress & 0x1F;
            // Example: progress 9 gives 9 / 5 = 1 in expansion and 9 / 4 = 2 otherwise.
            return Math.min(2, completedQuests / (isExpansion() ? 5 : 4));
        }

        /**
         * NAME_NOT_FILE si el nombre de la cabecera no coincide con el del archivo
         * o el nombre no es válido.
         */
        SaveStatus getStatus() {
            // Checked first, so a dead hardcore save with a mismatched name still reports
            // DEAD_HARDCORE.
            if (isDeadHardcore()) return SaveStatus.DEAD_HARDCORE;
            // The match is case-sensitive here, unlike findSaveFile.
            if (!charName.equals(fileName) || !DirectStartFiles.isValidName(fileName)) return SaveStatus.NAME_NOT_FILE;
            return SaveStatus.NONE;
        }
    }
}
