package com.caltania.diablo2;

/**
 * The heal alarm's throttle: one shop order at a time. {@link #arm} hands out the order's request
 * id; the mod answers in the order record behind the inventory report (InventoryState.mercenary,
 * read like TownWalker reads it: itemId = request id, price = status, 2 = finished). Until that
 * answer comes, or for at most {@link #ANSWER_MS}, no other order is allowed.
 */
final class Planner {
    /** How long an order waits for its answer (as the town trip's repair does). */
    static final long ANSWER_MS = 20_000L;

    private long lastId;
    private long currentId;
    private long armedAt;
    private boolean answered = true;

    /** Request ids follow the seed, so ids of an earlier session are not taken for new answers. */
    Planner(int seed) {
        lastId = seed & 0xFFFFFFFFL;
    }

    /** Starts an order: its request id (u32, never 0). */
    long arm(long now) {
        lastId = (lastId + 1) & 0xFFFFFFFFL;
        if (lastId == 0) lastId = 1;
        currentId = lastId;
        armedAt = now;
        answered = false;
        return currentId;
    }

    /** True while the current order waits for its answer and its time is not up. */
    boolean isThrottled(MercenaryInfo.MercenaryData order, long now) {
        return currentId != 0 && !answered && !isAnswer(order) && now - armedAt < ANSWER_MS;
    }

    /** The answer to the current order, once; null before it, after it and for other records. */
    MercenaryInfo.MercenaryData pendingEvent(MercenaryInfo.MercenaryData order) {
        if (answered || !isAnswer(order)) return null;
        answered = true;
        return order;
    }

    /** Request id of the latest order, 0 before the first. */
    long currentId() {
        return currentId;
    }

    private boolean isAnswer(MercenaryInfo.MercenaryData order) {
        return currentId != 0 && order != null && order.itemId == currentId && order.price == 2;
    }
}
