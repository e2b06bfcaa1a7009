package app.assist;

import java.util.List;

/**
 * The recall town visit: towards the portal, through town, return.
 * The walking itself is done by {@link TownWalker}; this class checks the
 * level and the state of each tick and reports how the visit ended.
 */
public final class TownVisit
{
    /** Result of one tick. */
    public enum VisitResult
    {
        /** The visit is still running. */
        LAEUFT,
        /** Back outside at the own portal. */
        ZURUECK,
        /** Visit ended in town. */
        ENDE_STADT,
        /** Visit ended outside. */
        ENDE_DRAUSSEN,
        /** Revisit reached the portal in town. */
        IN_STADT
    }

    /** Maximum distance from the start point that still counts as back at the own portal. */
    private static final double portalOpenDistance = 10.0;

    /** The TownWalker instance that owns the walking state. */
    public final TownWalker supplies = new TownWalker();

    /** Area id where the visit started, -1 when none is running. */
    private int townId = -1;
    /** Whether the character was in town at the last update - used to detect the transition. */
    private boolean inTown;
    /**
     * Set only by beginRevisit. It makes update end in IN_STADT once the walker heads back to the
     * portal in town.
     */
    private boolean returnPending;
    private double startX = Double.NaN, startY = Double.NaN;
    /**
     * Number of visits started (one per {@link #begin}).
     */
    private int stepCount;

    private ExitReason exitReason;
    private String details = "";

    /**
     * Time of the last portal-flag start (canRecall) and of the last visit start (checkLimits).
     */
    private long lastPortalTime = Long.MIN_VALUE / 2, startTime = Long.MIN_VALUE / 2;

    {
        // A town visit ends at the portal: no return to the chest, no stuck limit,
        // smith stays enabled.
        supplies.returnToChest = false;
        supplies.retryLimit = 0;
        supplies.smithEnabled = true;
    }

    /**
     * Maps an area id to its act (1..5).
     */
    public static int levelToTier(final int level)
    {
        // The thresholds are the act town ids from tierToLevel, so levelToTier(tierToLevel(t)) ==
        // t for 1..5.
        if (level >= 109) return 5;
        if (level >= 103) return 4;
        if (level >= 75) return 3;
        if (level >= 40) return 2;
        return 1;
    }

    /**
     * The town area id of an act.
     */
    public static int tierToLevel(final int tier)
    {
        switch (tier)
        {
            case 2: return 40;
            case 3: return 75;
            case 4: return 103;
            case 5: return 109;
            // Covers act 1 and any tier outside 2..5.
            default: return 1;
        }
    }

    /**
     * Outside with a broken item and no monster within 600?
     */
    public static boolean isClearOfMonsters(final SaveState state)
    {
        if (state.inTown || !state.hasBrokenItem()) return false;
        for (final SaveState.Unit unit : state.aliveMonsters())
            if (state.distance(unit) < 600) return false;
        return true;
    }

    /**
     * Stops the walker and clears the started visit.
     */
    public void cancel()
    {
        if (supplies.isActive()) supplies.stop();
        townId = -1;
    }

    /**
     * The display text of an exit reason.
     */
    public static String describeExit(final ExitReason reason)
    {
        switch (reason)
        {
            case KEIN_PORTAL:
                return "kein Stadtportal";
            case NUR_AKT_1_2:
                return "Rückzug per Portal erst in Akt 1 und 2";
            case ZU_OFT:
                return "Rückzug zu oft";
            case NICHT_GESTARTET:
                return "Rückzug nicht gestartet";
            case STADT_OHNE_PORTAL:
                return "Stadt ohne Portal erreicht";
            case STADT_VERLASSEN_OHNE_PORTAL:
                return "Stadt ohne Portal verlassen";
            case FALSCHE_STADT:
                return "falsche Stadt";
            case GEBIET_VERLASSEN:
                return "Gebiet verlassen";
            case NICHT_GEHEILT:
                return "Heilen hat nicht gewirkt";
            case STADTGANG_ABGEBROCHEN:
                return "Stadtgang abgebrochen";
            case KAPUTT:
                return "Teil kaputt, Reparieren ging nicht";
            case TRAENKE:
                return "keine Heiltränke gekauft";
            case ROLLEN:
                return "keine Portalrolle gekauft";
            case TRUHE_VOLL:
                return "Truhe voll";
            case INVENTAR_VOLL:
                return "Inventar voll";
            case NICHT_AM_PORTAL:
            default:
                return "nicht am eigenen Portal zurück";
        }
    }

