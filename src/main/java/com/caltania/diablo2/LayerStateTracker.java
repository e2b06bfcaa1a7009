package com.caltania.diablo2;

/**
 * Keeps one layer's command table sent to the mod and checks that the mod reports the layer as drawn.
 *
 * <p>The table is re-sent when the commands or the position change, and every {@link #REFRESH_MS}
 * otherwise. Every send after a change uses a fresh batch number.
 */
final class LayerStateTracker {

    private static final int REPORT_WINDOW_MS = 1500;
    private static final int REFRESH_MS = 500;
    private static final int SESSION_GAP_MS = 2000;
    private static final int SHOW_GRACE_MS = 4500;

    private final int layer;

    private boolean tracking;
    private boolean failed;
    private String failReason;
    private boolean stopped;
    private PacketBuilder lastCommands;
    private int lastX, lastY;
    private int batchIndex;
    private long lastSendTime;
    private long firstDrawTime;
    /** Time of the failure; only a later report clears it. */
    private long reportedMask;
    private long lastTime;

    LayerStateTracker(int layer) {
        this.layer = layer;
    }

    interface PacketSink { void send(byte[] packet); }

    boolean update(PacketBuilder commands, int x, int y, long nowMs,
                   int shownLayers, long renewCount, PacketSink send) {
        return updateWithFlag(commands, x, y, nowMs, shownLayers, renewCount, true, send);
    }

    /**
     * The batch is sent when commands or position change, and independently every
     * {@link #REFRESH_MS}.
     *
     * @param shownLayers    layer mask reported by the mod, negative when still unknown
     * @param renewCount     time of the mod's latest report
     * @param reliableMask   whether a missing report may count as a failure
     * @return      whether the layer counts as shown
     */
    boolean updateWithFlag(PacketBuilder commands, int x, int y, long nowMs,
                           int shownLayers, long renewCount, boolean reliableMask, PacketSink send) {
        if (tracking && nowMs - lastTime > SESSION_GAP_MS) reset();
        lastTime = nowMs;

        if (commands == null || commands.isEmpty()) {
            // Nothing to show: clear the layer if it was sent.
            if (tracking) {
                send.send(new PacketBuilder().build(layer, ++batchIndex, x, y, 1000)[0]);
            }
            reset();
            return false;
        }

        if (!tracking) {
            tracking = true;
            firstDrawTime = nowMs;
        }
        boolean changed = lastCommands == null || !commands.sameAs(lastCommands)
                || x != lastX || y != lastY;
        if (stopped && !changed) return false;
        stopped = false;
        if (changed || nowMs - lastSendTime >= REFRESH_MS) {
            if (changed) batchIndex++;
            byte[][] packets = commands.build(layer, batchIndex, x, y, 1000);
            if (packets == null) {
                stopped = true;
                lastCommands = commands;
                lastX = x;
                lastY = y;
                return fail(nowMs, "the list does not fit command 33 (" + commands.getCount() + " operations)");
            }
            for (byte[] packet : packets) send.send(packet);
            lastCommands = commands;
            lastX = x;
            lastY = y;
            lastSendTime = nowMs;
        }

        int bit = 1 << layer;
        if (layer >= 8) return true; // extra tables carry no bit in the mask
        boolean drawn = shownLayers >= 0 && (shownLayers & bit) != 0;

        if (failed) {
            if (drawn && renewCount > reportedMask) {
                failed = false;
                failReason = null;
                firstDrawTime = nowMs;
                return true;
            }
            return false;
        }
        if (!reliableMask) { firstDrawTime = nowMs; return true; }
        boolean reported = renewCount > firstDrawTime + REFRESH_MS;
        if (nowMs - firstDrawTime >= REPORT_WINDOW_MS && reported && !drawn) {
            return fail(nowMs, "the mod did not report layer " + layer + " as drawn");
        }
        if (nowMs - firstDrawTime >= SHOW_GRACE_MS && !reported) {
            return fail(nowMs, "no report of the mod since the layer was shown");
        }
        return true;
    }

    String getFailReason() {
        return failed ? failReason : null;
    }

    /** Marks the layer as failed with the given reason; always returns false. */
    private boolean fail(long nowMs, String reason) {
        failed = true;
        reportedMask = nowMs;
        failReason = reason;
        return false;
    }

    private void reset() {
        tracking = false;
        lastCommands = null;
        failed = false;
        failReason = null;
        stopped = false;
    }
}
