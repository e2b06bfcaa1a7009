package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Android-free core of the launch-argument feature.
 *
 * It answers two questions from a raw free-form string:
 *   1. Which tokens are accepted and passed to the game?  ({@link #parse})
 *   2. What is the final argument string?  ({@link #buildArgs})
 */
public abstract class LaunchArgs {
    /** Cap on accepted arguments; anything beyond it is reported as unknown,
     * never passed. */
    private static final int MAX_ARGS = 12;
    /** A longer token is dropped whole rather than truncated mid-flag. */
    private static final int MAX_TOKEN_LEN = 32;
    /** Hint kinds attached to tokens in {@link ParsedArgs#tagged}. */
    private static final int KIND_NORMAL = 0;       // no hint
    private static final int KIND_SOFT = 1;         // window-mode switch
    private static final int KIND_NOT_MAPPED = 2;   // renderer switch
    private static final int KIND_BNET = 3;         // Battle.net switch
    private static final int KIND_TOGGLE = 4;       // switch that buildArgs sets from its own flags

    /**
     * Builds the argument string: -3dfx, then each enabled toggle, then the
     * accepted free-form arguments.
     */
    public static String buildArgs(boolean direct, boolean txt, boolean ns, String freeArgs) {
        // Every result starts with -3dfx. For example, buildArgs(true, false, false, "-w foo")
        // gives "-3dfx -direct -w foo".
        StringBuilder sb = new StringBuilder("-3dfx");
        if (direct) sb.append(' ').append("-direct");
        if (txt) sb.append(' ').append("-txt");
        if (ns) sb.append(' ').append("-ns");
        // Free-form copies of the toggles are never appended here, because parse keeps them out of
        // accepted, so each toggle appears at most once.
        for (String token : parse(freeArgs).accepted) sb.append(' ').append(token);
        return sb.toString();
    }

    /**
     * Lenient parse of the free-form string.
     *
     * Semantics:
     *  - splits on any whitespace run (spaces, tabs, newlines).
     *  - drops tokens containing anything that is not [A-Za-z0-9.:=_+-] (a
     *    leading / is also allowed) and drops tokens that are too long; these
     *    are reported via {@link ParsedArgs#unknown}.
     *  - caps the ACCEPTED result at {@link #MAX_ARGS}; the surplus is
     *    reported via {@link ParsedArgs#unknown}, not silently passed.
     */
    public static ParsedArgs parse(String raw) {
        List<String> accepted = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        List<Object[]> tagged = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (raw == null) return new ParsedArgs(accepted, unknown, tagged);
        // Trimming first stops a leading blank from producing an empty first token. An empty or
        // all-blank input still splits into one empty string, which the next line skips.
        for (String token : raw.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            // The cap is checked before the toggle and duplicate filters. Once 12 tokens are
            // accepted, every later token, even a toggle or a repeat, goes to unknown.
            if (!isArgToken(token) || accepted.size() >= MAX_ARGS) {
                unknown.add(token);
                continue;
            }
            String lc = token.toLowerCase(Locale.ROOT);
            // The toggles buildArgs adds itself are not passed again, only tagged.
            if (lc.equals("-3dfx") || lc.equals("-direct") || lc.equals("-txt") || lc.equals("-ns")) {
                tagged.add(new Object[]{token, KIND_TOGGLE});
                continue;
            }
            // Accepted arguments are de-duplicated case-insensitively; the first
            // spelling the user typed is the one that is kept.
            if (!seen.add(lc)) continue;
            accepted.add(token);
            int kind = classifyArg(lc);
            // Only tokens that need a hint are tagged. The kind is stored as an Integer inside the
            // pair.
            if (kind != KIND_NORMAL) tagged.add(new Object[]{token, kind});
        }
        return new ParsedArgs(accepted, unknown, tagged);
    }

    /** True when {@code token} is a plausible single argument: short, and built
     * only from a safe charset (/ only as the first character) that contains at
     * least one letter or digit (so a bare {@code -} or {@code :} is not "valid"). */
    static boolean isArgToken(String token) {
        if (token.isEmpty() || token.length() > MAX_TOKEN_LEN) return false;
        boolean hasLetterOrDigit = false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                hasLetterOrDigit = true;
            } else if (c != '.' && c != '_' && c != ':' && c != '=' && c != '+' && c != '-'
                    && (i != 0 || c != '/')) {
                return false;
            }
        }
        return hasLetterOrDigit;
    }

    /** Classifies an accepted, already-lowercased switch; a leading / counts as -.
     * Unknown switches get {@link #KIND_NORMAL}. */
    static int classifyArg(String lc) {
        // "/windowed" is looked up as "-windowed", so both spellings get the same hint.
        String key = lc.startsWith("/") ? "-" + lc.substring(1) : lc;
        switch (key) {
            case "-windowed":
            case "-w":
            case "-window":
                return KIND_SOFT;
            case "-gdi":
            case "-ddraw":
            case "-d3d":
            case "-opengl":
            case "-glide":
            case "-rave":
                return KIND_NOT_MAPPED;
            case "-bnet":
            case "-skiptobnet":
            case "-realm":
                return KIND_BNET;
            default:
                return KIND_NORMAL;
        }
    }

    /** Result of {@link #parse}: accepted tokens, dropped tokens and hints. */
    public static final class ParsedArgs {
        /** Tokens worth passing, in input order, de-duplicated
         * case-insensitively, capped at {@link #MAX_ARGS}. */
        public final List<String> accepted;
        /** Tokens dropped for being invalid/unsafe, or for exceeding the cap. */
        public final List<String> unknown;
        /** {@code {token, kind}} pairs for tokens that need a hint. */
        public final List<Object[]> tagged;

        ParsedArgs(List<String> accepted, List<String> unknown, List<Object[]> tagged) {
            // The lists are wrapped so callers cannot alter them. parse builds fresh lists on each
            // call and keeps no other reference to them.
            this.accepted = Collections.unmodifiableList(accepted);
            this.unknown = Collections.unmodifiableList(unknown);
            this.tagged = Collections.unmodifiableList(tagged);
        }
    }
}
