package com.caltania.diablo2;

/**
 * Richtungstabelle: Einheitsvektor fuer eine von 64 Richtungen,
 * null ausserhalb von 0..63.
 */
abstract class DirectionTable {

    static float[] directionVector(int d) {
        if (d < 0 || d >= 64) return null;
        // The start is offset by 45° and each step adds 5.625°. For d=0, px=0 and py≈0.71, which
        // normalises to (0, 1).
        double a = 2 * Math.PI * d / 64.0 + Math.PI / 4;
        double cx = Math.cos(a), cy = Math.sin(a);
        final double R = 2.0;               // isometrische Stauchung der y-Achse
        double px = cx - cy;
        double py = (cx + cy) / R;
        double n = Math.hypot(px, py);
        return new float[] {(float) (px / n), (float) (py / n)};
    }
}
