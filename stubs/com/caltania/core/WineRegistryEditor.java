// Stand-in for the maker's minified library class com.caltania.core.WineRegistryEditor: edits a
// Wine registry text file (system.reg / user.reg) in place. Written from its callers (the
// launcher's minified calls l and c are mended to setCreateKeyIfNotExist and getStringValue).
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Loads the file on construction and writes it back on close when something changed. Keys are
 * given with single backslashes ("Software\\Wine\\Drivers"); the file holds them doubled, in
 * sections "[Software\\\\Wine\\\\Drivers] 1700000000". Values are lines "\"Name\"=data" where data
 * is "\"text\"", "dword:0000000a" or "hex:01,02".
 */
public class WineRegistryEditor implements AutoCloseable {
    private final File file;
    private final List<String> lines = new ArrayList<>();
    private boolean createKeyIfNotExist = true;
    private boolean modified;

    public WineRegistryEditor(File file) {
        this.file = file;
        try {
            if (file.isFile()) lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        if (lines.isEmpty()) {
            lines.addAll(Arrays.asList("WINE REGISTRY Version 2", ""));
        }
    }

    /** With false, setters skip keys that are not in the file yet. */
    public void setCreateKeyIfNotExist(boolean create) {
        createKeyIfNotExist = create;
    }

    public void setStringValue(String key, String name, String value) {
        setRawValue(key, name, "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    public void setDwordValue(String key, String name, int value) {
        setRawValue(key, name, String.format(Locale.ROOT, "dword:%08x", value));
    }

    /** value is a run of hex digits, two per byte. */
    public void setHexValue(String key, String name, String value) {
        StringBuilder data = new StringBuilder("hex:");
        for (int i = 0; i + 1 < value.length(); i += 2) {
            if (i > 0) data.append(',');
            data.append(value, i, i + 2);
        }
        setRawValue(key, name, data.toString().toLowerCase(Locale.ROOT));
    }

    /** A string value without its quotes; other types as written ("dword:00000001"); null if absent. */
    public String getStringValue(String key, String name) {
        int header = findKey(key);
        if (header < 0) return null;
        int line = findValue(header, name);
        if (line < 0) return null;
        String data = lines.get(line).substring(valuePrefix(name).length());
        if (data.length() >= 2 && data.startsWith("\"") && data.endsWith("\"")) {
            return data.substring(1, data.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return data;
    }

    private void setRawValue(String key, String name, String data) {
        int header = findKey(key);
        if (header < 0) {
            if (!createKeyIfNotExist) return;
            if (!lines.get(lines.size() - 1).isEmpty()) lines.add("");
            long now = System.currentTimeMillis() / 1000;
            lines.add("[" + key.replace("\\", "\\\\") + "] " + now);
            lines.add("#time=" + Long.toHexString(now * 10000000L + 116444736000000000L));
            lines.add("");
            header = lines.size() - 3;
        }
        String line = valuePrefix(name) + data;
        int existing = findValue(header, name);
        if (existing >= 0) {
            int end = existing;
            // A long value continues over lines that end in a backslash.
            while (lines.get(end).endsWith("\\") && end + 1 < lines.size()) end++;
            for (int i = end; i > existing; i--) lines.remove(i);
            lines.set(existing, line);
        } else {
            int insert = header + 1;
            while (insert < lines.size() && lines.get(insert).startsWith("#")) insert++;
            lines.add(insert, line);
        }
        modified = true;
    }

    private static String valuePrefix(String name) {
        return name.equals("@") ? "@=" : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"=";
    }

    private int findKey(String key) {
        String wanted = "[" + key.replace("\\", "\\\\").toLowerCase(Locale.ROOT) + "]";
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).toLowerCase(Locale.ROOT);
            if (line.equals(wanted) || line.startsWith(wanted + " ")) return i;
        }
        return -1;
    }

    private int findValue(int header, String name) {
        String prefix = valuePrefix(name).toLowerCase(Locale.ROOT);
        for (int i = header + 1; i < lines.size() && !lines.get(i).startsWith("["); i++) {
            if (lines.get(i).toLowerCase(Locale.ROOT).startsWith(prefix)) return i;
        }
        return -1;
    }

    @Override
    public void close() {
        if (!modified) return;
        try {
            Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
