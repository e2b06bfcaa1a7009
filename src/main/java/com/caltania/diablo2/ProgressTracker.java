/*
 * Tracks which install stage is running and how far it has got, and turns that into one overall
 * percentage. Stages run in declaration order; each passed stage adds its full weight, and the
 * current stage adds a share of its weight. setStage resets the stage percent to unknown, so a new
 * percent must be reported after each stage change. isStalled compares two timestamps against a
 * five-minute limit.
 */
package com.caltania.diablo2;

/**
 * Overall install progress, weighted by stage.
 */
final class ProgressTracker {
    /**
     * Five minutes in milliseconds; isStalled turns true at exactly this gap and stays true beyond
     * it.
     */
    static final long STALL_TIMEOUT = 5 * 60_000L;

    /**
     * The weights sum to 100, so each equals that stage's percentage points of the whole;
     * declaration order is the run order, with the expansion download placed before the classic
     * one.
     */
    enum Stage {
        FETCH(1), DOWNLOAD_LOD(12), DOWNLOAD_CLASSIC(34), KEYS(1),
        INSTALL_CLASSIC(24), INSTALL_LOD(14), PATCH(7), CHECK(7);

        final int weight;

        Stage(int weight) {
            this.weight = weight;
        }
    }

    private Stage stage = Stage.FETCH;
    /**
     * -1 means no percent has been reported yet; 0 or below adds nothing to the total.
     */
    private int stagePercent = -1;

    static Stage downloadStageFor(Diablo2Installs.Product product) {
        return product == Diablo2Installs.Product.CLASSIC
            ? Stage.DOWNLOAD_CLASSIC : Stage.DOWNLOAD_LOD;
    }

    static Stage installStageFor(Diablo2Installs.Product product) {
        return product == Diablo2Installs.Product.CLASSIC
            ? Stage.INSTALL_CLASSIC : Stage.INSTALL_LOD;
    }

    static boolean isStalled(long lastBytesMovedAt, long now) {
        return now - lastBytesMovedAt >= STALL_TIMEOUT;
    }

    void setStage(Stage stage) {
        this.stage = stage;
        stagePercent = -1;
    }

    /**
     * Example: at INSTALL_CLASSIC the passed stages weigh 1+12+34+1 = 48; with stagePercent 50 the
     * current stage adds 12, giving 60.
     */
    int overallPercent() {
        int totalWeight = 0;
        int passedWeight = 0;
        for (Stage each : Stage.values()) {
            totalWeight += each.weight;
            if (each.compareTo(stage) < 0)
                passedWeight += each.weight;
        }
        double currentStageWeight = stagePercent > 0 ? stage.weight * stagePercent / 100.0 : 0;
        return (int) Math.min(100, Math.floor(
            (passedWeight + currentStageWeight) * 100.0 / totalWeight));
    }

    int getStagePercent() {
        return stagePercent;
    }

    void setStagePercent(int stagePercent) {
        // Negative values become -1 and values above 100 become 100.
        this.stagePercent = stagePercent < 0 ? -1 : Math.min(100, stagePercent);
    }

    /**
     * 0 when the given stage comes before the current one, 1 when it is the
     * current one, 2 when it comes after it.
     */
    int compareStage(Stage otherStage) {
        int comparison = otherStage.compareTo(stage);
        return comparison < 0 ? 0 : comparison == 0 ? 1 : 2;
    }
}
