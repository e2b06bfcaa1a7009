package com.caltania.diablo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The direct start: the marker file naming the character, the state report of the game and the
 * progress of the loading.
 */
public abstract class DirectStartFiles {
  /** The marker: the name of the character and its mode. */
  public static final class Target {
    /** The marker for a new character. */
    public static final Target NEUTRAL = new Target(":neu", 0);

    public final String name;
    public final int mode;

    public Target(String name, int mode) {
      this.name = name;
      this.mode = mode;
    }

    /**
     * Parses a key written by {@link #asKey}. Null or a malformed key gives null.
     */
    public static Target parse(String text) {
      if (text == null) return null;
      // Needed because the neutral name contains a colon and would fail the name check.
      if (NEUTRAL.asKey().equals(text)) return NEUTRAL;
      int colon = text.lastIndexOf(':');
      // The colon must be second to last, leaving exactly one mode digit. For example, "Abc:1"
      // gives name "Abc" and mode 1.
      if (colon < 0 || colon != text.length() - 2) return null;
      char digit = text.charAt(colon + 1);
      if (digit < '0' || digit > '2') return null;
      int mode = digit - '0';
      String name = text.substring(0, colon);
      return isValidName(name) ? new Target(name, mode) : null;
    }

    /** True for the marker of a new character. */
    public boolean isNeutral() {
      // Only the name is compared, so the mode does not matter.
      return NEUTRAL.name.equals(name);
    }

    /** The content of the marker file: the name on the first line, the mode on the second. */
    String toFileText() {
      // For example, name "Abc" with mode 1 gives "Abc\n1\n".
      return name + '\n' + mode + '\n';
    }

    /** The marker as one string: name, colon, mode. */
    public String asKey() {
      return name + ':' + mode;
    }
  }

  /**
   * The state reported by the game: a state, a step and a reason.
   */
  public static final class StateInfo {
    /** The character is in the game. */
    public static final int IN_GAME = 2;
    /** The start stopped. */
    public static final int STOPPED = 3;

    public final int state;
    public final int step;
    public final int reason;

    StateInfo(int state, int step, int reason) {
      this.state = state;
      this.step = step;
      this.reason = reason;
    }

    /**
     * Reads the report from the first {@code size} bytes: "D2AM", type 15 at byte 5, then state,
     * step and reason at bytes 8 to 10. Anything else gives null.
     */
    public static StateInfo parse(byte[] data, int size) {
      // Both the size and the array must reach byte 10. Bytes 4, 6 and 7 are not checked.
      if (data == null || size < 11 || data.length < 11) return null;
      if (data[0] != 'D' || data[1] != '2' || data[2] != 'A' || data[3] != 'M') return null;
      if ((data[5] & 0xFF) != GameSession.REPORT_START) return null;
      // Masked so each value reads as 0 to 255.
      return new StateInfo(data[8] & 0xFF, data[9] & 0xFF, data[10] & 0xFF);
    }

    @Override
    public String toString() {
      return "state " + state + " step " + step + " reason " + reason;
    }
  }

  /**
   * Follows the loading. Each step counts at most one second. Without any report, ten seconds with
   * the front open or 90 seconds in all end in {@link Phase#NO_REPORT}; 180 seconds in all end in
   * {@link Phase#TOO_LONG}.
   *
   * @see LoadingPictureView
   */
  public static final class Progress {
    /** Seconds with the front open before a missing report is given up. */
    static final int ROUNDS = 10;
    /** Total time before the loading counts as too long. */
    static final long MAX_TOTAL = 180_000;

    private long totalMs,frontMs;
    private boolean everInGame;

    /**
     * Advances the progress by one step.
     *
     * @param state the report of the game, or null if there is none
     * @param inGame whether the game world is there
     * @param front whether the front is open
     * @param ms the time since the last step
     * @return the outcome, or {@link Phase#WAIT} while there is none yet
     */
    public Phase advance(StateInfo state, boolean inGame, boolean front, long ms) {
      // Zero or negative time counts nothing. Any gap counts at most 1000 ms, so one late step
      // cannot jump a limit.
      long delta = ms > 0 ? Math.min(ms,1000):0;
      totalMs += delta;
      if (front) frontMs += delta;

      // A present world wins over any report.
      if (inGame) {
        return Phase.IN_GAME;
      }

      if (state != null) {
        // Set by any report, whatever its state, so once a report has come NO_REPORT can no longer
        // happen.
        everInGame = true;
        if (state.state == StateInfo.IN_GAME) return Phase.IN_GAME;
        if (state.state == StateInfo.STOPPED) return Phase.STOPPED;
      }

      // 10 * 1000 = 10 s with the front open, or 10 * 9000 = 90 s in all.
      if (!everInGame && (frontMs >= Progress.ROUNDS * 1000 || totalMs >= Progress.ROUNDS*9000)) return Phase.NO_REPORT;
      if (totalMs >= MAX_TOTAL) return Phase.TOO_LONG;
      return Phase.WAIT;
    }

    /**
     * The time counted so far.
     */
    long getTotalMs() {
      return totalMs;
    }
  }

  public enum Phase {
    /** Still loading. */
    WAIT,
    /** The character is in the game. */
    IN_GAME,
    /** The game reported that the start stopped. */
    STOPPED,
    /** The game did not report in time. */
    NO_REPORT,
    /** The loading took too long. */
    TOO_LONG,
    /**
     * advance never returns this value.
     */
    CANCELLED
  }

  /**
   * Writes the marker file into {@code file}; a null target deletes it.
   */
  public static void writeMarker(File file, Target target) throws IOException {
    File marker = new File(file, "d2android-direct");
    if (target == null) {
      // A missing marker with a null target is not an error.
      if (marker.exists() && !marker.delete()) throw new IOException("cannot delete " + marker);
      return;
    }

    try (OutputStream out = new FileOutputStream(marker)) {
      // Latin-1 writes one byte per character, matching the 0xFF limit of valid names.
      out.write(target.toFileText().getBytes(StandardCharsets.ISO_8859_1));
    }
  }

  /**
   * A valid character name: 2 to 15 Latin-1 characters without control characters, '\\', '/', ':' or '.'.
   */
  static boolean isValidName(String name) {
    if (name == null || name.length() < 2 || name.length() > 15) return false;
    for (int i = 0, n = name.length(); i < n; i++) {
      char c = name.charAt(i);
      if (c < 0x20 || c == '\\' || c == '/' || c == ':' || c == '.' || c > 0xFF) return false;
    }
    return true;
  }
}
