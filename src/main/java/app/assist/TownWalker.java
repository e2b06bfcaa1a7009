package app.assist;

import com.caltania.diablo2.ItemPacker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives one town trip: open a portal, step through, visit the healer,
 * optionally the smith, the merchant and the chest, and walk back out
 * through the portal.
 *
 * It never moves on its own - it decides; {@link #step} returns one
 * {@link Navigator.MoveCommand} per call. Each stage gives up after a few
 * tries or when it runs out of time; the trip then ends in AUS.
 *
 * To interrupt it altogether: {@link #stop()}.
 */
public final class TownWalker {

    /**
     * Where the trip is now. Main line:
     *
     * PORTAL_OEFFNEN -> INS_PORTAL -> ZUM_HEILER -> REDEN -> DIALOG_ZU ->
     * [ZUM_SCHMIED -> REDEN_SCHMIED -> LADEN_OEFFNEN -> REPARIEREN -> LADEN_ZU] ->
     * [ZUR_TRUHE -> TRUHE -> EINLAGERN -> TRUHE_ZU] ->
     * [ZUM_HAENDLER -> REDEN_HAENDLER -> (LADEN_OEFFNEN) -> VERKAUFEN -> EINKAUFEN -> LADEN_ZU] ->
     * ZUM_PORTAL -> ZURUECK -> AUS
     *
     * In brackets, depending on the configuration: the smith with {@link #smithEnabled},
     * the chest with {@link #itemStates} or {@link #returnToChest}, the merchant with
     * {@link #orderPicker} or {@link #itemStates}. {@link #abort} can jump to AUS
     * from anywhere.
     */
    public enum State {
        AUS,
        PORTAL_OEFFNEN,
        INS_PORTAL,
        ZUM_HEILER,
        REDEN,               // talk to the healer
        DIALOG_ZU,           // wait for the dialog to close, read the life
        ZUM_SCHMIED,
        REDEN_SCHMIED,
        LADEN_OEFFNEN,       // pick the trade/repair row of the NPC menu
        REPARIEREN,          // repair request to the mod
        LADEN_ZU,            // Esc until the shop is gone
        ZUM_HAENDLER,
        REDEN_HAENDLER,
        VERKAUFEN,           // sell request to the mod
        EINKAUFEN,           // buy requests, block by block
        ZUR_TRUHE,
        TRUHE,
        EINLAGERN,           // stash request to the mod
        TRUHE_ZU,            // Esc until the chest is closed
        ZUM_PORTAL,
        ZURUECK              // back outside; the trip is done
    }

    /**
     * What to buy in town. {@code heal}/{@code mana} potions for the inventory,
     * {@code beltHeal}/{@code beltMana} for the belt, {@code hasFoliant} whether
     * to buy a tome, {@code rolls} how many scrolls, {@code goldLimit} the town
     * portals still at hand, {@code minGold} the gold to keep.
     */
    public static final class Supplies {
        /**
         * goldLimit is not clamped and holds the portal count; <= 0 is treated as "no portal
         * left".
         */
        public final int heal, mana, beltHeal, beltMana, rolls, goldLimit;
        public final boolean hasFoliant;
        public final long minGold;

        public Supplies(int heal, int mana, int beltHeal, int beltMana,
                        int rolls, int goldLimit, long minGold) {
            this(heal, mana, beltHeal, beltMana, false, rolls, goldLimit, minGold);
        }

        public Supplies(int heal, int mana, int beltHeal, int beltMana,
                        boolean hasFoliant, int rolls, int goldLimit, long minGold) {
            // Negative amounts become 0.
            this.hasFoliant = hasFoliant; this.heal = Math.max(0, heal); this.mana = Math.max(0, mana); this.beltHeal = Math.max(0, beltHeal);
            this.beltMana = Math.max(0, beltMana); this.rolls = Math.max(0, rolls);
            this.goldLimit = goldLimit; this.minGold = Math.max(0, minGold);
        }

        /** True if there are no potions, no tome and no scrolls to buy. */
        public boolean isNothingToBuy() { return !hasPotions() && !hasFoliant && rolls == 0; }

        public boolean hasPotions() { return heal > 0 || mana > 0 || beltHeal > 0 || beltMana > 0; }

        @Override public String toString() {
            return "Heil " + heal + " (Gürtel " + beltHeal + "), Mana " + mana
                    + " (Gürtel " + beltMana + "), " + (hasFoliant ? "Foliant, " : "")
                    + "Rollen " + rolls + ", Min Gold " + minGold;
        }
    }

    /** Decides what to buy for the current save and profile; null for nothing. */
    public interface OrderPicker {
        Supplies find(SaveState save, SaveState.Profile profile);
    }

    /** One decision per call; the returned command carries angle, action, mod command and message. */
    public Navigator.MoveCommand step(SaveState save, SaveState.Profile p, long now) {
        Navigator.MoveCommand out = new Navigator.MoveCommand();
        out.label = "Stadtgang: " + state;
        // Runs before any state logic, so every state is bounded, including those that press Esc
        // without an attempt limit. The limit depends on the state (see getStateTimeout).
        if (state != State.AUS && now - stateStart > getStateTimeout()) {
            return abort(out, "Zeit um bei " + state, now);
        }
        switch (state) {
            case PORTAL_OEFFNEN: {
                if (save.inTown) return transition(out, State.ZUM_HEILER, now, "schon in der Stadt");
                if (findNearestPortal(save) != null)
                    return transition(out, State.INS_PORTAL, now, "Portal offen");
                // The first cast goes out at once (attempts is 0). Each later one waits 6 s for a
                // portal to appear, and after two casts the trip aborts.
                if (attempts != 0 && now - lastActionTime <= 6000) return out;
                if (attempts >= 2) {
                    return abort(out, "kein Portal nach zwei Tipps (Rollen?)", now);
                }
                attempts++;
                lastActionTime = now;
                out.tapKey = "menu_portal";
                out.label = "Stadtgang: Portal öffnen (Versuch " + attempts + ")";
                return out;
            }

            case INS_PORTAL: {
                if (save.inTown) {
                    arrivalLife = save.life;
                    // Recorded only when arriving through the portal. A trip that starts in town
                    // leaves townX NaN, and walkToPortal then heads for the waypoint.
                    townX = save.worldX; townY = save.worldY; // arrival point, to find the portal again
                    return transition(out, State.ZUM_HEILER, now, "in der Stadt, Leben "
                            + save.life + "/" + save.lifeMax);
                }
                return walkToPortal(save, p, out, now, "ins Portal");
            }

            case ZUM_HEILER: {
                SaveState.Profile.Location medic = findWaypoint(p, 1, healerTextId(save.areaId));
                if (medic == null) {
                    return abort(out, "kein Heiler (txt " + healerTextId(save.areaId)
                            + ") in den Orten", now);
                }
                // The location's state and layer fields are used as the target's world x and y.
                // Closer than 4 counts as arrived.
                if (Math.hypot(medic.state - save.worldX, medic.layer - save.worldY) < 4.0) {
                    return transition(out, State.REDEN, now, "beim Heiler");
                }
                walkTo(save, medic.state, medic.layer, now, out,
                        "zum Heiler " + medic.y + (medic.isActive() ? "" : " (Startplatz)"));
                return out;
            }

            case REDEN: {
                if (save.npcNear || save.panelOpen) {
                    // Life as soon as the healer's dialog is open.
                    healthAtDialog = save.life;
                    return transition(out, State.DIALOG_ZU, now,
                            "Dialog offen, Leben " + save.life + "/" + save.lifeMax);
                }
                // lastActionTime is 0 after setState, so the first interact goes out at once.
                // Later ones are 2.5 s apart.
                if (now - lastActionTime <= 2500) return out;
                if (attempts >= 3) return abort(out, "Heiler antwortet nicht", now);
                attempts++;
                lastActionTime = now;
                out.tapKey = "interact";
                out.label = "Stadtgang: mit dem Heiler reden";
                return out;
            }

            case DIALOG_ZU: {
                if (save.npcNear || save.panelOpen) {
                    // Esc every 1.5 s with no attempt limit. Only the state timeout ends this.
                    if (now - lastActionTime > 1500) { lastActionTime = now;
                        out.tapKey = "menu_esc"; out.label = "Stadtgang: Dialog schließen"; }
                    return out;
                }
                // Keeps the highest life seen, so life that rises after the dialog opened is still
                // recorded.
                if (healthAtDialog < save.life) healthAtDialog = save.life;
                // The smith comes before chooseNextState, so hasOrder is still false during the
                // smith visit.
                return transition(out, smithEnabled && save.hasDurability()
                                ? State.ZUM_SCHMIED : chooseNextState(save, p), now,
                        "Dialog zu, Leben " + save.life + "/" + save.lifeMax);
            }

            case ZUM_SCHMIED: {
                int textId = smithTextId(save.areaId);
                SaveState.Profile.Location smith = textId < 0 ? null : findWaypoint(p, 1, textId);
                if (smith == null) {
                    return failRepair(out, "kein Schmied in den Orten"
                            + (textId >= 0 ? " (txt " + textId + ")" : ""), now);
                }
                if (Math.hypot(smith.state - save.worldX, smith.layer - save.worldY) < 4.0) {
                    return transition(out, State.REDEN_SCHMIED, now, "beim Schmied");
                }
                walkTo(save, smith.state, smith.layer, now, out,
                        "zum Schmied " + smith.y + (smith.isActive() ? "" : " (Startplatz)"));
                return out;
            }

            case REDEN_SCHMIED: {
                if (save.isWindowFlagSet(12)) return transition(out, State.REPARIEREN, now, "Laden offen");
                if (save.indexOfMenu(3334) >= 0) {
                    return transition(out, State.LADEN_OEFFNEN, now, "Menü offen");
                }
                if (now - lastActionTime <= 2500) return out;
                lastActionTime = now;
                // Esc for the greeting does not count as an attempt; only interact does.
                if (save.npcNear) {
                    // Skip the greeting; the menu is not up yet
                    out.tapKey = "menu_esc"; out.label = "Stadtgang: Begrüßung des Schmieds überspringen";
                } else {
                    if (attempts >= 3) return failRepair(out, "Schmied antwortet nicht", now);
                    attempts++; out.tapKey = "interact"; out.label = "Stadtgang: mit dem Schmied reden";
                }
                return out;
            }

            case LADEN_OEFFNEN: {
                // Smith and merchant share this state, and hasOrder tells them apart. It is true
                // only after chooseNextState picked the merchant.
                if (save.isWindowFlagSet(12)) return transition(out, hasOrder
                        ? shopNextState(p) : State.REPARIEREN, now, "Laden offen");
                // Buying uses the merchant's trade row, repairing the row 3334.
                int row = hasOrder ? findMenuRow(save) : save.indexOfMenu(3334);
                if (row < 0) {
                    return hasOrder ? skipPurchase(out, "keine Menüzeile Handeln", now)
                            : failRepair(out, "keine Menüzeile Handeln/Reparieren", now);
                }
                if (now - lastActionTime <= 2500) return out;
                if (attempts >= 3) return hasOrder
                        ? skipPurchase(out, "Laden geht nicht auf", now)
                        : failRepair(out, "Laden geht nicht auf", now);
                attempts++; lastActionTime = now;
                out.command = "npc " + row;
                out.label = "Stadtgang: Handeln/Reparieren (Zeile " + row + ")";
                return out;
            }

            case REPARIEREN: {
                long[] order = save.repairTimes;
                // repairTimes is read as [0] request id, [1] status (2 = finished), [2] reason
                // code, [3] number of parts, [4] nonzero when a broken part is left. An answer
                // counts only if its id matches the pending one.
                if (orderId != 0 && order != null && order[0] == orderId && order[1] == 2) {
                    repairCount++;
                    repairFailed = order[4] != 0;
                    repairStatus = describeRepair((int) order[2]) + ", " + order[3] + " Teile"
                            + (repairFailed ? ", kaputtes Teil übrig" : "");
                    return transition(out, State.LADEN_ZU, now, "Reparieren: " + repairStatus);
                }
                if (orderId != 0 && now - stateStart > 20000) {
                    return failRepair(out, "keine Antwort der Mod", now);
                }
                // && binds tighter than ||, so a request goes out at once when no id exists yet;
                // otherwise the same id is resent only after 2.5 s without the mod echoing it in
                // repairTimes[0].
                if (orderId == 0 || now - lastActionTime > 2500
                        && (order == null || order[0] != orderId)) {
                    if (attempts >= 3) return failRepair(out, "Auftrag kommt nicht an", now);
                    // The id is never 0, because 0 means "no request pending". Example: now =
                    // 1_700_000_123_456 gives 123_456 + 1 = 123_457.
                    if (orderId == 0) orderId = now % 1_000_000_000L + 1;
                    attempts++; lastActionTime = now;
                    out.command = "reparieren " + orderId;
                    out.label = "Stadtgang: reparieren (Auftrag " + orderId + ")";
                }
                return out;
            }

            case LADEN_ZU: {
                if (!save.npcNear && !save.panelOpen
                        && !save.isWindowFlagSet(12) && !save.isWindowFlagSet(8)) {
                    // After the merchant the order is done; after the smith pick the next stop.
                    return transition(out, hasOrder ? defaultNextState()
                            : chooseNextState(save, p), now, "Laden zu");
                }
                if (now - lastActionTime > 1500) { lastActionTime = now;
                    out.tapKey = "menu_esc"; out.label = "Stadtgang: Laden schließen"; }
                return out;
            }

            case ZUM_HAENDLER: {
                int textId = merchantTextId(save.areaId);
                SaveState.Profile.Location trader = textId < 0 ? null : findWaypoint(p, 1, textId);
                if (trader == null) {
                    return skipPurchase(out, "kein Händler in den Orten"
                            + (textId >= 0 ? " (txt " + textId + ")" : ""), now);
                }
                if (Math.hypot(trader.state - save.worldX, trader.layer - save.worldY) < 4.0) {
                    return transition(out, State.REDEN_HAENDLER, now, "beim Händler");
                }
                walkTo(save, trader.state, trader.layer, now, out,
                        "zum Händler " + trader.y + (trader.isActive() ? "" : " (Startplatz)"));
                return out;
            }

            case REDEN_HAENDLER: {
                if (save.isWindowFlagSet(12)) {
                    return transition(out, shopNextState(p), now, "Laden offen");
                }
                if (findMenuRow(save) >= 0)
                    return transition(out, State.LADEN_OEFFNEN, now, "Menü offen");
                if (now - lastActionTime <= 2500) return out;
                lastActionTime = now;
                if (save.npcNear) {
                    // Skip the greeting; the menu is not up yet
                    out.tapKey = "menu_esc"; out.label = "Stadtgang: Begrüßung des Händlers überspringen";
                } else {
                    if (attempts >= 3) return skipPurchase(out, "Händler antwortet nicht", now);
                    attempts++; out.tapKey = "interact"; out.label = "Stadtgang: mit dem Händler reden";
                }
                return out;
            }

            case VERKAUFEN: return handleTrade(save, out, now, true);

            case EINKAUFEN: return handlePurchase(save, out, now);

            case ZUR_TRUHE: {
                SaveState.Profile.Location chest = findWaypoint(p, 2, -1);
                if (chest == null) return abort(out, "keine Truhe in den Orten", now);
                if (Math.hypot(chest.state - save.worldX, chest.layer - save.worldY) < 4.0) {
                    return transition(out, State.TRUHE, now, "bei der Truhe");
                }
                walkTo(save, chest.state, chest.layer, now, out, "zur Truhe");
                return out;
            }

            case TRUHE: {
                if (chestPending && save.isWindowFlagSet(25)) { // chest window open
                    // The items and the gold to deposit are fixed once the window opens. They do
                    // not change during EINLAGERN.
                    itemIds = findItems(itemStates, p, false);
                    goldReserve = calcGoldReserve(save, p);
                    return transition(out, State.EINLAGERN, now,
                            "Truhe offen, " + itemIds.length + " Teile einlagern");
                }
                if (!chestPending && chestTouched && !save.panelOpen) {
                    return transition(out, State.ZUM_PORTAL, now, "Truhe geöffnet und geschlossen");
                }
                if (chestPending || !chestTouched) {
                    if (now - lastActionTime <= 2500) return out;
                    if (attempts >= 3) return abort(out, "Truhe geht nicht auf", now);
                    attempts++; lastActionTime = now;
                    chestTouched = true;
                    out.tapKey = "interact";
                    out.label = "Stadtgang: Truhe öffnen";
                }
                return out;
            }

            case EINLAGERN: return handleTrade(save, out, now, false);

            case TRUHE_ZU: {
                if (!save.panelOpen && !save.isWindowFlagSet(25)) {
                    return transition(out, chooseNextState(save, p), now, "Truhe zu");
                }
                if (now - lastActionTime <= 1500) return out;
                // The pre-increment allows six Esc presses; the seventh try aborts.
                if (++attempts > 6) {
                    return abort(out, "Truhe geht nicht zu", now);
                }
                lastActionTime = now;
                out.tapKey = "menu_esc";
                out.label = "Stadtgang: Truhe schließen";
                return out;
            }

            case ZUM_PORTAL: {
                if (!save.inTown) return transition(out, State.ZURUECK, now, "zurück draußen");
                return walkToPortal(save, p, out, now, "zurück durchs Portal");
            }

            case ZURUECK: {
                // The trip is counted one step after leaving town. The state is set directly, so
                // stateStart and the counters stay as they were.
                completedTrips++;
                state = State.AUS;
                stateLabel = "Stadtgang " + completedTrips + " fertig (Leben beim Heiler "
                        + arrivalLife + " → " + healthAtDialog + ")";
                return out;
            }

            default: return out; // AUS: nothing
        }
    }

    /** Switches to the next state and returns the command unchanged. */
    private Navigator.MoveCommand transition(
            Navigator.MoveCommand out, State next,
            long now, String why) {
        setState(next, now, "Stadtgang: " + why + " → " + next);
        return out;
    }

    /** Resets the per-state counters for a new state. */
    private void setState(State next, long now, String label) {
        state = next;
        stateStart = now;
        attempts = 0;
        // 0 lets the first action of the new state fire at once.
        lastActionTime = 0;
        headingTime = now;
        // NaN makes walkTo re-anchor on its first call in the new state.
        anchorY = Double.NaN;
        anchorX = Double.NaN;
        stateLabel = label;
    }

    /** Walks to the nearest portal and steps through it. */
    private Navigator.MoveCommand walkToPortal(SaveState save, SaveState.Profile p,
                                               Navigator.MoveCommand out, long now, String phase) {
        SaveState.Unit portal = findNearestPortal(save);
        if (portal == null) {
            if (!save.inTown) return abort(out, "Portal nicht mehr da", now);
            // In town without a visible portal: back to the arrival point or to the waypoint.
            if (!Double.isNaN(townX)) walkTo(save, townX, townY, now, out, "Portal suchen (zum Ankunftsort)");
            else { SaveState.Profile.Location gate = findWaypoint(p, 3, -1);
                if (gate != null) walkTo(save, gate.state, gate.layer, now, out, "Portal suchen (zum Wegpunkt)"); }
            return out;
        }
        double distance = save.distance(portal);
        // Beyond 120 px the code steers by screen position (px/py) instead of interacting. atan2
        // takes y first.
        if (distance > 120) {
            // Far away: head straight for the portal.
            out.angle = Math.atan2(portal.y - save.py, portal.x - save.px);
            out.label = "Stadtgang: " + phase + " (" + Math.round(distance) + " px)";
            return out;
        }
        // Close up: interact with the portal, a few times at most.
        if (now - lastActionTime > 2500) {
            // Up to four interacts, 2.5 s apart. interactPending stays set until
            // clearInteractPending is called.
            if (attempts >= 4) return abort(out, "Portal nimmt nicht an", now);
            attempts++; lastActionTime = now;
            out.tapKey = "interact";
            out.label = "Stadtgang: " + phase;
            interactPending = true;
        }
        return out;
    }

    /** Steers towards a town position, turning aside for a moment when stuck. */
    private void walkTo(SaveState save, double targetX, double targetY, long now,
                        Navigator.MoveCommand out, String label) {
        double dx = targetX - save.worldX;
        double dy = targetY - save.worldY;
        // The anchor moves once the position changes by more than 0.6. headingTime therefore
        // measures the time since the last real progress.
        if (Double.isNaN(anchorX) || Math.hypot(save.worldX - anchorX, save.worldY - anchorY) > 0.6) {
            anchorX = save.worldX;
            anchorY = save.worldY;
            headingTime = now;
        }
        double heading = Navigator.headingFor(dx, dy);
        // After 1 s without progress, the heading turns aside by 80° for 1.5 s. The side flips
        // each time, and since turnSign starts at 1 the first turn uses -80°.
        if (now - headingTime > 1000L && now >= turnUntil) {
            // No progress for a second: turn aside, alternating sides.
            turnUntil = 1500L + now;
            turnSign = -turnSign;
            headingTime = now;
        }
        out.angle = now < turnUntil ? heading + turnSign * Math.toRadians(80.0) : heading;
        out.label = "Stadtgang: " + label + " (" + Math.round(Math.hypot(dx, dy)) + " Subtiles)";
    }

    private Navigator.MoveCommand abort(Navigator.MoveCommand out, String reason, long now) {
        abortReason = reason;
        abortCount++;
        stateLabel = "Stadtgang abgebrochen: " + reason;
        state = State.AUS;
        abortTime = now;
        // The steering angle is set to NaN so the aborted step carries no direction.
        out.angle = Double.NaN;
        return out;
    }

    // --- Orders ----------------------------------------------------------------------

    /** Whether any carried item is marked for selling or for the chest. */
    public static boolean hasSellableItems(
            Map<Long, LootFilter.Decision> decisions,
            SaveState.Profile profile) {
        return decisions != null && !decisions.isEmpty() && profile != null && (findItems(decisions,
                profile, true).length > 0 || findItems(decisions, profile, false).length > 0);
    }

    /** Inventory items (at most 40) marked for selling, or for the chest if {@code sell} is false. */
    public static long[] findItems(Map<Long, LootFilter.Decision> decisions,
                                   SaveState.Profile profile, boolean sell) {
        if (decisions != null && profile != null) {
            List<Long> list = new ArrayList<>();
            for (SaveState.Profile.Item item : profile.carried) {
                // Only items with container 0 are considered, and at most 40 matches are kept.
                if (item.category == 0 && list.size() < 40) {
                    LootFilter.Decision decision = decisions.get(item.id);
                    // LIEGEN is never picked. Every other decision except VERKAUFEN counts as "for
                    // the chest".
                    if (decision != null && decision != LootFilter.Decision.LIEGEN
                            && (decision == LootFilter.Decision.VERKAUFEN) == sell) {
                        list.add(item.id);
                    }
                }
            }
            int size = list.size();
            long[] ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = list.get(i);
            }
            return ids;
        }
        return new long[0];
    }

    /** Bit mask (row * 10 + column) of the inventory cells taken by items to be sold. */
    static long buildSellMask(Map<Long, LootFilter.Decision> decisions, SaveState.Profile profile) {
        long mask = 0L;
        for (SaveState.Profile.Item item : profile.carried) {
            if (item.category == 0 && decisions.get(item.id) == LootFilter.Decision.VERKAUFEN) {
                for (int row = item.charges; row < item.charges + Math.max(1, item.extra) && row < 4; row++) {
                    for (int column = item.durability; column < item.durability + Math.max(1, item.value) && column < 10; column++) {
                        if (column >= 0 && row >= 0) {
                            // << binds looser than + and *, so this is 1L << (row * 10 + column).
                            mask |= 1L << row * 10 + column;
                        }
                    }
                }
            }
        }
        return mask;
    }

    /** Plans what to buy from the save's belt and inventory; null while the data is incomplete. */
    public static Supplies planSupplies(SaveState save, int[] beltTargets, int healTarget,
                                        int manaTarget, long minGold) {
        // Planning needs a full 16-slot belt and known values; -1 in any of these yields null.
        if (save.beltSlots.length >= 16 && save.beltRows >= 0 && save.healInventoryCount >= 0
                && save.manaInventoryCount >= 0 && save.freeCellCount() >= 0) {
            int freeCells = save.freeCellCount();
            ItemPacker.PotionPlan plan = ItemPacker.planPotions(save.beltSlots, save.beltRows, beltTargets,
                    save.healInventoryCount, save.manaInventoryCount, healTarget, manaTarget, freeCells);
            int freeAfter = freeCells - (plan.heal + plan.mana) + (plan.beltHeal + plan.beltMana);
            int charges = save.bookCount;
            // tomeCharges < 0 is read as "no tome". One is bought only with at least 2 free cells
            // left, and then 20 scrolls to fill it.
            boolean buyTome = charges < 0 && freeAfter >= 2;
            int rolls = buyTome ? 20 : calcReserve(charges, save.scrollCount, freeAfter);
            return new Supplies(plan.heal, plan.mana, plan.beltHeal, plan.beltMana,
                    buyTome, rolls, save.portalCount, minGold);
        }
        return null;
    }

    /** Scrolls to buy: fill the tome up to 20, or without a tome up to 5 loose scrolls as space allows. */
    public static int calcReserve(int tomeCharges, int scrolls, int freeCells) {
        if (tomeCharges >= 0) {
            return Math.max(0, 20 - tomeCharges);
        }
        return Math.max(0, Math.min(5 - Math.max(0, scrolls), Math.max(0, freeCells)));
    }

    /** Gold above what the order wants to keep (plus 5000) goes into the chest. */
    private long calcGoldReserve(SaveState save, SaveState.Profile p) {
        OrderPicker picker = this.orderPicker;
        if (picker != null && itemStates != null && save.gold >= 0) {
            Supplies planned = picker.find(save, p);
            if (planned == null) {
                return 0L;
            }
            // Example: 60000 gold with minGold 20000 puts 35000 into the chest. With no picker, no
            // itemStates or unknown gold, nothing is deposited.
            return Math.max(0L, save.gold - (planned.minGold + 5000L));
        }
        return 0L;
    }

    // --- Routing ----------------------------------------------------------------------

    /**
     * Picks the next stop: first the chest if there is loot to stash or gold to
     * deposit, then the merchant if there is something to buy or sell, else
     * {@link #defaultNextState}.
     */
    private State chooseNextState(SaveState save, SaveState.Profile p) {
        // chestPending makes the chest stop happen at most once here. It is only reset by start.
        if (itemStates != null && !chestPending
                && (findItems(itemStates, p, false).length > 0 || calcGoldReserve(save, p) > 0)) {
            chestPending = true; orderId = 0; attempts = 0;
            return State.ZUR_TRUHE;
        }
        if ((orderPicker != null || itemStates != null) && order == null && !hasOrder) {
            // Ask for the order with the cells of the items to be sold counted as free.
            long realCells = save.cells;
            if (realCells >= 0 && itemStates != null && p != null && sellEnabled) {
                save.cells = realCells & ~buildSellMask(itemStates, p);
            }
            Supplies picked = orderPicker == null ? null : orderPicker.find(save, p);
            save.cells = realCells;
            // Nothing to buy but loot to sell: still visit the merchant.
            if ((picked == null || picked.isNothingToBuy())
                    && sellEnabled && findItems(itemStates, p, true).length > 0) {
                // A zero order that only carries the portal count. It sends the trip to the
                // merchant just to sell.
                picked = new Supplies(0, 0, 0, 0, 0, save.portalCount, 0L);
            }
            if (picked != null && (!picked.isNothingToBuy()
                    || sellEnabled && findItems(itemStates, p, true).length > 0)) {
                order = picked;
                hasOrder = true;
                shopStep = 0;
                orderId = 0;
                attempts = 0;
                stateLabel = "Stadtgang: Einkauf " + picked;
                return State.ZUM_HAENDLER;
            }
        }
        if (healRequired && order == null) {
            potionMissing = true;
            statusText = "nichts zu kaufen (Daten fehlen)";
        }
        // goldLimit holds the portals at hand. 0 with no order means no way back out later.
        if (orderPicker != null && order == null && save.portalCount == 0) {
            nothingLeft = true;
            statusText += (statusText.isEmpty() ? "" : ", ") + "kein Portal mehr";
        }
        return defaultNextState();
    }

    /** Where to go when nothing else is left (see returnToChest). */
    private State defaultNextState() {
        return returnToChest && !chestPending ? State.ZUR_TRUHE : State.ZUM_PORTAL;
    }

    /** In the shop: sell first if there is loot for it and selling is on, then buy. */
    private State shopNextState(SaveState.Profile p) {
        if (!sellDone && itemStates != null && sellEnabled) {
            orderId = 0;
            itemIds = findItems(itemStates, p, true);
            if (itemIds.length > 0) return State.VERKAUFEN;
        }
        return State.EINKAUFEN;
    }

    private Navigator.MoveCommand skipPurchase(Navigator.MoveCommand out, String why, long now) {
        purchases++;
        statusText += (statusText.isEmpty() ? "" : ", ") + "nicht eingekauft: " + why;
        // && binds tighter than ||: (order set, heal ordered and potions not yet reached) or (heal
        // required and none bought).
        if (order != null && order.heal > 0 && shopStep == 0 || healRequired && healCount == 0) {
            potionMissing = true;
        }
        if (order != null && (order.rolls > 0 || order.hasFoliant) && order.goldLimit <= 0) {
            // No portals left and none bought
            nothingLeft = true;
        }
        // shopStep 3 means no block is left to buy.
        shopStep = 3;
        return transition(out, State.LADEN_ZU, now, "Einkauf: " + statusText);
    }

    private Navigator.MoveCommand failRepair(Navigator.MoveCommand out, String why, long now) {
        repairCount++;
        repairStatus = "nicht repariert: " + why;
        repairFailed = true;
        return transition(out, State.LADEN_ZU, now, "Reparieren: " + repairStatus);
    }

    // --- Handshakes ----------------------------------------------------------------------

    /** A buy block failed: record it and leave the shop. */
    private Navigator.MoveCommand finishPurchase(Navigator.MoveCommand out, String result, long now) {
        // Only reached from handlePurchase after the null check, so order is set and shopStep is 0
        // to 2.
        if (shopStep == 0 && order.heal > 0 || healRequired && healCount == 0) {
            potionMissing = true;
        }
        if ((order.rolls > 0 || order.hasFoliant)
                && order.goldLimit <= 0 && rollCount == 0 && !foliantOwned) {
            // No portals left and neither scrolls nor a tome bought.
            nothingLeft = true;
        }
        statusText += (statusText.isEmpty() ? "" : ", ") + supplyNames[shopStep]
                + ": " + result;
        purchases++;
        orderId = 0;
        shopStep = 3;
        return transition(out, State.LADEN_ZU, now, "Einkauf: " + statusText);
    }

    /** Sells ({@code sell}) or stashes the chosen items with one request to the mod. */
    private Navigator.MoveCommand handleTrade(SaveState save, Navigator.MoveCommand out,
                                              long now, boolean sell) {
        State next = sell ? State.EINKAUFEN : State.TRUHE_ZU;
        // The kinds must match what the mod echoes in shopOrderTimes[1]; buying uses 16.
        int kind = sell ? 17 : 18;
        // Stashing still goes ahead with no items if there is gold to deposit. In that case the
        // item list is sent as "-".
        if (itemIds.length == 0 && (sell || goldReserve <= 0)) {
            if (sell) sellDone = true;
            return transition(out, next, now, sell ? "nichts zu verkaufen" : "nichts einzulagern");
        }
        long[] order = save.shopOrderTimes;
        // shopOrderTimes is read as [0] request id, [1] kind (16 buy, 17 sell, 18 stash), [2]
        // status (2 = finished), [3] reason code, [4] item count, and for potions [5] the mana
        // count.
        if (orderId != 0 && order != null && order[0] == orderId && order[1] == kind && order[2] == 2) {
            int reason = (int) order[3];
            // Gold put into the chest: the difference before and after the request.
            long put = 0;
            // The stashed gold comes from the difference between the gold before and after the
            // request. It needs both readings to be known (>= 0).
            if (!sell && goldReserve > 0 && goldAtStart >= 0 && save.gold >= 0) {
                put = Math.max(0, goldAtStart - save.gold);
            }
            String outcome = (sell ? "verkauft " : "eingelagert ") + order[4] + " von " + itemIds.length
                    + (!sell && goldReserve > 0 ? ", Gold " + put + " von " + goldReserve : "")
                    + " (" + describeResult(reason) + ")";
            goldEarned += put;
            // With reason 6 ("Truhe voll") the decisions are kept. The items are then found again
            // on the next visit. Any other result drops them from itemStates.
            if (reason != 6) { for (long id : itemIds) itemStates.remove(id); }
            sellSummary += (sellSummary.isEmpty() ? "" : ", ") + outcome;
            if (sell) {
                soldCount += (int) order[4];
                sellDone = true;
            } else {
                stashedCount += (int) order[4];
                if (reason == 6) chestFull = true;
                if (reason == 3) {
                    orderId = 0;
                    return abort(out, "Einlagern abgelehnt, Teil auf dem Zeiger? (" + outcome + ")", now);
                }
            }
            orderId = 0;
            return transition(out, next, now, (sell ? "Verkaufen: " : "Einlagern: ") + outcome);
        }
        // Measured from the first send (requestTime), not from the latest resend.
        if (orderId != 0 && now - requestTime > calcTradeTimeout(sell)) {
            sellSummary += (sellSummary.isEmpty() ? "" : ", ") + (sell ? "Verkaufen" : "Einlagern")
                    + ": keine Antwort der Mod";
            if (sell) sellDone = true;
            orderId = 0;
            return transition(out, next, now, sellSummary);
        }
        boolean ready = order != null && order[0] == orderId;
        if (orderId == 0 || (!ready && now - lastActionTime > 2500)) {
            if (attempts >= 3) {
                if (sell) sellDone = true;
                orderId = 0;
                sellSummary += (sellSummary.isEmpty() ? "" : ", ") + (sell ? "Verkaufen" : "Einlagern")
                        + ": Auftrag kommt nicht an";
                return transition(out, next, now, sellSummary);
            }
            if (orderId == 0) {
                // +7 keeps this id clear of the buy ids made from the same millisecond, which use
                // +1 to +3.
                orderId = now % 1_000_000_000L + 7; // apart from the buy ids (+1 to +3)
                requestTime = now;
                goldAtStart = save.gold;
            }
            attempts++; lastActionTime = now;
            StringBuilder ids = new StringBuilder();
            for (long id : itemIds) ids.append(ids.length() == 0 ? "" : ",").append(id);
            out.command = sell ? "verkaufen " + orderId + " " + ids
                    : "truhe " + orderId + " " + Math.max(0L, goldReserve)
                    + " " + ((ids.length() == 0) ? "-" : ids);
            out.label = "Stadtgang: " + (sell ? "Beute verkaufen" : "Beute einlagern")
                    + " (Auftrag " + orderId + ", " + itemIds.length + " Teile)";
        }
        return out;
    }

    public void clearInteractPending() { interactPending = false; }

    public boolean isInteractPending() { return interactPending; }

    public State getState() { return state; }

    /** Starts a new trip by opening a portal. */
    public void start(long now) {
        // setState comes first so the per-state counters reset too. Totals such as completedTrips,
        // totalHeal and purchases carry over between trips.
        setState(State.PORTAL_OEFFNEN, now, "Stadtgang: Portal öffnen");
        orderId = 0;
        repairFailed = false;
        foliantOwned = false;
        healRequired = false;
        nothingLeft = false;
        potionMissing = false;
        chestPending = false;
        sellDone = false;
        stashIssue = false;
        chestFull = false;
        goldReserve = 0;
        sellSummary = "";
        rollCount = 0;
        manaCount = 0;
        healCount = 0;
        statusText = "";
        order = null;
        hasOrder = false;
        shopStep = 0;
        repairStatus = "";
        abortReason = null;
        interactPending = false;
        chestTouched = false;
        townY = Double.NaN;
        townX = Double.NaN;
        abortTime = now;
    }

    public boolean isActive() { return state != State.AUS; }

    /**
     * Unlike abort, this leaves abortReason and stateLabel untouched.
     */
    public void stop() {
        state = State.AUS;
        interactPending = false;
    }

    /** True while talking to an NPC or using a shop or the chest. */
    public boolean isInMenu() {
        State s = state;
        return s == State.REDEN || s == State.DIALOG_ZU || s == State.REDEN_SCHMIED || s == State.LADEN_OEFFNEN
                || s == State.REPARIEREN || s == State.LADEN_ZU || s == State.REDEN_HAENDLER || s == State.EINKAUFEN
                || s == State.VERKAUFEN || s == State.TRUHE && chestPending || s == State.EINLAGERN
                || s == State.TRUHE_ZU;
    }

    // --- Purchase ----------------------------------------------------------------------------

    /** Buys in up to three blocks, one after the other: potions, tome, scrolls.
     * Each block is one request to the mod; done when no block is left. */
    private Navigator.MoveCommand handlePurchase(SaveState save,
                                                 Navigator.MoveCommand out, long now) {
        if (order == null) return skipPurchase(out, "nichts bestellt", now);
        long[] result = save.shopOrderTimes;
        if (orderId != 0 && result != null && result[0] == orderId
                && result[1] == 16 && result[2] == 2) {
            int reason = (int) result[3];
            if (shopStep == 1) {
                statusText += (statusText.isEmpty() ? "" : ", ") + "Foliant " + result[4]
                        + " (" + describeResult(reason) + ")";
                foliantOwned = result[4] > 0;
            } else if (shopStep == 0) {
                healCount = (int) result[4];
                manaCount = (int) result[5];
                totalHeal += healCount;
                totalMana += manaCount;
                statusText = "Tränke " + healCount + " Heil, " + manaCount
                        + " Mana (" + describeResult(reason) + ")";
                if (order.heal > 0 && healCount == 0) potionMissing = true;
            } else {
                rollCount = (int) result[4];
                totalRolls += rollCount;
                statusText += (statusText.isEmpty() ? "" : ", ") + "Rollen " + rollCount
                        + " (" + describeResult(reason) + ")";
                if (order.goldLimit <= 0 && rollCount == 0 && !foliantOwned) {
                    nothingLeft = true;
                }
            }
            orderId = 0;
            // A finished block moves on and resets attempts and lastActionTime, so the next
            // block's request goes out in this same call.
            shopStep++; // to the next block
            attempts = 0;
            lastActionTime = 0;
        }
        // Skip the blocks with nothing to buy.
        if (shopStep == 0 && !order.hasPotions()) shopStep = 1;
        if (shopStep == 1 && !order.hasFoliant) shopStep = 2;
        if (shopStep == 2 && orderId == 0 && attempts == 0) {
            // Without the tome already bought, buy no more scrolls than fit.
            buyQuota = order.hasFoliant && !foliantOwned
                    ? Math.min(order.rolls, calcReserve(-1, save.scrollCount, save.freeCellCount()))
                    : order.rolls;
        }
        if (shopStep == 2 && buyQuota == 0) shopStep = 3;
        // No tome or scrolls for sale in this town.
        if (shopStep >= 1 && shopStep < 3 && !isRegularStore(save.areaId)) {
            statusText += (statusText.isEmpty() ? "" : ", ") + "Rollen: hier nicht";
            if (order.goldLimit <= 0) nothingLeft = true;
            shopStep = 3;
        }
        if (shopStep >= 3) {
            if (order.goldLimit <= 0 && rollCount == 0 && !foliantOwned) nothingLeft = true;
            if (healRequired && healCount == 0) potionMissing = true;
            purchases++;
            return transition(out, State.LADEN_ZU, now, "Einkauf: " + statusText);
        }
        boolean ready = result != null && result[0] == orderId;
        // The number of items in the current block sets its reply timeout.
        int shares = shopStep == 0 ? totalPotions(order) : shopStep == 1 ? 1 : buyQuota;
        if (orderId != 0 && now - requestTime > timeoutFor(shares)) {
            return finishPurchase(out, "keine Antwort der Mod", now);
        }
        if (orderId == 0 || (!ready && now - lastActionTime > 2500)) {
            if (attempts >= 3) return finishPurchase(out, "Auftrag kommt nicht an", now);
            if (orderId == 0) {
                // A distinct request id per block.
                orderId = now % 1_000_000_000L + 1 + shopStep;
                requestTime = now;
            }
            attempts++; lastActionTime = now;
            out.command = shopStep == 0
                    ? "traenke " + orderId + " " + order.heal + " " + order.mana
                      + " " + order.beltHeal + " " + order.beltMana + " " + order.minGold
                    : shopStep == 1 ? "foliant " + orderId + " " + order.minGold
                    : "rollen " + orderId + " " + buyQuota + " " + order.minGold;
            out.label = "Stadtgang: " + supplyNames[shopStep] + " kaufen"
                    + " (Auftrag " + orderId + ")";
        }
        return out;
    }

    // --- Timeouts and lookups ----------------------------------------------------------

    /** Time allowed for the current state before the trip is aborted. */
    private long getStateTimeout() {
        // Example: selling 10 items allows timeoutFor(10) = 16000 + 10000 = 26000 ms. Stashing 10
        // allows timeoutFor(20) + 18600 = 47600, plus 10000.
        if (state == State.VERKAUFEN || state == State.EINLAGERN) {
            return calcTradeTimeout(state == State.VERKAUFEN) + 10000L;
        }
        if (state == State.EINKAUFEN && order != null) {
            // Example: 4 heal and 2 mana, a tome and 13 scrolls give 10800 + 10000 + 4300 + 19900
            // = 45000 ms.
            return timeoutFor(totalPotions(order)) + 10000L
                    + (order.hasFoliant ? timeoutFor(1) : 0L) + timeoutFor(order.rolls);
        }
        return 45000L;
    }

    private long calcTradeTimeout(boolean sell) {
        return sell ? timeoutFor(itemIds.length) : timeoutFor(itemIds.length * 2) + 18600L;
    }

    /** Time allowed for a mod request that handles {@code count} items. */
    static long timeoutFor(int count) {
        // Negative counts count as 0. Example: 5 items give 5 * 1300 + 3000 = 9500 ms.
        return Math.max(0, count) * 1300L + 3000L;
    }

    /** Sum of all potions in the order. */
    static int totalPotions(Supplies order) {
        return order.heal + order.mana + order.beltHeal + order.beltMana;
    }

    /** Best location of the given category (and text id, unless negative); active ones first. */
    static SaveState.Profile.Location findWaypoint(SaveState.Profile profile, int category, int textId) {
        SaveState.Profile.Location best = null;
        if (profile == null) {
            return null;
        }
        for (SaveState.Profile.Location location : profile.locations) {
            // Without a profile there is no result. A negative textId matches any text id. The
            // first match is kept unless a later one is active and it is not.
            if (location.x == category && (textId < 0 || location.y == textId)
                    && (best == null || location.isActive() && !best.isActive())) {
                best = location;
            }
        }
        return best;
    }

    static SaveState.Unit findNearestPortal(SaveState save) {
        SaveState.Unit nearest = null;
        for (SaveState.Unit unit : save.objects) {
            // Ties keep the first unit found.
            if (unit.type == 5 && (nearest == null || save.distance(unit) < save.distance(nearest))) {
                nearest = unit;
            }
        }
        return nearest;
    }

    /** Menu row for trading; falls back to the trade/repair row. */
    static int findMenuRow(SaveState save) {
        // Row 3396 is preferred, and the repair row 3334 is the fallback.
        int row = save.indexOfMenu(3396);
        return row < 0 ? save.indexOfMenu(3334) : row;
    }

    static int smithTextId(int areaId) {
        if (areaId == 1) return 154;
        if (areaId == 40) return 178;
        return -1;
    }

    static int merchantTextId(int areaId) {
        switch (areaId) {
            case 1: return 148;
            case 40: return 202;
            case 75: return 255;
            case 103: return 405;
            case 109: return 513;
            default: return -1;
        }
    }

    /**
     * Never -1: unknown areas get the same id as area 1's merchant.
     */
    static int healerTextId(int areaId) {
        switch (areaId) {
            case 40: return 178;
            case 75: return 255;
            case 103: return 405;
            case 109: return 513;
            default: return 148;
        }
    }

    static boolean isRegularStore(int areaId) {
        return areaId != 40;
    }

    static String describeRepair(int reason) {
        switch (reason) {
            case 0: return "alles repariert";
            case 1: return "nichts bezahlbar";
            case 4: return "Laden zu";
            case 8: return "Zeit um";
            case 9: return "nicht verfügbar";
            case 11: return "teilweise (Gold)";
            default: return "Grund " + reason;
        }
    }

    static String describeResult(int reason) {
        switch (reason) {
            case 0: return "fertig";
            case 1: return "Gold-Limit erreicht";
            case 2: return "keine Ware";
            case 3: return "abgelehnt";
            case 4: return "Laden zu";
            case 6: return "Truhe voll";
            case 8: return "Zeit um";
            case 9: return "nicht verfügbar";
            case 10: return "Inventar voll";
            default: return "Grund " + reason;
        }
    }

    private static final String[] supplyNames = { "Tränke", "Foliant", "Rollen" };

    public int stashedCount;
    private long goldReserve;
    public long goldEarned;
    public boolean chestFull;
    public boolean stashIssue;
    private boolean sellDone;
    private boolean chestPending; // set once the trip heads to the chest to stash
    private Supplies order;
    private int shopStep; // which block EINKAUFEN is at
    private int buyQuota; // scrolls to buy in the third block
    private long requestTime;
    private boolean hasOrder;
    public String abortReason;
    private long stateStart, lastActionTime, abortTime;
    private int attempts;
    private boolean chestTouched;
    private boolean interactPending;
    public long lastTripTime;
    public boolean smithEnabled;
    public boolean sellEnabled = true; // settings row "Beim Händler verkaufen"
    private long headingTime;
    public int repairCount;
    private long turnUntil;
    public boolean repairFailed;
    private long orderId;
    public int completedTrips;
    public int abortCount;
    public OrderPicker orderPicker;
    public int purchases;
    public int healCount;
    public int manaCount;
    public int rollCount;
    public int totalHeal;
    public int totalMana;
    public int totalRolls;
    public boolean potionMissing;
    public boolean nothingLeft;
    public boolean foliantOwned;
    public boolean healRequired;
    public Map<Long, LootFilter.Decision> itemStates;
    public int soldCount;
    public int retryLimit = 2;
    public long tripInterval = 180000L;
    public boolean returnToChest = true;
    public String repairStatus = "";
    public String statusText = "";
    private long goldAtStart = -1; // gold when the trade request was sent
    public String sellSummary = "";
    private long[] itemIds = new long[0];
    public String stateLabel = "";
    public int arrivalLife = -1;
    public int healthAtDialog = -1;
    private State state = State.AUS;
    private double anchorX = Double.NaN;
    private double anchorY = Double.NaN;
    private double townX = Double.NaN;
    private double townY = Double.NaN;
    private int turnSign = 1;
}
