package com.caltania.diablo2;

/**
 * Range config of the player attack: {@code near} = melee target range, {@code far} =
 * ranged target range, {@code arc} = cone width in degrees, {@code offset} = look-ahead
 * reach, {@code blind} = blind aiming.
 */
final class AimConfig {
    final boolean enabled;
    final int near;
    final int far;
    final int arc;
    final int offset;
    final boolean blind;

    private AimConfig(boolean enabled, int near, int far, int arc,
            int offset, boolean blind) {
        this.enabled = enabled;
        this.near = near;
        this.far = far;
        this.arc = arc;
        this.offset = offset;
        this.blind = blind;
    }

    /** Whether the offset lies within the cone of the given width around the facing
        direction; false for a non-positive width or a distance below one. */
    static boolean isInCone(double dx, double dy,
            double facingX, double facingY, int coneDegrees) {
        double distance = Math.hypot(dx, dy);
        if (coneDegrees <= 0 || distance < 1) {
            return false;
        }
        // Only the offset's length is divided out, so the facing vector must have length one. The
        // negated dot product means a match needs the offset to point against the facing
        // direction.
        double cosAngle = -(dx * facingX + dy * facingY) / distance;
        // The cone is split in half around the facing. Example: 90 degrees gives a 45-degree
        // half-angle and a threshold cosine of about 0.707.
        return cosAngle >= Math.cos(Math.toRadians(coneDegrees / 2.0));
    }

    static AimConfig create(boolean enabled, int near, int far, int arc, int offset,
            boolean blind, int blindNear, int blindFar, int blindArc) {
        if (blind) {
            // Blind mode zeroes the offset even when normal aiming is enabled.
            offset = 0;
        }
        if (enabled) {
            // Enabled wins over blind. near is capped at far, so near 8 with far 5 gives 5.
            return new AimConfig(true, Math.min(near, far), far, arc, offset, false);
        }
        if (blind) {
            return new AimConfig(true, Math.min(blindNear, blindFar),
                    blindFar, blindArc, 0, true);
        }
        // A disabled config still carries the normal ranges.
        return new AimConfig(false, Math.min(near, far), far, arc, offset, false);
    }

    /** Which preference keys affect the {@link AimConfig}. */
    static boolean isAimKey(String key) {
        return "aimRangeMelee".equals(key) || "aimRange".equals(key)
                || "aimCone".equals(key) || "aimBlind".equals(key);
    }

    /** The range for the current target category. */
    int pick(boolean meleeTarget) {
        return meleeTarget ? near : far;
    }
}
