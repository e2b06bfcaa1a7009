/*
 * Works out whether a recipe's requirements can be met from a profile's items and weight pool, and
 * whether the result fits the grids. solvePlacement marks category-0 items as fixed cells in a
 * source grid. It then counts matching real items for each requirement and, where they fall short,
 * draws from a copy of the weights, adding 1x1 items with negative ids in free source cells. A
 * second pass picks candidates per requirement, preferring category 3 and then category 0, and
 * rejects choices that the counts leave open. The chosen items must fit a 3x4 target grid, and
 * unchosen category-3 items must fit the source grid. The status is 0 with slots on success, 7
 * when the pool was drawn from, and 1 to 6 or 8 on failure.
 */
package com.caltania.diablo2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ordnet die Zutaten eines Rezepts den vorhandenen Items zu und prueft, ob die
 * gewaehlten Items im 3x4-Zielraster und die uebrigen im Quellraster Platz finden.
 */
public abstract class PlacementSolver {

    /** Ergebnis der Anordnung: Status, betroffene Zutat, Anzahl, gewaehlte Slots bzw. benoetigte Mengen. */
    public static final class PlacementResult {
        /**
         * Only the status-8 result fills offset and mirrored, from the matching extra item's index
         * and enabled fields; the other constructors leave 0 and false.
         */
        public final int offset;
        public final boolean mirrored;
        /**
         * Only status 7 sets this map, from each weight name to the number of units drawn from the
         * pool copy.
         */
        public final Map<String, Integer> usedCounts;
        public final int status;
        /**
         * Requirement index the status refers to, or -1 when the result concerns the whole recipe.
         */
        public final int index;
        public final int count;
        /**
         * Non-null only for status 0, holding the chosen item ids in requirement order.
         */
        public final int[] slots;
        /**
         * On success this is true when any chosen item has category 4.
         */
        public final boolean flag;

        PlacementResult(int status, int index, int count, int[] slots, boolean flag) { this(status, index, count, slots, flag, null); }
        PlacementResult(int status, int index, int count, int[] slots, boolean flag,
                        Map<String, Integer> usedCounts) {
            this(status, index, count, slots, flag, usedCounts, 0, false);
        }
        PlacementResult(int status, int index, int count, int[] slots, boolean flag,
                        Map<String, Integer> usedCounts,
                        int offset, boolean mirrored) {
            this.status = status; this.index = index; this.count = count;
            this.slots = slots; this.flag = flag; this.usedCounts = usedCounts;
            this.offset = offset; this.mirrored = mirrored;
        }
    }

    /**
     * Category 3 ranks 0, category 0 ranks 1 and every other category ranks 2, so a sort puts
     * category-3 candidates first.
     */
    private static int kindRank(ItemRules.Item item) {
        return (item.category == 3) ? 0
            : (item.category == 0) ? 1 : 2;
    }

    private static int compareKind(ItemRules.Item a, ItemRules.Item b) {
        return Integer.compare(kindRank(a), kindRank(b));
    }

    static boolean isSimple(ItemRules.Item item) {
        return item.width <= 1 && item.height <= 1 && item.kind == 2 && item.level <= 0
            && (item.flags & 0x02) == 0;
    }

    /**
     * The operands are swapped so that sorting is by descending area; sizes below 1 count as 1, so
     * a 2x3 item (6) comes before a 1x1 item.
     */
    private static int compareArea(ItemRules.Item a, ItemRules.Item b) {
        return Integer.compare(Math.max(1, b.width) * Math.max(1, b.height),
            Math.max(1, a.width) * Math.max(1, a.height));
    }

    /** Prueft, ob genau die Items der Kategorie 3 in der Liste die angegebenen Slots belegen. */
    public static boolean stashMatchesSlots(List<ItemRules.Item> items, int[] slots) {
        // Null lists give false. One category-3 item whose id is absent from slots ends the check
        // at once, and it succeeds only when the category-3 count equals slots.length; empty items
        // with empty slots give true.
        boolean matches = false;
        if (items != null && slots != null) {
            int stashCount = 0;
            for (ItemRules.Item item : items) {
                if (item.category != 3) continue;
                boolean listed = false;
                for (int slot : slots) listed |= item.id == slot;
                if (!listed) return false;
                stashCount++;
            }
            if (stashCount == slots.length) matches = true;
        }
        return matches;
    }

