/*
 * Stateless package-private rules that combine flags, phase numbers and elapsed times into
 * booleans and small mode numbers for callers; isStalled builds on isSeverePhase, so phases 5 and
 * up count as severe in both.
 */
package com.caltania.diablo2;

/** Package-private helper rules without state of their own. */
abstract class PressureRules {

    private static final long CUE_SUPPRESS_MS = 25_000;

    static boolean isFatigued(boolean fightingBoss, boolean wasFightingBoss, long elapsedMs) {
        // && binds tighter than ||, so 25 s elapsed is enough on its own.
        return fightingBoss && wasFightingBoss || elapsedMs >= CUE_SUPPRESS_MS;
    }

    static int stepTowards(int current, int target) {
        // Never steps down: a current value above target comes back unchanged.
        return current < target ? current + 1 : current;
    }

    static boolean isStalled(int stage, boolean pointerScarredEnough, int stageAgeChecks) {
        return pointerScarredEnough && isSeverePhase(stage) && stageAgeChecks == 0;
    }

    static int pickMode(boolean rushing, boolean fightingBoss, DirectStartFiles.StateInfo stateInfo, boolean boiling, boolean settledJustEntered) {
        int mode = rushing ? 1 : 0;
        // boiling wins over everything else, including the state checks below.
        if (boiling) return settledJustEntered ? 9 : 8;
        if (fightingBoss) mode = 2;
        // A state 1 step overrides rushing and boss, e.g. step 3 gives 5 and unlisted steps give
        // 3.
        if (stateInfo != null && stateInfo.state == 1) {
            switch (stateInfo.step) {
                case 1:
                    mode = 4;
                    break;
                case 2:
                case 3:
                    mode = 5;
                    break;
                case 5:
                    mode = 7;
                    break;
                default:
                    mode = 3;
            }
        }
        return mode;
    }

    static boolean isSeverePhase(int phase) {
        return phase >= 5;
    }
}
