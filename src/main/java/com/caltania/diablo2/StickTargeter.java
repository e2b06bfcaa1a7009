/*
 * Picks an attack target from inner and outer candidate lists, in three stages tried in order.
 * First comes anything within innerReach. With no stick held, it falls back to the nearest in
 * nearReach, or the first outer candidate in farReach. With the stick held, it takes the
 * best-aligned candidate inside the cone. At each stage the candidate whose id equals keepId stays
 * chosen while its score is within 15% of the best. Selection carries the chosen tag and id with a
 * kind flag and a reason text.
 */
package com.caltania.diablo2;

import java.util.List;

/** Pure stick-attack picking logic; no game types here. */
abstract class StickTargeter {
    /**
     * Distance and the x, y offset are compared with the reach limits and the stick direction; tag
     * is handed back untouched in the Selection.
     */
    static final class Candidate {
        final Object tag;
        final long id;
        final float x;
        final float y;
        final boolean preferred;
        final double distance;
        // Set by the caller: a locked first outer candidate is never swapped for the kept one.
        boolean locked;
        final boolean ignored;
        final boolean blocked;

        Candidate(Object tag, long id, float x, float y, double distance, boolean blocked, boolean preferred, boolean ignored) {
            this.tag = tag;
            this.id = id;
            this.x = x;
            this.y = y;
            this.distance = distance;
            this.blocked = blocked;
            this.preferred = preferred;
            this.ignored = ignored;
        }
    }

    /**
     * targetId is -1 and target null when nothing was picked.
     */
    static final class Selection {
        final int kind;
        final String reason;
        final long targetId;
        final Object target;

        Selection(int kind, Candidate target, String reason) {
            this.kind = kind;
            this.target = target != null ? target.tag : null;
            this.targetId = target != null ? target.id : -1;
            this.reason = reason;
        }
    }

    // Anything in the inner circle wins first. Without the stick the nearest candidate in
    // reach is picked, with it the best aligned one inside the stick's cone. The kept id
    // wins while its score stays within 15% of the best. Kind is 1 for an unblocked pick
    // outside the inner circle, 0 otherwise.
    static Selection pickTarget(List inner, List outer, boolean stickHeld, double directionX, double directionY, double alignLimit, double innerReach, double nearReach, double farReach, long keepId) {
        Candidate skillTarget = null;
        Candidate keptTarget = null;
        double keptScore = Double.MAX_VALUE;
        double hitScore = Double.MAX_VALUE;
        for (Candidate candidate : (List<Candidate>) inner) {
            if (candidate.distance > innerReach) continue;
            // Preferred candidates get a 10% discount: a preferred one at 10 scores 9 and beats a
            // plain one at 9.5.
            double score = candidate.distance * (candidate.preferred ? 0.9 : 1.0);
            if (candidate.id == keepId) {
                keptScore = score;
                keptTarget = candidate;
            }
            if (score < hitScore) {
                hitScore = score;
                skillTarget = candidate;
            }
        }
        if (skillTarget != null) {
            // Example: best score 10, kept score 11.5; since 11.5 <= 11.5 the kept target stays,
            // while 11.6 would switch to the best.
            Candidate chosen = keptTarget != null && keptScore <= hitScore * 1.15 ? keptTarget : skillTarget;
            return new Selection(0, chosen, "monster in the inner circle");
        }
        if (!stickHeld) {
            Candidate dumbTarget = null;
            double dumbScore = Double.MAX_VALUE;
            Candidate keptInReach = null;
            double keptInScore = Double.MAX_VALUE;
            for (Candidate candidate : (List<Candidate>) inner) {
                // Ignored candidates are skipped only in this no-stick fallback, not in the
                // inner-circle or stick stages.
                if (candidate.distance > nearReach || candidate.ignored) continue;
                double score = candidate.distance * (candidate.preferred ? 0.9 : 1.0);
                if (candidate.id == keepId) {
                    keptInReach = candidate;
                    keptInScore = score;
                }
                if (score < dumbScore) {
                    dumbScore = score;
                    dumbTarget = candidate;
                }
            }
            // The first outer candidate within far reach; unless locked, the kept one
            // replaces it when it is in reach and close enough.
            Candidate aggro = null;
            for (Candidate candidate : (List<Candidate>) outer) {
                if (candidate.distance <= farReach) {
                    aggro = candidate;
                    break;
                }
            }
            // A locked candidate, or one that is already the kept id, is never replaced.
            if (aggro != null && !aggro.locked && aggro.id != keepId) {
                for (Candidate candidate : (List<Candidate>) outer) {
                    // Example: with the first outer candidate at 20, a kept one at 23 replaces it
                    // (23 <= 23), one at 24 does not.
                    if (candidate.id == keepId && candidate.distance <= farReach && candidate.distance <= aggro.distance * 1.15) {
                        aggro = candidate;
                        break;
                    }
                }
            }
            if (aggro != null) {
                if (aggro.id == keepId) {
                    // Outer candidates score by raw distance, without the preferred discount.
                    keptInScore = aggro.distance;
                    keptInReach = aggro;
                }
                // The outer candidate wins only if strictly nearer than the best inner score.
                if (aggro.distance < dumbScore) {
                    dumbScore = aggro.distance;
                    dumbTarget = aggro;
                }
            }
            if (dumbTarget == null) return new Selection(0, null, "no stick: nothing near");
            Candidate chosen = keptInReach != null && keptInScore <= dumbScore * 1.15 ? keptInReach : dumbTarget;
            return new Selection(chosen.blocked ? 0 : 1, chosen, "no stick: the nearer");
        }
        Candidate stickTarget = null;
        double stickScore = Double.MAX_VALUE;
        Candidate keptUnder = null;
        double keptUnderScore = Double.MAX_VALUE;
        // Pass 0 checks inner candidates against nearReach, pass 1 checks outer ones against
        // farReach; a kept id seen in both passes keeps its pass 1 score.
        double[] reaches = {nearReach, farReach};
        for (int pass = 0; pass < reaches.length; pass++) {
            List<Candidate> lanes = pass == 0 ? inner : outer;
            for (Candidate candidate : lanes) {
                if (candidate.distance > reaches[pass]) continue;
                // The dot product over the offset's length is the cosine of the angle to the stick
                // when the direction has unit length; candidates within 1.0 count as fully
                // aligned.
                double alignment = candidate.distance > 1.0
                    ? (candidate.x * directionX + candidate.y * directionY) / Math.hypot(candidate.x, candidate.y)
                    : 1.0;
                if (alignment < alignLimit) continue;
                // Example: at distance 10, full alignment scores 5 and alignment 0.5 scores 10, so
                // aim outweighs some extra distance.
                double score = candidate.distance * (1.5 - alignment) * (candidate.preferred ? 0.9 : 1.0);
                if (candidate.id == keepId) {
                    keptUnderScore = score;
                    keptUnder = candidate;
                }
                if (score < stickScore) {
                    stickScore = score;
                    stickTarget = candidate;
                }
            }
        }
        // Unlike the no-stick case, the outer list is searched in full here, and the locked flag
        // plays no part.
        if (stickTarget == null) return new Selection(0, null, "stick: nothing in the cone, walks on");
        Candidate chosen = keptUnder != null && keptUnderScore <= stickScore * 1.15 ? keptUnder : stickTarget;
        return new Selection(chosen.blocked ? 0 : 1, chosen, "stick: best in the cone");
    }
}
