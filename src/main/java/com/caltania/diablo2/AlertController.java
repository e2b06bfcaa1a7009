package com.caltania.diablo2;

import android.content.Context;

import app.assist.SaveState;
import app.assist.TownWalker;

/**
 * Heal-alarm rules for a GameSession: throttling, eligibility checks and the
 * messages shown for each outcome. GameSession stays the state owner.
 */
final class AlertController {

    private final GameSession host;
    private final AutoPickup provider;
    private final Context context;

    // Per-mercenary throttle, seeded randomly; kept in memory only.
    private final Planner throttle = new Planner(new java.util.Random().nextInt());
    /**
     * False from arming the throttle until pollMessage() reports an outcome. While false, a lapsed
     * throttle can produce the retry message.
     */
    private boolean ready = true;
    /**
     * Non-null marks an event queued by sendAlert(). submitSample() clears it, so pollMessage()
     * uses the replenished text instead.
     */
    private String pendingText;
    private int lastStatusRes;

    AlertController(Context context, GameSession host, AutoPickup provider) {
        this.context = context;
        this.host = host;
        this.provider = provider;
    }

    /** Status string for a plan outcome, or 0 for the normal buy path. */
    static int getStateTextResId(ItemPacker.PotionPlan plan) {
        // complete is checked before partial, so a plan with both flags reports done.
        if (plan.complete) return R.string.control_heal_alarm_state_done;
        if (plan.partial) return R.string.control_heal_alarm_state_partial;
        return 0;
    }

    /** String resource for an outcome code; 0 for unknown codes. */
    private static int codeToResId(int code) {
        // Codes not listed, such as 5 to 7, map to 0 and add no suffix.
        switch (code) {
            case 1: return 2131691009;
            case 2: return 2131691012;
            case 3: return 2131691013;
            case 4: return 2131691008;
            case 8: return 2131691014;
            case 9: return 2131691015;
            case 10: return 2131691010;
            default: return 0;
        }
    }

    /** Appends the last plan's status text, if any, to the message. */
    private String withElapsed(String text) {
        return lastStatusRes != 0 ? text + " \u2013 " + LocaleUtils.getString(context, lastStatusRes) : text;
    }

    /**
     * Queue a heal alarm. Returns true when the event was registered. Gated on
     * canSend() and a positive potion count; the message is built later by
     * pollMessage().
     */
    boolean sendAlert(long ptr, String statusText, int potions) {
        // A zero or negative potion count never arms the throttle.
        if (!canSend() || potions <= 0) return false;
        // The token returned by arm() travels with the event to the host.
        long token = throttle.arm(android.os.SystemClock.uptimeMillis());
        ready = false;
        // Null becomes "" so pollMessage() still sees a sendAlert() event, because the check is on
        // non-null.
        pendingText = statusText == null ? "" : statusText;
        // Cleared so withElapsed() does not append a status left over from an earlier plan.
        lastStatusRes = 0;
        host.queueAlert(token, ptr, potions, 0);
        return true;
    }

    /**
     * Build the town-walk shopping order for a save, or null when no save is
     * open or Flag F is unset.
     */
    TownWalker.Supplies createRecord(SaveState blob) {
        InventoryState cur = host.getInventory();
        if (cur == null || !cur.hasFlagf) return null;
        return TownWalker.planSupplies(blob, provider.getSlotTypes(),
                LaunchSettings.getShopReserve(context, false), LaunchSettings.getShopReserve(context, true),
                LaunchSettings.getMinGoldTier(context));
    }

    /** True when an alarm would be accepted: save open, Flag F, not throttled. */
    boolean canSend() {
        InventoryState cur = host.getInventory();
        return cur != null && cur.hasFlagf
                && !throttle.isThrottled(cur.mercenary, android.os.SystemClock.uptimeMillis());
    }

