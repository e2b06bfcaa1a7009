package com.caltania.diablo2;

/** Keeps the note of an ended idle session for a while, to show it once when the player comes back. */
final class ResumeTimer {
    private final long maxAgeMs;
    private String note;
    private long time;

    ResumeTimer(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    void record(String note, long now) {
        this.note = note;
        this.time = now;
    }

    /** The note if it is still fresh, else null; it is handed out once. */
    String take(long now) {
        String n = note;
        note = null;
        return n != null && now - time <= maxAgeMs ? n : null;
    }
}
