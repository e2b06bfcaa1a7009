/*
 * Builds a prefilled issue-tracker URL whose query carries a template name plus version, phone and
 * Android fields. Each field value goes through normalizeSpaces, which collapses runs of
 * whitespace and control characters to one space and drops them at both ends, then truncateTitle
 * limits it to 64 code points and 192 encoded characters, and urlEncode percent-encodes it. Fields
 * that end up empty are left out of the query.
 */
package app.archive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class IssueText {
    static String platformLabel(String androidRelease, int sdkInt) {
        String release = normalizeSpaces(androidRelease);
        // An sdkInt of 0 or below gives no API part: release "14" with 34 gives "Android 14 (API
        // 34)", an empty release with 34 gives "API 34".
        String api = sdkInt > 0 ? "API " + sdkInt : "";
        if (release.isEmpty()) return api;
        return api.isEmpty() ? "Android " + release : "Android " + release + " (" + api + ")";
    }

    static String normalizeSpaces(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isISOControl(codePoint)
                    || Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)) {
                // A space is only pending once text exists, so leading whitespace is dropped, and
                // a trailing pending space is never written.
                pendingSpace = result.length() > 0;
                continue;
            }
            if (pendingSpace) {
                result.append(' ');
                pendingSpace = false;
            }
            result.appendCodePoint(codePoint);
        }
        return result.toString();
    }

    static String urlEncode(String value) {
        try {
            // URLEncoder uses form encoding with '+' for spaces; a literal '+' is already %2B, so
            // this replace turns only spaces into %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException error) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(error);
        }
    }

    static String truncateTitle(String value) {
        String result = normalizeSpaces(value);
        if (result.codePointCount(0, result.length()) > 64) {
            // Cutting by code-point offset never splits a surrogate pair; trim removes a space
            // left at the cut.
            result = result.substring(0, result.offsetByCodePoints(0, 64)).trim();
        }
        // Drops one code point at a time until the encoded form fits 192 characters, since one
        // non-ASCII code point can encode to as many as 12 characters and 64 code points alone do
        // not bound the length.
        while (!result.isEmpty() && urlEncode(result).length() > 192) {
            int last = result.offsetByCodePoints(0, result.codePointCount(0, result.length()) - 1);
            result = result.substring(0, last).trim();
        }
        return result;
    }

    private static void appendField(StringBuilder url, String name, String value) {
        String safe = truncateTitle(value);
        if (!safe.isEmpty()) {
            url.append('&')
                    .append(name)
                    .append('=')
                    .append(urlEncode(safe));
        }
    }

    static String mergeLabels(String manufacturer, String model) {
        String maker = normalizeSpaces(manufacturer);
        String phoneModel = normalizeSpaces(model);
        if (maker.isEmpty()) return phoneModel;
        if (phoneModel.isEmpty()) return maker;
        // A case-insensitive prefix check avoids repeating the maker: maker "Abc" and model "ABC
        // 5" give "ABC 5", while maker "Abc" and model "X1" give "Abc X1".
        if (phoneModel.regionMatches(true, 0, maker, 0, maker.length())) return phoneModel;
        return maker + ' ' + phoneModel;
    }

    public static String buildIssueUrl(
            String gameVersion,
            String manufacturer,
            String model,
            String androidRelease,
            int sdkInt) {
        StringBuilder url = new StringBuilder("https://github.com/example-owner/D2Android-Releases/issues/new");
        // The template parameter is always present, so every later field can begin with '&'.
        url.append("?template=").append(urlEncode("bug.yml"));
        appendField(url, "version", gameVersion);
        appendField(url, "phone", mergeLabels(manufacturer, model));
        appendField(url, "android", platformLabel(androidRelease, sdkInt));
        return url.toString();
    }
}
