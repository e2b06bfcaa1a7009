package com.caltania.diablo2;

import app.archive.SaveRecord;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Tracks skill usage counters and sends newly used skills of the active build to a
 * free frame key.
 *
 * <p>A counter going from zero to positive queues the skill; the front entry is
 * dropped once it shows up in the frame slots, or sent to the first empty slot.
 */
public final class FrameController {

    public interface SendListener {
        void onSend(int skillId, int fkey);
        void onDrop(int skillId);
    }

    private String key;
    private int[] base;
    private int lastSlot = -1;
    private int firstIndex = -1;
    private final ArrayDeque<Integer> pending = new ArrayDeque<>();
    private int sent = -1, sentSlot = -1, sendCount;
    private long lastSentTime;

    /** First empty slot among the first four, or -1 if none. */
    static int firstEmptySlot(int[] slots) {
        for (int i = 0; slots != null && i < 4 && i < slots.length; i++) {
            if (slots[i] < 0) return i;
        }
        return -1;
    }

    /** Gives up on the front pending skill and notifies the listener. */
    private void dropPending(SendListener listener, int skillId) {
        pending.poll();
        sent = -1;
        sendCount = 0;
        listener.onDrop(skillId);
    }

    /** Whether this skill is bound in the given build. */
    static boolean containsSkill(SkillBuilds.Build build, int skill) {
        if (build == null) {
            return false;
        }
        // Unchecked cast: the bindings are assumed to be KeyBinding entries.
        for (SkillBuilds.KeyBinding binding : build.keys) {
            if (binding.skill == skill) {
                return true;
            }
        }
        return false;
    }

    /** Index of a skill in the frame slots, or -1. */
    static int indexOf(int[] slots, int skill) {
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (slots[i] == skill) {
                return i;
            }
        }
        return -1;
    }

    /**
     * firstIndex and lastSentTime are kept. Clearing base alone forces the next update to
     * re-baseline.
     */
    public void reset() {
        lastSlot = -1;
        key = null;
        base = null;
        pending.clear();
        sentSlot = -1;
        sent = -1;
        sendCount = 0;
    }

    public void update(SkillBuilds.Build build, SaveRecord usage, int slot, String bindingKey, int[] slots,
            boolean plainHold, long nowMillis, SendListener listener) {
        if (usage == null || slot < 0 || bindingKey == null
                || usage.firstIndex < 0) {
            reset();
            return;
        }
        // Any change of slot, binding key or first index starts a new baseline and returns. The
        // first update after a change never queues or sends.
        if (slot != lastSlot || !bindingKey.equals(key) || usage.firstIndex != firstIndex
                || base == null) {
            reset();
            lastSlot = slot;
            key = bindingKey;
            firstIndex = usage.firstIndex;
            // A copy, so later changes to the usage array cannot alter the baseline.
            base = usage.values.clone();
            return;
        }
        for (int i = 0; i < base.length && i < usage.values.length; i++) {
            int skill = firstIndex + i;
            // Only a zero-to-positive transition of a skill bound in the build queues it. The
            // skill id is firstIndex + i, and a skill already queued is not added again.
            if (base[i] == 0 && usage.values[i] > 0
                    && containsSkill(build, skill)
                    && !pending.contains(skill)) {
                pending.add(skill);
            }
            // The baseline follows every counter, including skills that were not queued.
            base[i] = usage.values[i];
        }
        if (!pending.isEmpty() && build != null) {
            int front = pending.peek();
            if (indexOf(slots, front) >= 0) {
                pending.poll();
                sent = -1;
                sendCount = 0;
                return;
            }
            // The same skill is not resent within 2000 ms. Sent at 1000, it waits until 3000.
            if (sent == front && nowMillis - lastSentTime < 2000) {
                return;
            }
            if (!plainHold) {
                return;
            }
            // Needs feature 2. Each skill gets at most two sends; a third attempt drops it.
            if (usage.hasFeature(2)
                    && (sent != front || sendCount < 2)) {
                int slot2 = firstEmptySlot(slots);
                // With none of the first four slots empty, the skill is dropped instead of
                // waiting.
                if (slot2 < 0) {
                    dropPending(listener, front);
                    return;
                }
                if (sent != front) {
                    // The send count restarts when a different skill is sent.
                    sendCount = 0;
                }
                sent = front;
                sentSlot = slot2;
                lastSentTime = nowMillis;
                sendCount++;
                listener.onSend(front, slot2);
            } else {
                dropPending(listener, front);
            }
        }
    }

    @Override
    public String toString() {
        return "pending " + pending + ", sent " + sent + " on F" + (sentSlot + 1)
                + " (" + sendCount + ")"
                + ", base " + (base != null ? Arrays.toString(base) : "-");
    }
}
