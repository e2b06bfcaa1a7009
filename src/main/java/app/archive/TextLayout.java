package app.archive;

import java.util.Set;
import java.util.function.ToIntFunction;

abstract public class TextLayout {

    // Splits text into two halves around the space closest to the middle; a single chunk
    // if the text already fits the measure or has no break point.
    public static String[] splitText(String text, ToIntFunction width, float maxWidth) {
        // The width is an int compared against a float limit. Text with no space is returned whole
        // even when it is wider than maxWidth.
        if (width.applyAsInt(text) <= maxWidth || text.indexOf(' ') < 0) {
            return new String[]{text};
        }
        int best = -1;
        for (int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            // The strict < keeps the earlier space on a tie. For "ab cd ef" (middle 4), the spaces
            // at 2 and 5 are 2 and 1 away, so 5 wins.
            if (best < 0 || Math.abs(i - text.length() / 2) < Math.abs(best - text.length() / 2)) {
                best = i;
            }
        }
        // The chosen space belongs to neither half.
        return new String[]{text.substring(0, best), text.substring(best + 1)};
    }

    public static boolean logicalAnd(boolean c1, boolean c2) {
        return c1 && c2;
    }

    // Gives each name a running offset that starts at start; laid-out entries use up twice
    // their measure plus the gap. The last "quests" entry that is not laid out gets the
    // final offset instead of its position in the run.
    public static float[] computeOffsets(String[] names, float[] meas, int emblems, Set skip,
                                         boolean compact, float start, float gap) {
        float[] off = new float[names.length];
        int query = -1;
        for (int i = 0; i < names.length; i++) {
            boolean laid = compact || i == emblems || skip.contains(names[i]);
            if (!laid && "quests".equals(names[i])) {
                query = i;
                continue;
            }
            off[i] = start;
            if (laid) {
                // Only laid-out entries consume space, so other entries share the current offset.
                // With meas 10 and gap 4, start drops by 24.
                start -= meas[i] * 2 + gap;
            }
        }
        if (query >= 0) {
            // This runs after the loop, so the offset is below every laid-out entry, including
            // ones after it.
            off[query] = start;
        }
        return off;
    }

    // True if either of the first two flags is set, or the third one is set for the "quests" row.
    public static boolean shouldShowQuests(String rowKey, boolean onlyWithQuests,
                                           boolean limitToActs, boolean pinnedToAct1) {
        return onlyWithQuests || limitToActs || (pinnedToAct1 && "quests".equals(rowKey));
    }
}
