package com.caltania.diablo2;

/** Throttle timing and a direction-cone test. */
final class ThrottleTimer {
    private long startTime;
    private boolean started;

    // Whether (dx, dz) points within spreadDeg plus a 10 degree margin of (dragX, dragZ).
    static boolean isWithinAngle(double dx, double dz, double dragX, double dragZ, int spreadDeg) {
        double dLen = Math.hypot(dx, dz);
        // Any point within 1 unit counts as inside the cone.
        if (dLen <= 1) return true; // too close to the origin to have a direction

        // Spread plus margin, capped at 180 degrees.
        double betaMax = Math.min(180, spreadDeg + 10.0);
        // This equals the angle's cosine only when (dragX, dragZ) has unit length. Spread 30 gives
        // cos(40°) ≈ 0.766, and a spread of 170 or more gives -1, letting every direction pass.
        return (dx * dragX + dz * dragZ) / dLen >= Math.cos(Math.toRadians(betaMax));
    }

    /** Starts a 100 ms window at nowMs. */
    void start(long nowMs) {
        startTime = nowMs;
        started = true;
    }

    long remainingMillis(long nowMs) {
        if (!started) return 0;
        // Started at 1000 and asked at 1040, this leaves 60. Never negative.
        long left = startTime + 100 - nowMs;
        return left > 0 ? left : 0;
    }
}