    public static boolean canReturnByPortal(final SaveState state, final boolean active)
    {
        if (!active || state.inTown) return false;
        // An unknown (negative) inventory count blocks the return. It is allowed only with fewer
        // than 2 potions in total. Example: belt 1, inventory 0.
        if (state.healInventoryCount < 0 || state.healBelt + state.healInventoryCount >= 2) return false;
        for (final SaveState.Unit unit : state.aliveMonsters())
            if (state.distance(unit) < 600) return false;
        return true;
    }

    /**
     * Number of visits started.
     */
    public int getStepCount()
    {
        return stepCount;
    }

    public Navigator.MoveCommand stepPortal(final SaveState state, final SaveState.Profile profile, final long time)
    {
        return supplies.step(state, profile, time);
    }

    public boolean isTraveling()
    {
        return supplies.isActive() && supplies.isInMenu();
    }

    public String getDetails()
    {
        return details;
    }

    public ExitReason getExitReason()
    {
        return exitReason;
    }

    public boolean isInTown()
    {
        return inTown;
    }

    /**
     * Was the portal click issued?
     */
    public boolean isPortalOpen()
    {
        return supplies.isActive() && supplies.isInteractPending();
    }

    /**
     * Ends the visit with the given result and reason and stops the walker.
     */
    private VisitResult finishVisit(final VisitResult result, final ExitReason reason, final String extraDetails)
    {
        exitReason = reason;
        details = describeExit(reason) + extraDetails;
        if (supplies.isActive()) supplies.stop();
        townId = -1;
        return result;
    }

