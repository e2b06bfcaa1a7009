package app.archive;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites values in localized string tables.
 */
public abstract class LocalizedText {

    static final String[] sectionMarkers = {"[STR_STATS_UNASSIGN_WITH_LIMIT]", "[STR_STATS_UNASSIGN_WITHOUT_LIMIT]"};

    /** One {@code KEY=value} line - group 1 the key, 2 the value, 3 the trailing line break. */
    private static final Pattern entryPattern = Pattern.compile("([A-Z]{3})=([^\r\n]*)(\r?\n?)");
    /**
     * {@code text} with, inside the listed sections only, the DEU key's value set to {@code deuValue}
     * and every other three-letter key's to {@code restValue}; {@code %} in the new values is doubled.
     */
    public static String localizeText(String text, String deuValue, String restValue) {
        var out = new StringBuilder(text.length() + 256);
        boolean inScope = false;
        for (int lineStart = 0; lineStart < text.length(); ) {
            // Each line keeps its '\n'; the last line may have none.
            int lineEnd = text.indexOf('\n', lineStart);
            lineEnd = lineEnd < 0 ? text.length() : lineEnd + 1;
            var line = text.substring(lineStart, lineEnd);
            lineStart = lineEnd;
            var trimmed = line.trim();
            // Any bracketed line resets the scope; only an exact marker, compared after trim,
            // turns it on.
            if (trimmed.startsWith("[")) inScope = java.util.Arrays.stream(sectionMarkers).anyMatch(trimmed::equals);
            Matcher matcher = inScope ? entryPattern.matcher(line) : null;
            // Group 3 keeps the original line break, including a '\r'; lines that do not match are
            // copied unchanged.
            if (matcher != null && matcher.matches())
                out.append(matcher.group(1)).append('=').append(("DEU".equals(matcher.group(1)) ? deuValue : restValue).replace("%", "%%"))
                        .append(matcher.group(3));
            else out.append(line);
        }
        return out.toString();
    }

    /** The UTF-16LE variant: {@code data} must start with the FF FE byte order mark, otherwise
     * the result is {@code null}. */
    public static byte[] localizeUtf16Bytes(byte[] data, String deuValue, String restValue) {
        // Null, too short, or missing the byte order mark all give null.
        if (data == null || data.length < 2 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xFE) return null;
        // The byte order mark is stripped before decoding and written back below.
        var body = localizeText(new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE), deuValue, restValue).getBytes(StandardCharsets.UTF_16LE);
        var out = new byte[body.length + 2];
        out[0] = (byte) 0xFF; 
        out[1] = (byte) 0xFE; // UTF-16LE byte order mark
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }

}
