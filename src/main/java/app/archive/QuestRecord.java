/*
 * Decodes a byte message carrying a difficulty and a list of 16-bit word ids, and serializes the
 * result to a JSON object tagged "quest" with a receive time and sequence number. parse checks the
 * length and a type byte before reading and returns null on any mismatch; toJson returns null if
 * building the JSON fails.
 */
package app.archive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuestRecord {
    public final int difficulty;
    private final int[] wordIds;

    private QuestRecord(int difficulty, int[] wordIds) {
        this.difficulty = difficulty;
        this.wordIds = wordIds;
    }

    public static String toJson(QuestRecord quest, int type, long receivedAt) {
        try {
            JSONArray words = new JSONArray();
            for (int id : quest.wordIds) words.put(id);
            return new JSONObject()
                    .put("t", "quest")
                    .put("ms", receivedAt)
                    .put("seq", type)
                    .put("schwierigkeit", quest.difficulty)
                    .put("woerter", words)
                    .toString();
        } catch (JSONException error) {
            return null;
        }
    }

    public static QuestRecord parse(byte[] data, int length) {
        // Byte 5 must equal 9; byte 8 then holds the difficulty and byte 9 the word count.
        if (data == null || length < 10 || length > data.length || (data[5] & 0xFF) != 9) return null;
        int count = data[9] & 0xFF;
        // Each word is two little-endian bytes from offset 10, so a count of 3 needs at least 16
        // bytes.
        if (length < 10 + count * 2) return null;
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            words[i] = (data[10 + i * 2] & 0xFF) | ((data[11 + i * 2] & 0xFF) << 8);
        }
        return new QuestRecord(data[8] & 0xFF, words);
    }

    public int[] getWordIds() {
        // Hands out a copy, so callers cannot alter the stored ids.
        return wordIds.clone();
    }
}