    public VisitResult update(final SaveState state, final long time)
    {
        // Calling update without a prior begin ends the visit at once.
        if (townId < 0)
            return finishVisit(VisitResult.ENDE_DRAUSSEN, ExitReason.NICHT_GESTARTET, "");
        final boolean sawTown = state.inTown;
        // A town change counts only while the walker has a portal click pending. Clearing that
        // click means the next change needs a fresh click.
        if (sawTown != inTown)
        {
            // Entered/left the town without the portal being used: the visit is over.
            if (!supplies.isInteractPending())
                return sawTown ? finishVisit(VisitResult.ENDE_STADT, ExitReason.STADT_OHNE_PORTAL, "")
                        : finishVisit(VisitResult.ENDE_DRAUSSEN, ExitReason.STADT_VERLASSEN_OHNE_PORTAL, "");
            supplies.clearInteractPending();
            inTown = sawTown;
        }
        if (sawTown)
        {
            // in town: must be the town of the act the visit started in
            if (state.areaId != tierToLevel(levelToTier(townId)))
                return finishVisit(VisitResult.ENDE_STADT, ExitReason.FALSCHE_STADT, " (" + state.areaId + ")");
        }
        else if (state.areaId != townId)
            return finishVisit(VisitResult.ENDE_DRAUSSEN, ExitReason.GEBIET_VERLASSEN, " (" + state.areaId + ")");

        // On the way back to the portal: end the visit if the town errands did not work out.
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && state.hasBrokenItem())
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.KAPUTT, " (" + supplies.repairStatus + ")");
        // These checks run in order, so only the first failing errand is reported as the reason.
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && supplies.potionMissing)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.TRAENKE, " (" + supplies.statusText + ")");
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && supplies.nothingLeft)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.ROLLEN, " (" + supplies.statusText + ")");
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && supplies.chestFull)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.TRUHE_VOLL, " (" + supplies.sellSummary + ")");
        // fewer than 4 free inventory cells left
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && supplies.stashIssue
                && state.freeCellCount() >= 0 && state.freeCellCount() < 4)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.INVENTAR_VOLL,
                    " (" + state.freeCellCount() + " Zellen frei; " + supplies.sellSummary + ")");
        // life below 90 % (only when the maximum is known)
        if (sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL && state.lifeMax > 0 && state.lifePct < 90)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.NICHT_GEHEILT, " (" + state.lifePct + " %)");

        // revisit: on the way to the portal in town the visit is done
        if (returnPending && sawTown && supplies.getState() == TownWalker.State.ZUM_PORTAL)
        {
            supplies.stop();
            supplies.completedTrips++;
            townId = -1;
            returnPending = false;
            return VisitResult.IN_STADT;
        }

        // While the walker runs, nothing below applies.
        if (supplies.isActive()) return VisitResult.LAEUFT;
        if (supplies.abortReason != null)
            return finishVisit(sawTown ? VisitResult.ENDE_STADT : VisitResult.ENDE_DRAUSSEN,
                    ExitReason.STADTGANG_ABGEBROCHEN, ": " + supplies.abortReason);
        if (sawTown)
            return finishVisit(VisitResult.ENDE_STADT, ExitReason.STADTGANG_ABGEBROCHEN, ": endete in der Stadt");

        // back outside: only a return close to the start point counts
        if (state.hasWorldPos() && !(Math.hypot(state.worldX - startX, state.worldY - startY) > portalOpenDistance))
        {
            // This success also skips finishVisit, leaving exitReason and details from begin.
            townId = -1;
            return VisitResult.ZURUECK;
        }
        return finishVisit(VisitResult.ENDE_DRAUSSEN, ExitReason.NICHT_AM_PORTAL, "");
    }

    /**
     * Shared start of all visit variants.
     */
    public void begin(final SaveState state, final long time)
    {
        townId = state.areaId;
        startX = state.worldX;
        startY = state.worldY;
        inTown = false;
        stepCount++;
        startTime = time;
        returnPending = false;
        details = "";
        exitReason = null;
        supplies.start(time);
    }

    /**
     * Outside, at least 5 minutes after the last portal-flag start, with few free cells or a
     * recent opening, and no monster within 600?
     */
    public boolean canRecall(final SaveState state, final boolean active, final long openedAt, final long now)
    {
        // 300_000 ms is the 5 minutes since the last beginWithPortalFlag.
        if (!active || state.inTown || now - lastPortalTime < 300_000) return false;
        final int free = state.freeCellCount();
        // An unknown cell count (negative) counts as enough space. A recall then needs an opening
        // within the last 10 s (openedAt > 0).
        if ((free < 0 || free >= 4) && (openedAt <= 0 || now - openedAt >= 10_000))
            return false;
        for (final SaveState.Unit unit : state.aliveMonsters())
            if (state.distance(unit) < 600) return false;
        return true;
    }

    /**
     * With the limits: a portal available, not deeper than the second act,
     * and more than a minute since the last visit start.
     */
    public ExitReason checkLimits(final SaveState state, final int portals, final long now)
    {
        // Checked in this order, so the first failing limit is returned.
        if (portals <= 0) return ExitReason.KEIN_PORTAL;
        if (levelToTier(state.areaId) > 2) return ExitReason.NUR_AKT_1_2;
        // startTime is kept across beginRevisit, so a revisit does not restart the 60 s limit.
        if (now - startTime < 60_000) return ExitReason.ZU_OFT;
        return null;
    }

    public void beginWithPortalFlag(final SaveState state, final long time)
    {
        begin(state, time);
        lastPortalTime = time;
        supplies.stashIssue = true;
    }

    public void beginMarked(final SaveState state, final long time)
    {
        begin(state, time);
        supplies.healRequired = true;
    }

    public void beginRevisit(final SaveState state, final long time)
    {
        // Keep the start time and visit count, so a revisit is neither counted as a new visit nor
        // resets ZU_OFT.
        final long portaled = startTime;
        final int portals = stepCount;
        begin(state, time);
        startTime = portaled;
        stepCount = portals;
        returnPending = true;
    }

    /**
     * Why a visit ended or could not start.
     */
    public enum ExitReason
    {
        KEIN_PORTAL,
        NUR_AKT_1_2,
        ZU_OFT,
        NICHT_GESTARTET,
        STADT_OHNE_PORTAL,
        STADT_VERLASSEN_OHNE_PORTAL,
        FALSCHE_STADT,
        GEBIET_VERLASSEN,
        NICHT_GEHEILT,
        STADTGANG_ABGEBROCHEN,
        NICHT_AM_PORTAL,
        KAPUTT,
        TRAENKE,
        ROLLEN,
        TRUHE_VOLL,
        INVENTAR_VOLL
    }
}
