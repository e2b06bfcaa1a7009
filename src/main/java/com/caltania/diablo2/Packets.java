package com.caltania.diablo2;

/**
 * Parsing of movement packets (byte 5 == 0x0B), the checks deciding whether
 * one is forwarded, and encoding of stick input.
 */
public abstract class Packets {
    /** A parsed movement packet. */
    public static final class Packet {
        public final int type;
        public final int originX, originY;
        public final int targetX, targetY;
        public final int lastX, lastY;
        public final boolean pending;
        public final int group;
        public final long timestampMs;

        public Packet(int type, int originX, int originY, int targetX, int targetY,
                      int lastX, int lastY, boolean pending, int group, long timestampMs) {
            this.type = type;
            this.originX = originX; this.originY = originY;
            this.targetX = targetX; this.targetY = targetY;
            this.lastX = lastX; this.lastY = lastY;
            this.pending = pending;
            this.group = group;
            this.timestampMs = timestampMs;
        }

        /** True if {@code o} has the same target, last and origin points. */
        public boolean matchesPosition(Packet o) {
            return o != null && targetX == o.targetX && targetY == o.targetY
                    && lastX == o.lastX && lastY == o.lastY
                    && originX == o.originX && originY == o.originY;
        }
    }

    /** True if {@code p} is recent, not of type 2, and its target differs from its last point. */
    public static boolean isMoving(Packet p, long nowMs, long arriveTimeMs) {
        return isRecent(p, nowMs, arriveTimeMs) && p.type != 0x02
                && (p.targetX != p.lastX || p.targetY != p.lastY);
    }

    /** True if {@code p} arrived no earlier than {@code arriveTimeMs} and at most 300 ms before {@code nowMs}. */
    public static boolean isRecent(Packet p, long nowMs, long arriveTimeMs) {
        // The window is inclusive: with now at 1000, a stamp of 700 is recent, 699 is not.
        return p != null && p.timestampMs >= arriveTimeMs && nowMs - p.timestampMs <= 300;
    }

    /** The packet's type while it is recent and its target differs from its last point, else 2. */
    public static int stateOrDefault(Packet p, long nowMs, long arriveTimeMs) {
        // Type 2 also serves as the fallback.
        return isRecent(p, nowMs, arriveTimeMs) && (p.targetX != p.lastX || p.targetY != p.lastY)
                ? p.type : 0x02;
    }

    /** Parses a packet with byte 5 == 0x0B; null if too short, of another kind, or of a type above 2. */
    public static Packet parse(byte[] dxMsg, int dxSize, long arriveTimeMs) {
        // Byte 24 is the last one read, so at least 25 valid bytes are needed.
        if (dxMsg == null || dxSize < 25 || dxSize > dxMsg.length) return null;
        int opcode = dxMsg[5] & 0xFF;
        if (opcode != 0x0B) return null;
        int type = dxMsg[8] & 0xFF;
        if (type > 2) return null;
        // The origin is a signed 16-bit pair.
        int originX = (short) r16(dxMsg, 9), originY = (short) r16(dxMsg, 11);
        // Unsigned 16-bit little-endian, 0 to 65535: 0xFFFF reads as 65535 here but as -1 in the
        // origin. Bytes 21 and 22 are not read.
        int targetX = r16(dxMsg, 13), targetY = r16(dxMsg, 15);
        int lastX = r16(dxMsg, 17), lastY = r16(dxMsg, 19);
        boolean pending = dxMsg[23] != 0;
        int group = dxMsg[24] & 0xFF;
        // Stamped with the arrival time, not a time from the payload.
        return new Packet(type, originX, originY, targetX, targetY, lastX, lastY, pending, group, arriveTimeMs);
    }

    /**
     * Whether a moving, non-pending packet should be forwarded, given the
     * packet {@code last} that was sent at {@code sentAtMs}. A packet of the
     * same group with the same last point is resent only after 600 ms.
     */
    public static boolean shouldSend(Packet p, long nowMs, long arriveTimeMs,
                                     Packet last, long sentAtMs) {
        // After this, a different group or a changed last point each send at once.
        if (!isMoving(p, nowMs, arriveTimeMs) || p.pending) return false;
        if (last == null) return true;
        if (p.group != last.group) return true;
        // Same group and last point: with a send at 1000, this is false at 1500 and true at 1600.
        if (p.lastX == last.lastX && p.lastY == last.lastY) return nowMs - sentAtMs >= 600L;
        return true;
    }

    /**
     * Encodes a stick direction as signed percent x/y bytes plus a 16-bit
     * little-endian hold count; null without direction or ticks.
     */
    public static byte[] encodeStick(float nx, float ny, int ticks) {
        float mag = (float) Math.hypot(nx, ny);
        // Near-zero magnitude counts as no direction, which also avoids dividing by about zero.
        if (mag < 0.001f || ticks <= 0) return null;
        // The unit vector is scaled to -100..100, which fits a signed byte; (3, 4) gives 60 and
        // 80.
        int outX = Math.round(nx / mag * 100.0f);
        int outY = Math.round(ny / mag * 100.0f);
        // Capped at 65535 and stored low byte first: 300 ticks give 0x2C, 0x01.
        int hold = Math.min(0xFFFF, ticks);
        return new byte[]{(byte) outX, (byte) outY,
                (byte) hold, (byte) (hold >> 8)};
    }

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234 = 4660.
     */
    private static int r16(byte[] b, int off) { return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8); }
}
