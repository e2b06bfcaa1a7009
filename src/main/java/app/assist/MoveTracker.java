package app.assist;

public final class MoveTracker {

    private int zone;
    /**
     * lastTick -1 means not started. tick and update do nothing until start.
     */
    private long activeTime, totalTime, lastTick = -1;
    private double distance, lastX = Double.NaN, lastY;

    // Zeit ohne Lauf mitzaehlen; der Positionssprung danach zaehlt nicht als Weg.
    public void tick(long now) {
        if (lastTick < 0) return;
        // A clock running backwards adds 0. A long stall adds at most 1 s to totalTime.
        long gap = Math.max(0, now - lastTick);
        totalTime += Math.min(1000, gap);
        lastTick = now;
        lastX = Double.NaN;   // kein Weg ueber den Sprung hinweg
    }

    public void start(long now, int currentZone) {
        lastTick = now;
        activeTime = 0;
        totalTime = 0;
        distance = 0;
        lastX = Double.NaN;
        zone = currentZone;
    }

    // Aktive Zeit (ausserhalb der Reichweite) und Weg fortschreiben;
    // Zeitschritte hoechstens 1 s, Spruenge ueber 20 zaehlen nicht als Weg.
    public void update(long now, boolean rangeOpen, double wx, double wy) {
        if (lastTick < 0) return;
        long dt = Math.min(1000, Math.max(0, now - lastTick));
        lastTick = now;
        // activeTime grows only in update, totalTime only in tick.
        if (!rangeOpen) activeTime += dt;
        if (Double.isNaN(wx) || Double.isNaN(wy)) return;
        if (!Double.isNaN(lastX)) {
            double step = Math.hypot(wx - lastX, wy - lastY);
            if (step <= 20) distance += step;   // groessere Spruenge nicht
        }
        lastX = wx;
        lastY = wy;
    }
}