    /** Markiert die Zellen eines Items im Raster als belegt. */
    private static void markOccupied(boolean[] grid, int width, int height,
                                     int x, int y, int itemWidth, int itemHeight) {
        // Sizes below 1 count as 1, and the footprint is clipped to the grid, so cells with
        // negative or out-of-range coordinates are skipped rather than wrapping.
        for (int ty = y; ty < y + Math.max(1, itemHeight) && ty < height; ty++)
            for (int tx = x; tx < x + Math.max(1, itemWidth) && tx < width; tx++)
                if (tx >= 0 && ty >= 0) grid[ty * width + tx] = true;
    }

    /** Belegt die naechste freie Zelle; null, wenn das Raster voll ist. */
    private static int[] nextFreeCell(boolean[] occupied, int width, int height) {
        // Scans row by row from the top left and marks the returned cell itself, so the caller
        // must not mark it again.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (!occupied[index]) { occupied[index] = true; return new int[] { x, y }; }
            }
        return null;
    }

    /** Reserviert irgendeine ganz freie WxH-Region; false, wenn kein Platz. */
    private static boolean tryReserve(boolean[] occupied, int width, int height, int itemWidth, int itemHeight) {
        // The first fully free top-left position in row-major order wins, with no backtracking, so
        // a poor early choice is never revisited.
        int columns = Math.max(1, itemWidth);
        int rows = Math.max(1, itemHeight);
        for (int top = 0; top + rows <= height; top++)
            for (int left = 0; left + columns <= width; left++) {
                boolean free = true;
                for (int dy = 0; dy < rows && free; dy++)
                    for (int dx = 0; dx < columns && free; dx++)
                        if (occupied[(top + dy) * width + left + dx]) free = false;
                if (free) {
                    markOccupied(occupied, width, height, left, top, columns, rows);
                    return true;
                }
            }
        return false;
    }

    static PlacementResult failure(int status, int index, int count) {
        return new PlacementResult(status, index, count, null, false);
    }

    /**
     * Reads the profile's live weights, not the pool copy reduced in the first pass.
     */
    private static Iterable<Map.Entry<String, Integer>> mapEntries(ItemRules profile) {
        return profile.getWeights().entrySet();
    }

    private static int countCompatible(ItemRules profile, ItemData.ItemRequirement ingredient) {
        int count = 0;
        for (ItemRules.Item item : profile.getExtraItems())
            if (profile.matches(ingredient, item)) count++;
        return count;
    }

    private static List<ItemRules.Item> sortedByArea(List<ItemRules.Item> ingredients) {
        List<ItemRules.Item> ordered = new ArrayList<>(ingredients);
        ordered.sort(PlacementSolver::compareArea);
        return ordered;
    }

    /**
     * Layout is slots.length as one byte, three zero bytes, the offset as a little-endian int,
     * then each slot; for slots {5, 9} and offset 2 that is 16 bytes: 02 00 00 00 02 00 00 00 05
     * 00 00 00 09 00 00 00.
     */
    public static byte[] encodeHeader(int[] slots, int slotOffset) {
        ByteBuffer buffer = ByteBuffer.allocate(8 + slots.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) slots.length).put((byte) 0).put((byte) 0).put((byte) 0).putInt(slotOffset);
        for (int slot : slots) buffer.putInt(slot);
        return buffer.array();
    }

    /**
     * Waehlt fuer jede Zutat passende Items, ergaenzt fehlende aus dem Materialvorrat
     * und prueft, ob die gewaehlten Items ins 3x4-Zielraster und die uebrigen Items
     * ins Quellraster passen.
     */
    public static PlacementResult solvePlacement(ItemData.ItemRecord recipe, ItemRules profile,
                                                 int gridWidth, int gridHeight) {
        if (recipe.hasAltArt()) {
            // A recipe with alt art is rejected as status 1 before any grid work.
            return failure(1, -1, 0);
        }
        List<ItemRules.Item> items = new ArrayList<>(profile.getItems());
        // Keeps at least one cell so a zero-size grid still yields an array; nextFreeCell then
        // finds nothing and returns null.
        boolean[] occupied = new boolean[Math.max(1, gridWidth * gridHeight)];
        for (ItemRules.Item item : items) {
            if (item.category == 0) {
                markOccupied(occupied, gridWidth, gridHeight, item.x, item.y, item.width, item.height);
            }
        }

        // The copy keeps draws off the profile, and TreeMap order means names earlier in key order
        // are drawn first.
        Map<String, Integer> pool = new TreeMap<>(profile.getWeights());
        Map<String, Integer> usedCounts = new LinkedHashMap<>();
        int nextId = -1;
        int totalAccelerated = 0;
        int firstAccelerated = -1;
        // Nur die urspruenglichen Items zaehlen, nicht die unten ergaenzten Platzhalter.
        int originalCount = items.size();
        // Stops one real item being counted for two requirements in this pass.
        boolean[] generatedItem = new boolean[originalCount];
        for (int i = 0; i < recipe.requirements.size(); i++) {
            ItemData.ItemRequirement ingredient = recipe.requirements.get(i);
            int real = 0;
            for (int j = 0; j < originalCount && real < ingredient.count; j++) {
                ItemRules.Item item = items.get(j);
                if (!generatedItem[j] && !"box".equals(item.name)
                    && profile.matches(ingredient, item)) {
                    generatedItem[j] = true;
                    real++;
                }
            }
            int need = ingredient.count - real;
            if (need > 0) {
                int available = 0;
                for (Map.Entry<String, Integer> weight : pool.entrySet()) {
                    if (profile.matchesName(ingredient, weight.getKey())) available += weight.getValue();
                }
                // The pool is drawn from only when it covers the whole shortage; otherwise nothing
                // is taken and the second pass reports the gap.
                if (available >= need) {
                    for (Map.Entry<String, Integer> weight : pool.entrySet()) {
                        if (need <= 0) break;
                        if (weight.getValue() <= 0 || !profile.matchesName(ingredient, weight.getKey())) continue;
                        int take = Math.min(need, weight.getValue());
                        weight.setValue(weight.getValue() - take);
                        need -= take;
                        usedCounts.merge(weight.getKey(), take, Integer::sum);
                        // Only the first requirement that draws feeds totalAccelerated; if
                        // requirement 0 takes 2 and requirement 2 takes 3, the result reports
                        // index 0 and count 2, while usedCounts holds all 5.
                        if (firstAccelerated < 0 || firstAccelerated == i)
                        { firstAccelerated = i; totalAccelerated += take; }
                        for (int placed = 0; placed < take; placed++) {
                            int[] cell = nextFreeCell(occupied, gridWidth, gridHeight);
                            if (cell == null) {
                                // Status 3 when no free source cell is left for a drawn unit; the
                                // count is the shortfall before drawing.
                                return failure(3, i, ingredient.count - real);
                            }
                            items.add(new ItemRules.Item(nextId--, weight.getKey(), 2,
                                0, 0, cell[0], cell[1], 1, 1,
                                0, 0, -1, -1));
                        }
                    }
                }
            }
        }
        boolean materialized = !usedCounts.isEmpty();
        // Indexed by list position, so it also covers the placeholders added above.
        boolean[] claimed = new boolean[items.size()];
        List<ItemRules.Item> chosen = new ArrayList<>();
        for (int i = 0; i < recipe.requirements.size(); i++) {
            ItemData.ItemRequirement ingredient = recipe.requirements.get(i);
            List<ItemRules.Item> candidates = new ArrayList<>();
            for (int j = 0; j < items.size(); j++) {
                ItemRules.Item item = items.get(j);
                if (!claimed[j] && !"box".equals(item.name) && profile.matches(ingredient, item)) {
                    candidates.add(item);
                }
            }
            if (candidates.size() < ingredient.count) {
                int need = ingredient.count - candidates.size();
                int missingPool = 0;
                for (Map.Entry<String, Integer> weight : mapEntries(profile)) {
                    if (profile.matchesName(ingredient, weight.getKey())) missingPool += weight.getValue();
                }
                // If the unreduced weights alone cover the need, status 3 is returned.
                if (missingPool >= need) return failure(3, i, need);
                // Passende Items ausserhalb des Rasters koennten die Luecke fuellen.
                for (ItemRules.Item item : profile.getExtraItems()) {
                    if (profile.matches(ingredient, item) && countCompatible(profile, ingredient)
                        + missingPool >= need) {
                        return new PlacementResult(8, i, need, null, false, null, item.index, item.enabled);
                    }
                }
                return failure(2, i, need);
            }
            // List.sort is stable, so candidates of equal rank keep their list order.
            candidates.sort(PlacementSolver::compareKind);
            int stashChoices = 0;
            for (ItemRules.Item item : candidates) {
                if (item.category == 3) stashChoices++;
            }
            // Number of picks that must come from non-category-3 candidates; with count 3 and one
            // category-3 candidate this is 2.
            int nonStashChoices = ingredient.count - Math.min(stashChoices, ingredient.count);
            boolean allSimple = true;
            boolean stashSimple = true;
            for (ItemRules.Item item : candidates) {
                if (item.category == 3) stashSimple &= isSimple(item);
                else allSimple &= isSimple(item);
            }
            // Status 4 when non-category-3 items must be picked, one of them is not simple, and
            // there are more of them than needed, so the pick among them is not fixed by the
            // counts.
            if (nonStashChoices > 0 && !allSimple
                && candidates.size() - stashChoices > nonStashChoices) {
                return failure(4, i, nonStashChoices);
            }
            if (!stashSimple) {
                // The same rule for category-3 candidates when any of them is not simple.
                if (stashChoices > ingredient.count) return failure(4, i, ingredient.count);
            }
            // Takes the first count candidates after the rank sort.
            for (int j = 0; j < ingredient.count; j++) {
                ItemRules.Item item = candidates.get(j);
                claimed[items.indexOf(item)] = true;
                chosen.add(item);
            }
        }
        // More than eight chosen items fail with status 5 before any grid check.
        if (chosen.size() > 8) return failure(5, -1, 0);

        // Die gewaehlten Items muessen in ein 3x4-Zielraster passen.
        boolean[] targetGrid = new boolean[12];
        // Chosen category-3 items keep their own x and y in the target grid; other chosen items
        // are then fitted largest first.
        for (ItemRules.Item item : chosen) {
            if (item.category == 3) {
                markOccupied(targetGrid, 3, 4, item.x, item.y, item.width, item.height);
            }
        }
        for (ItemRules.Item item : sortedByArea(chosen)) {
            if (item.category != 3
                && !tryReserve(targetGrid, 3, 4, item.width, item.height)) {
                return failure(5, -1, 0);
            }
        }
        // Nicht gewaehlte Items der Kategorie 3 muessen im Quellraster Platz finden.
        boolean[] sourceGrid = new boolean[Math.max(1, gridWidth * gridHeight)];
        // A fresh grid, because the first one was used up by cell assignment for drawn units.
        for (ItemRules.Item item : items) {
            if (item.category == 0) {
                markOccupied(sourceGrid, gridWidth, gridHeight, item.x, item.y, item.width, item.height);
            }
        }
        // Unchosen category-3 items are refitted largest first, so a large item that cannot fit
        // fails with status 6.
        for (ItemRules.Item item : sortedByArea(items)) {
            if (item.category == 3 && !chosen.contains(item)
                && !tryReserve(sourceGrid, gridWidth, gridHeight, item.width, item.height)) {
                return failure(6, -1, 0);
            }
        }

        // Any pool draw gives status 7 with the usage map and no slots, even when everything fits.
        if (materialized)
            return new PlacementResult(7, firstAccelerated,
                totalAccelerated, null, false, usedCounts);

        // Status 0 carries the chosen ids as slots.
        int[] slots = new int[chosen.size()];
        boolean xorPoolBoundary = false;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = chosen.get(i).id;
            xorPoolBoundary |= chosen.get(i).category == 4;
        }
        return new PlacementResult(0, -1, 0, slots, xorPoolBoundary);
    }

}
