package com.caltania.diablo2;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mod's state record (report type {@link #TYPE}): where the hero is, life and mana, skills,
 * belt, open panels and the units around. Every report of the mod starts with the same 8-byte
 * header: "D2AM", the protocol byte, the report type at byte 5 and a 16-bit sequence number.
 * The body is little-endian:
 * <pre>
 *   8 area u16, 10 flags u8, 11 class u8 (255 none), 12 panel mask u64, 20 npc u16,
 *  22 grid w u8, 23 grid h u8, 24 margin x u16, 26 margin y u16,
 *  28 life u16, 30 life max u16, 32 mana u16, 34 mana max u16, 36 portals u8, 37 last potion u8,
 *  38 left skill u16, 40 right skill u16, 42 belt heal u8, 43 belt mana u8, 44 hover u8,
 *  45 hover id u32, 49 belt codes 16 x u8, 65 key slots 16 x (skill u16, flag u8),
 * 113 with flag 0x20: x f32, y f32, level size u16, mode u8, char level u8, experience u32,
 *     gold u32, stash gold u32;
 * then four lists (count u8 each): monsters (id u32, type u16, x u16, y u16, mode u8, life % u8),
 *     items, objects, corpses (id u32, type u16, x u16, y u16, state u8);
 * then durability pairs (count u8, current u8, max u8) and menu entries (count u8, id u16).
 * </pre>
 * Flags: 0x01 in town, 0x02 healing, 0x04 mana potion working, 0x08 stat points, 0x10 skill
 * points, 0x20 extents follow, 0x40 paused, 0x80 single player. Panel mask bits are the game's panel
 * numbers (1 inventory, 12 shop, 25 stash, 26 cube, 36 hireling, ...).
 */
public final class BlobHeader {
    /** The report type of the state record. */
    public static final int TYPE = 1;

    /** A monster near the hero. */
    public static final class RecordEntry {
        public final long id;
        public final int type, x, y, mode, lifePct;

        RecordEntry(long id, int type, int x, int y, int mode, int lifePct) {
            this.id = id; this.type = type; this.x = x; this.y = y; this.mode = mode; this.lifePct = lifePct;
        }
    }

    /** An item, object or corpse near the hero. */
    public static final class TableEntry {
        public final long id;
        public final int type, x, y, state;

        TableEntry(long id, int type, int x, int y, int state) {
            this.id = id; this.type = type; this.x = x; this.y = y; this.state = state;
        }
    }

    public int sequence;
    public int levelId;
    public boolean inTown, healActive, manaActive, statPointsFree, skillPointsFree, hasExtents, singlePlayer;
    private boolean paused;
    public int classId;
    public long panelMask;
    public int npcId;
    public int gridWidth, gridHeight, marginX, marginY;
    public int life, lifeMax, mana, manaMax, lifePercent, manaPercent;
    public int extraCount, lastPotion, leftSkill, rightSkill;
    public final int[] beltPotionCounts = new int[2];
    public int hoverCode;
    public long hoverId;
    public final int[] beltCodes = new int[16];
    public final int[] slotIds = new int[16];
    public final boolean[] slotFlags = new boolean[16];
    public double worldX, worldY;
    public int extentD, mode, level, gold, stashGold;
    public long experience;
    public List<RecordEntry> monsters = Collections.emptyList();
    public List<TableEntry> items = Collections.emptyList();
    public List<TableEntry> objects = Collections.emptyList();
    public List<TableEntry> corpses = Collections.emptyList();
    public int[] durability = new int[0], durabilityMax = new int[0];
    public int[] menuIds = new int[0];
    /**
     * The drink scheduler's values that no report of the mod carries: the mercenary (slot 3), the phase, potions
     * outside the belt and the detail values keep what {@link DrinkScheduler} takes for unknown.
     */
    public int level3, max3, count3, phase;
    public boolean blocked3, hasDetail;
    public final int[] extraStock = new int[2], best = new int[2], bestExtra = new int[2], reference = new int[2];

    /** The report type at byte 5 behind "D2AM", or -1 for anything that is no report. */
    public static int readType(byte[] data, int length) {
        if (data == null || length < 8 || data.length < 8) return -1;
        if (data[0] != 'D' || data[1] != '2' || data[2] != 'A' || data[3] != 'M') return -1;
        return data[5] & 0xFF;
    }

    /** The game's picture in game units: the game runs at 800x600. */
    public int gameWidth = 800, gameHeight = 600;

