package com.caltania.diablo2;

import app.assist.QuestCatalog;
import app.assist.WaypointHandler;

/**
 * Rules of the idle mode around pauses and its start: when a pause ends it and what keeps it from
 * starting.
 */
final class Pause {

    /** Why the idle mode cannot start. */
    enum Blocker {
        NUR_EINZELSPIELER, FIGUR_LAEDT, HC_UNBEKANNT, HARDCORE, QUEST_NUR_AKT1, QUEST_UNBEKANNT, QUEST_KEINE, TOT,
        ZUSTAND
    }

    private Pause() {
    }

    /**
     * True when a pause ends the session: the player wants one, or the game is paused while
     * active. While preparing, a paused game is waited out (the start unpauses it).
     */
    static boolean isPaused(boolean pauseWanted, boolean statePaused, boolean preparing, long elapsed) {
        if (pauseWanted) return true;
        return statePaused && !preparing;
    }

    /**
     * What keeps the idle mode from starting, or null. In town the quest words decide (only the
     * quests of act 1 are known).
     */
    static Blocker checkStart(boolean ready, String saveName, Boolean hardcore, boolean inTown, int area,
                              int[] questWords, boolean alive, boolean badStatus) {
        if (!ready) return Blocker.FIGUR_LAEDT;
        if (saveName == null) return Blocker.NUR_EINZELSPIELER;
        if (hardcore == null) return Blocker.HC_UNBEKANNT;
        if (hardcore) return Blocker.HARDCORE;
        if (!alive) return Blocker.TOT;
        if (badStatus) return Blocker.ZUSTAND;
        if (!inTown) return null;
        switch (QuestCatalog.questStatus(true, WaypointHandler.actForArea(area) + 1, questWords)) {
            case NUR_AKT1: return Blocker.QUEST_NUR_AKT1;
            case UNBEKANNT: return Blocker.QUEST_UNBEKANNT;
            case KEINE: return Blocker.QUEST_KEINE;
            default: return null;
        }
    }
}
