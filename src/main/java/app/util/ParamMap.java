/*
 * Insertion-ordered string map filled by chained put calls and rendered as space-separated
 * key=value pairs, e.g. put("w", 640).put("h", 480) prints "w=640 h=480".
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class ParamMap implements Iterable<String> {
    private final LinkedHashMap<String, String> entries = new LinkedHashMap<>();

    public String get(String key) {
        // Missing keys read as "", so has is needed to tell them from empty values.
        return entries.getOrDefault(key, "");
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public ParamMap put(String key, Object value) {
        // Values are stored through String.valueOf, so null becomes "null"; putting an existing
        // key again keeps its original position.
        entries.put(key, String.valueOf(value));
        return this;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public String[] toPairs() {
        String[] result = new String[entries.size()];
        int i = 0;
        for (String key : entries.keySet())
            result[i++] = key + "=" + entries.get(key);
        return result;
    }

    @Override
    public Iterator<String> iterator() {
        return entries.keySet().iterator();
    }

    @Override
    public String toString() {
        return String.join(" ", toPairs());
    }
}