    /**
     * One-shot heal message: the pending event's message once the throttle
     * reports it, or a retry message when the throttle lapsed without the
     * tracked mercenary; null otherwise.
     */
    String pollMessage() {
        InventoryState cur = host.getInventory();
        // With no save open the throttle is asked with a null mercenary.
        MercenaryInfo.MercenaryData mercEvt = throttle.pendingEvent(cur == null ? null : cur.mercenary);
        if (mercEvt != null) {
            // The event is consumed once: ready resets and pendingText is cleared before building
            // the text.
            ready = true;
            String text = pendingText;
            pendingText = null;
            String msg = text != null
                    ? LocaleUtils.getString(context, R.string.control_heal_alarm_running,
                      mercEvt.srcX, text)
                    : LocaleUtils.getString(context, R.string.control_heal_alarm_replenished,
                      mercEvt.srcX, mercEvt.srcY);
            int code = codeToResId(mercEvt.amount);
            // Suffix order is outcome first, then plan status, e.g. "msg – outcome – status".
            return withElapsed(code != 0 ? msg + " – " + LocaleUtils.getString(context, code) : msg);
        }
        // Retry only applies while an armed event is still outstanding.
        if (!ready && cur != null
                && !throttle.isThrottled(cur.mercenary, android.os.SystemClock.uptimeMillis())) {
            MercenaryInfo.MercenaryData merc = cur.mercenary;
            // The mercenary is gone or no longer the one the throttle tracks.
            if (merc == null || merc.itemId != throttle.currentId()) {
                ready = true;
                return LocaleUtils.getString(context, R.string.control_heal_alarm_mercenary_dead_retry);
            }
        }
        return null;
    }

    /**
     * Plans a heal for an eligible sample and hands it to the host. Returns a
     * status message when the plan is empty, otherwise null.
     */
    String submitSample(BlobHeader blob) {
        InventoryState cur = host.getInventory();
        // A null return means no message, both for ineligible input and for a plan handed to the
        // host.
        if (blob == null || cur == null || !isEligible(blob)) return null;
        ItemPacker.PotionPlan plan = ItemPacker.planPotions(blob.beltCodes, cur.beltRows,
                provider.getSlotTypes(), cur.statBonus[0], cur.statBonus[1],
                LaunchSettings.getShopReserve(context, false), LaunchSettings.getShopReserve(context, true),
                cur.countFreeCells());
        // Stored before the empty check, so the nothing-to-sell message also carries the plan
        // status.
        lastStatusRes = getStateTextResId(plan);
        if (plan.isEmpty()) {
            return withElapsed(LocaleUtils.getString(context, R.string.control_heal_alarm_nothing_to_sell));
        }
        // Null here makes pollMessage() choose the replenished text for this event.
        pendingText = null;
        long token = throttle.arm(android.os.SystemClock.uptimeMillis());
        ready = false;
        host.buyPotions(token, new PotionOrder.Counts(plan.heal, plan.mana, plan.beltHeal, plan.beltMana),
                LaunchSettings.getMinGoldTier(context));
        return null;
    }

    /** True when the sample has flag 12, the save is ready, a mercenary is present,
     *  the game is running, the potion shop setting is on and nothing is throttled. */
    boolean isEligible(BlobHeader blob) {
        InventoryState cur = host.getInventory();
        // Short-circuit order matters: mercenary is null-checked before isThrottled() receives it.
        return blob != null && blob.hasBitSet(12) && cur != null && cur.hasFlagf
                && cur.mercenary != null && cur.hasMercenary()
                && host.isReady() && LaunchSettings.isPotionShop(context)
                && !throttle.isThrottled(cur.mercenary, android.os.SystemClock.uptimeMillis());
    }

    /** Slot of the mercenary tracked by the throttle while a message is pending, or -1. */
    int currentIndex() {
        InventoryState cur = host.getInventory();
        // An id of 0 is treated as no tracked mercenary.
        return (cur != null && cur.mercenary != null && pendingText != null
                && throttle.currentId() != 0L && cur.mercenary.itemId == throttle.currentId())
                ? cur.mercenary.srcX : -1;
    }
}