    /**
     * A PlugY stats page other than the first is open. The record has no bit for it yet, so it stays
     * false and the points record's own stats page decides where it is known.
     */
    public boolean flagT0;

    /** A bit of the panel mask (e.g. 25 stash, 26 cube open). */
    public boolean hasBitSet(int bit) {
        return bit >= 0 && bit < 64 && (panelMask >>> bit & 1) != 0;
    }

    /** The belt's bottom row holds a potion of the kind (1 heal, 2 mana, 3 rejuvenation). */
    public boolean hasFlag(int kind) {
        return BeltInfo.column(this, kind) >= 0;
    }

    /** The game is paused (flag 0x40). */
    public boolean isPaused() {
        return paused;
    }

    /** Some panel is open. */
    public boolean hasAnyBit() {
        return panelMask != 0;
    }

    /** Reads a state record; null for another type or a short record. */
    public static BlobHeader parse(byte[] data, int length) {
        if (readType(data, length) != TYPE) return null;
        ByteBuffer b = ByteBuffer.wrap(data, 0, Math.min(length, data.length)).order(ByteOrder.LITTLE_ENDIAN);
        BlobHeader h = new BlobHeader();
        try {
            h.sequence = b.getShort(6) & 0xFFFF;
            b.position(8);
            h.levelId = u16(b);
            int flags = u8(b);
            h.inTown = (flags & 0x01) != 0;
            h.healActive = (flags & 0x02) != 0;
            h.manaActive = (flags & 0x04) != 0;
            h.statPointsFree = (flags & 0x08) != 0;
            h.skillPointsFree = (flags & 0x10) != 0;
            h.hasExtents = (flags & 0x20) != 0;
            h.paused = (flags & 0x40) != 0;
            h.singlePlayer = (flags & 0x80) != 0;
            int cls = u8(b);
            h.classId = cls == 255 ? -1 : cls;
            h.panelMask = b.getLong();
            h.npcId = u16(b);
            h.gridWidth = u8(b);
            h.gridHeight = u8(b);
            h.marginX = u16(b);
            h.marginY = u16(b);
            h.life = u16(b);
            h.lifeMax = u16(b);
            h.mana = u16(b);
            h.manaMax = u16(b);
            h.lifePercent = h.lifeMax > 0 ? h.life * 100 / h.lifeMax : 0;
            h.manaPercent = h.manaMax > 0 ? h.mana * 100 / h.manaMax : 0;
            h.extraCount = u8(b);
            h.lastPotion = u8(b);
            h.leftSkill = u16(b);
            h.rightSkill = u16(b);
            h.beltPotionCounts[0] = u8(b);
            h.beltPotionCounts[1] = u8(b);
            h.hoverCode = u8(b);
            h.hoverId = b.getInt() & 0xFFFFFFFFL;
            for (int i = 0; i < 16; i++) h.beltCodes[i] = u8(b);
            for (int i = 0; i < 16; i++) {
                int skill = u16(b);
                // 0xFFFF marks an empty key slot.
                h.slotIds[i] = skill == 0xFFFF ? -1 : skill;
                h.slotFlags[i] = u8(b) != 0;
            }
            if (h.hasExtents) {
                h.worldX = b.getFloat();
                h.worldY = b.getFloat();
                h.extentD = u16(b);
                h.mode = u8(b);
                h.level = u8(b);
                h.experience = b.getInt() & 0xFFFFFFFFL;
                h.gold = b.getInt();
                h.stashGold = b.getInt();
            }
            int n = u8(b);
            List<RecordEntry> monsters = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                monsters.add(new RecordEntry(b.getInt() & 0xFFFFFFFFL, u16(b), u16(b), u16(b), u8(b), u8(b)));
            }
            h.monsters = monsters;
            h.items = readTable(b);
            h.objects = readTable(b);
            h.corpses = readTable(b);
            n = u8(b);
            h.durability = new int[n];
            h.durabilityMax = new int[n];
            for (int i = 0; i < n; i++) {
                h.durability[i] = u8(b);
                h.durabilityMax[i] = u8(b);
            }
            n = u8(b);
            h.menuIds = new int[n];
            for (int i = 0; i < n; i++) h.menuIds[i] = u16(b);
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            return null;
        }
        return h;
    }

    private static List<TableEntry> readTable(ByteBuffer b) {
        int n = u8(b);
        List<TableEntry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new TableEntry(b.getInt() & 0xFFFFFFFFL, u16(b), u16(b), u16(b), u8(b)));
        }
        return list;
    }

    private static int u8(ByteBuffer b) {
        return b.get() & 0xFF;
    }

    private static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }
}
