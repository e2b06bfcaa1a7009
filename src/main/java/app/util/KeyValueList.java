/*
 * Reads settings from one string of comma-separated key=value pairs, such as "w=640,full=1",
 * through typed getters that scan entries with the iterator and fall back to a default. The
 * iterator keeps its positions in one-element arrays captured by an anonymous class and skips
 * empty segments between commas.
 */
package app.util;

import java.util.Iterator;

public class KeyValueList implements Iterable<String[]> {
    private String data = "";

    public KeyValueList(String data) {
        this.data = data == null || data.isEmpty() ? "" : data;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * The first match wins, so a repeated key returns its earliest value; a key written without
     * '=' reads as "".
     */
    public String getString(String key, String defValue) {
        if (data.isEmpty()) return defValue;

        for (String[] entry : this)
            if (entry[0].equals(key))
                return entry[1];

        return defValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Any value other than "1", "t" or "true" gives false even when the default is true; only
        // an absent or empty value keeps the default.
        String value = getString(key);
        if (!value.isEmpty()) {
            defValue = value.equals("1") ||
                    value.equals("t") ||
                    value.equals("true");
        }
        return defValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        try {
            String value = getString(key);
            if (!value.isEmpty()) {
                defValue = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {}
        return defValue;
    }

    @Override
    public Iterator<String[]> iterator() {
        final int[] fields = {data.indexOf(",")};
        // indices holds the current segment's start and exclusive end; with no comma the segment
        // is the whole string.
        final int[] indices = {0, fields[0] == -1 ? data.length() : fields[0]};
        final String[] kv = new String[2];

        return new Iterator<String[]>() {
            @Override
            public boolean hasNext() {
                // Skips empty segments: in "a=1,,b" the range after "a=1" is 4..4, so it moves to
                // 5..6 and "b" comes next; only hasNext skips, so each next must follow a hasNext.
                while (indices[0] == indices[1] && indices[1] < data.length()) {
                    indices[0] = indices[1] + 1;
                    indices[1] = data.indexOf(",", indices[0]);
                    if (indices[1] == -1)
                        indices[1] = data.length();
                }
                return indices[0] < indices[1];
            }

            @Override
            public String[] next() {
                fields[0] = data.indexOf("=", indices[0]);
                // An '=' beyond the segment's end belongs to a later pair, so the key runs to the
                // segment end and the value is empty.
                if (fields[0] == -1 || fields[0] > indices[1])
                    fields[0] = indices[1];
                kv[0] = data.substring(indices[0], fields[0]);
                kv[1] = data.substring(Math.min(fields[0] + 1, indices[1]), indices[1]);

                indices[0] = indices[1] + 1;

                indices[1] = data.indexOf(",", indices[0]);
                if (indices[1] == -1)
                    indices[1] = data.length();

                // The same two-element array is reused on every call, so callers must copy any
                // entry they keep.
                return kv;
            }
        };
    }

    @Override
    public String toString() {
        return data;
    }
}
