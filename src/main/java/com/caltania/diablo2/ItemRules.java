package com.caltania.diablo2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Matches parsed items and a counted name pool against recipe ingredients, and parses item entries
 * from raw data.
 *
 * <p>Items are taken first from {@link #getItems()}, then from the counted pool, then from the
 * extra items.  When exactly one ingredient name is still short, recipes indexed by
 * {@link #indexCandidates} are followed (up to three levels) to see whether the shortfall can be
 * produced from what is left.
 */
public final class ItemRules {
    // extra items taken by the last matchEntries() call.
    private int matchedCount;
    // index in extraItems of the first extra item taken by the last matchEntries() call, or -1.
    private int matchedFrom;
    // first ingredient name of the recipe found by the last successful resolveChain().
    private String selectedName;
    private final List<Item> items;
    private final Map<String, Integer> counts;
    private final ItemTable lookup;
    // secondary item pool, matched after items and counts; never modified here.
    private final List<Item> extraItems;
    // per-recipe match results, cleared by indexCandidates().
    private final Map<ItemData.ItemRecord, MatchResult> resultCache = new HashMap<>();
    // result name -> recipe producing it, rebuilt by indexCandidates().
    private final Map<String, ItemData.ItemRecord> candidateSets = new HashMap<>();

    public ItemRules(List<Item> items, Map<String, Integer> counts, ItemTable lookup) {
        this(items, counts, lookup, null);
    }

    /**
     * Null collections become empty ones; the given list and map are kept as they are, not copied,
     * so later changes by the caller are seen by new match results.
     */
    public ItemRules(List<Item> items, Map<String, Integer> counts, ItemTable lookup, List<Item> extraItems) {
        this.extraItems = extraItems == null ? new ArrayList<>() : extraItems;
        this.items = items == null ? new ArrayList<>() : items;
        this.counts = counts == null ? new HashMap<>() : counts;
        this.lookup = lookup;
    }

    /**
     * One parsed item entry.
     */
    public static final class Item {
        public final int id;
        public final String name; // up to 4 characters
        public final int kind;
        public final int flags;
        public final int category;
        public final int x, y;
        public final int width, height;
        public final int level;
        public final int extra;
        public final int limit;
        public final int limit2;
        public int index;
        public boolean enabled;

        public Item(int id, String name, int kind, int flags, int category, int x, int y,
                    int width, int height, int level, int extra, int limit, int limit2) {
            this.id = id; this.name = name; this.kind = kind; this.flags = flags; this.category = category;
            this.x = x; this.y = y; this.width = width; this.height = height; this.level = level;
            this.extra = extra; this.limit = limit; this.limit2 = limit2;
        }

        // hit test against the item's cell rectangle; a zero width or height counts as one cell.
        public boolean contains(int px, int py) {
            return px >= x && px < x + Math.max(1, width)
                    && py >= y && py < y + Math.max(1, height);
        }
    }

    /**
     * Outcome of matching one recipe.
     */
    public static final class MatchResult {
        // number of extra items taken.
        public int matchedTotal;

        // index of the first extra item taken (only set when matchedTotal > 0).
        public int matchedFrom;

        // enabled flag of the first extra item taken (only set when matchedTotal > 0).
        public boolean matchedEnabled;

        // status: 0 several names short, 1 one name short, 2 one name short but producible,
        // 3 complete, 4 complete from the items alone.
        public final int status;

        // per-ingredient units found in the items, the counted pool and the extra items.
        public final int[] perEntryRequired;

        // per-ingredient units found in the items only.
        public final int[] perEntryMatched;

        // index of the ingredient that is short, or -1.
        public final int missingIndex;

        /**
         * Units short for that name, summed over every ingredient that shares the name.
         */
        public final int missingCount;

        // first ingredient name of the recipe producing the missing one, or null.
        public final String transmuteName;

        // that ingredient's count times the missing count.
        public final int transmuteSize;

        // items taken whose category is neither 3 nor 4.
        public final int tcType3Count;

        // items taken of category 3, items taken of category 4, units taken from the counted pool.
        public final int tcFromInv, tcFromRune3, tcFromRune4;

        MatchResult(int status, int[] perEntryRequired, int[] perEntryMatched,
                    int missingIndex, int missingCount, String transmuteName, int transmuteSize,
                    int tcType3Count, int tcFromInv, int tcFromRune3, int tcFromRune4) {
            this.status = status;
            this.perEntryRequired = perEntryRequired;
            this.perEntryMatched = perEntryMatched;
            this.missingIndex = missingIndex;
            this.missingCount = missingCount;
            this.transmuteName = transmuteName;
            this.transmuteSize = transmuteSize;
            this.tcType3Count = tcType3Count;
            this.tcFromInv = tcFromInv;
            this.tcFromRune3 = tcFromRune3;
            this.tcFromRune4 = tcFromRune4;
        }
    }

    /**
     * Checks whether {@code need} units of {@code name} can be produced through the indexed recipes
     * from the items not yet used plus what is left in {@code exclude}.  On success remembers the
     * producing recipe's first ingredient name and returns that ingredient's count times {@code need}.
     */
    private int[] resolveChain(String name, int need, boolean[] usedGross, Map<String, Integer> exclude) {
        // the pool = unused items + positive remaining counts
        Map<String, Integer> gross = new HashMap<>();
        // Items already taken by the recipe's ingredients are left out; exclude is the drawn-down
        // pool copy, so only counts still unspent are offered.
        for (int i = 0; i < items.size(); i++) if (!usedGross[i]) gross.merge(items.get(i).name, 1, Integer::sum);
        for (Map.Entry<String, Integer> e : exclude.entrySet()) if (e.getValue() > 0) gross.merge(e.getKey(), e.getValue(), Integer::sum);
        ItemData.ItemRecord recipe = candidateSets.get(name);
        if (recipe == null) return null;
        // consumeCount draws down the map it gets even when it fails, so it gets a copy. It first
        // takes the name itself from the pool before producing it.
        if (consumeCount(name, need, new HashMap<>(gross), 0)) {
            int[] usedByGross = new int[1];
            ItemData.ItemRequirement ing = recipe.requirements.get(0);
            selectedName = ing.name();
            // Example: need 2 and a first ingredient count of 3 give 6.
            usedByGross[0] = ing.count * need;
            return usedByGross;
        }
        return null;
    }

    // matches the recipe and records on the result how many extra items were taken and, if any,
    // the index and enabled flag of the first one.
    private MatchResult resolve(ItemData.ItemRecord recipe) {
        // matchEntries leaves matchedCount and matchedFrom in fields, so they must be read
        // straight after it and before any other match.
        MatchResult result = matchEntries(recipe);
        result.matchedTotal = this.matchedCount;
        if (result.matchedTotal > 0 && matchedFrom >= 0) {
            // Stores the extra item's own index field, not its position in extraItems.
            result.matchedFrom = extraItems.get(matchedFrom).index;
            result.matchedEnabled = extraItems.get(matchedFrom).enabled;
        }
        return result;
    }

    private MatchResult matchEntries(ItemData.ItemRecord recipe) {
        int n = recipe.requirements.size();
        int[] required = new int[n];
        int[] matched = new int[n];
        // Fresh per call: within one recipe each item can serve only one ingredient.
        boolean[] usedGross = new boolean[items.size()];
        // per-ingredient number of extra items taken.
        int[] perMatched = new int[n];
        matchedFrom = -1;
        boolean[] usedExtras = new boolean[extraItems.size()];

        // working copy of the counted pool, drawn down as ingredients take from it.
        Map<String, Integer> poolJ = new TreeMap<>(counts);

        int c2 = 0; // items of category 3
        int c0 = 0; // items of any other category
        int c3 = 0; // items of category 4
        int c4 = 0; // units taken from the counted pool

        // Ingredients are served in recipe order, so earlier ingredients get first pick of shared
        // items and pool counts.
        for (int i = 0; i < n; i++) {
            ItemData.ItemRequirement ing = recipe.requirements.get(i);
            int cntV = items.size();
            for (int j = 0; j < cntV && matched[i] < ing.count; j++) {
                if (usedGross[j] || !matches(ing, items.get(j))) continue;
                usedGross[j] = true;
                matched[i]++;
                int kc = items.get(j).category;
                if (kc == 3) c2++; else if (kc == 4) c3++; else c0++;
            }

            // then the counted pool covers what is still short.
            required[i] = matched[i];
            perMatched[i] = 0;
            for (Map.Entry<String, Integer> e : poolJ.entrySet()) {
                if (required[i] >= ing.count) break;
                if (e.getValue() <= 0 || !matchesName(ing, e.getKey())) continue;
                // Example: 5 pooled, count 3, 1 already found: take 2, leaving 3 in the pool copy.
                int take = Math.min(e.getValue(), ing.count - required[i]);
                e.setValue(e.getValue() - take);
                required[i] += take;
                c4 += take;
            }

            // then the extra items.
            for (int j = 0; j < extraItems.size() && required[i] < ing.count; j++) {
                if (usedExtras[j] || !matches(ing, extraItems.get(j))) continue;
                usedExtras[j] = true;
                required[i]++;
                perMatched[i]++;
                // Only the first extra item taken across all ingredients is remembered.
                if (matchedFrom < 0) matchedFrom = j;
            }
        }

        matchedCount = 0;
        for (int i = 0; i < n; i++) {
            matchedCount += perMatched[i];
        }
        int nMissing = 0;
        // shortfall per ingredient name (or "#index" for unnamed ones) and the first index it appears at.
        Map<String, Integer> missingName = new LinkedHashMap<>();
        Map<String, Integer> missingFirstIORank = new HashMap<>();
        for (int i = 0; i < n; i++) {
            ItemData.ItemRequirement ing = recipe.requirements.get(i);
            if (required[i] < ing.count) {
                int deficit = ing.count - required[i];
                nMissing++;
                // Unnamed ingredients are keyed by their index, so two unnamed ones never merge.
                String key = (ing.name() != null) ? ing.name() : "#" + i;
                missingName.merge(key, deficit, Integer::sum);
                missingFirstIORank.putIfAbsent(key, i);
            }
        }
        // Status 4 only when the items alone reach every count; pool or extra items make it 3.
        if (nMissing == 0) {
            boolean all = true;
            for (int i = 0; i < n; i++) {
                if (matched[i] < recipe.requirements.get(i).count) { all = false; break; }
            }
            return new MatchResult(all ? 4 : 3, required, matched, -1, 0, null, 0,
                    c0, c2, c3, c4);
        }

        // More than one distinct name short: no chain is tried.
        if (missingName.size() > 1) {
            return new MatchResult(0, required, matched, -1, 0, null, 0,
                    c0, c2, c3, c4);
        }
        // exactly one ingredient name is short.
        String missingNameKey = null;
        int missingCountOne = 0;
        int missingIndexOne = -1;
        // The map holds exactly one entry here.
        for (Map.Entry<String, Integer> ne : missingName.entrySet()) {
            missingNameKey = ne.getKey();
            missingCountOne = ne.getValue();
            missingIndexOne = missingFirstIORank.get(missingNameKey);
            break;
        }

        // a named shortfall may still be producible through the indexed recipes.
        String ingName = recipe.requirements.get(missingIndexOne).name();
        // An unnamed shortfall keeps status 1. Extra items never count toward the chain; only
        // unused items and the remaining pool do.
        int[] chain = ingName != null ? resolveChain(ingName, missingCountOne, usedGross, poolJ) : null;
        if (chain != null) {
            return new MatchResult(2, required, matched, missingIndexOne, missingCountOne,
                    selectedName, chain[0], c0, c2, c3, c4);
        }

        return new MatchResult(1, required, matched, missingIndexOne, missingCountOne, null, 0,
                c0, c2, c3, c4);
    }

    // group ingredients: the item must be of kind 1-3, without flag 0x08, at the ingredient's level,
    // with no extra value, and its record must be linked to one of the ingredient's groups.
    private boolean matchesByGroup(ItemData.ItemRequirement ing, Item item, ItemTable.ItemRecord rec) {
        // rec is null whenever lookup is null (see matches), so group ingredients then never
        // match.
        if (rec == null || item.kind < 1 || item.kind > 3
                || (item.flags & 8) != 0
                || item.level != ing.level || item.extra != 0) return false;
        for (int g : ing.groups) if (lookup.isLinked(rec, g)) return true;
        return false;
    }

    // returns true if `count` units of `name` are in the pool or, up to depth 3, can be produced
    // from it through the indexed recipes.  Consumption is written into `pool`, also on failure,
    // so callers pass a copy.
    private boolean consumeCount(String name, int count,
                                        Map<String, Integer> pool, int depth) {
        int avail = pool.getOrDefault(name, 0);
        if (avail >= count) {
            pool.put(name, avail - count);
            return true;
        }
        // Bounds the recursion: indexCandidates rules out only direct self-production, so longer
        // cycles are cut here. Depth 3 can only take from the pool.
        if (depth >= 3) return false;
        ItemData.ItemRecord recipe = candidateSets.get(name);
        if (recipe == null) return false;
        // use up what is there and produce the rest.
        pool.put(name, 0);
        int need = count - avail;
        for (ItemData.ItemRequirement ing : recipe.requirements) {
            // All ingredients draw on the same pool, so a name used by two ingredients is not
            // counted twice. A failure leaves earlier consumption in place.
            if (!consumeCount(ing.name(), ing.count * need, pool, depth + 1)) return false;
        }
        return true;
    }

    /**
     * Builds an item of category 6 at the origin without limits and sets its index and enabled flag.
     */
    public static Item createItem(int id, String name, int kind, int flags,
                                  int width, int height, int level, int extra, int index, boolean enabled) {
        // A limit of -1 makes matches() fall back to the record's value.
        Item it = new Item(id, name, kind, flags, 6, 0, 0, width, height, level, extra, -1, -1);
        it.index = index;
        it.enabled = enabled;
        return it;
    }

    /**
     * Parses the 16-byte item entries of the full layout.
     *
     * @param bytes data
     * @param size length of the data to use
     * @return items of categories 0, 3 and 4, or {@code null} when the data is too short or malformed
     */
    public static List<Item> parseEntries(byte[] bytes, int size) {
        // Every read goes through the buffer limited to size or throws, and the exception becomes
        // null below.
        if (bytes == null || size > bytes.length || size < 8) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            // count of 11-byte records at 0x37, then 5 more bytes before the entry count.
            b.position(0x37);
            int M = b.get() & 0xFF;
            b.position(b.position() + M * 11 + 5);
            int N = b.get() & 0xFF; // entry count
            int cursor = b.position();
            // Aux entries pair with entries by position; with none for an entry, level, extra and
            // both limits are -1.
            PackedItemParser.PackedItem[] existingAux = PackedItemParser.parseItems(bytes, size);
            List<Item> out = new ArrayList<>();
            for (int i = 0; i < N; i++) {
                int e = cursor + i * 16;
                // 0-3   id
                // 4-7   type name
                // 9     kind
                // 10    flags
                // 11    category
                // 13-14 x, y
                // 15    width/height nibbles
                int id = b.getInt(e);
                String typeStr = new String(bytes, e + 4, 4, StandardCharsets.ISO_8859_1).trim();
                int kind = bytes[e + 9] & 0xFF;
                int flags = bytes[e + 10] & 0xFF;
                int cat = bytes[e + 11] & 0xFF;
                int slot = bytes[e + 13] & 0xFF;
                int rank = bytes[e + 14] & 0xFF;
                int whBit = (bytes[e+15] & 0xFF);
                // Entries of other categories are skipped but still take their 16 bytes.
                if (cat == 0 || cat == 3 || cat == 4) {
                    PackedItemParser.PackedItem ae = (existingAux != null && i < existingAux.length)
                                                ? existingAux[i] : null;
                    // High nibble is width, low is height: 0x23 gives width 2, height 3.
                    int w = whBit >> 4, h = whBit & 0xF;
                    // The aux tag becomes the item's level, its value the extra, its flags the
                    // limit.
                    int tag = ae != null ? ae.tag : -1;
                    int auxVal = ae != null ? ae.value : -1;
                    int limit  = ae != null ? ae.flags : -1;
                    int limit2 = ae != null ? ae.extra : -1;
                    out.add(new Item(id, typeStr, kind, flags, cat, slot, rank, w, h, tag, auxVal, limit, limit2));
                }
            }
            // Returns null when the entries would run past size.
            if (cursor + N * 16 > size) return null;
            return out;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Parses the 16-byte item entries of the compact layout, which must end the data exactly.
     *
     * @param bytes data
     * @param size length of the data to use
     * @return items, or {@code null} when the layout doesn't parse cleanly
     */
    public static List<Item> parseCompactEntries(byte[] bytes, int size) {
        if (bytes == null || size > bytes.length || size < 8) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            b.position(0x37);
            b.position(b.position() + (b.get() & 0xFF) * 11 + 5); // skip the 11-byte records
            int n = b.get() & 0xFF;
            b.position(b.position() + n * 16);               // skip n 16-byte records
            int m = b.get() & 0xFF;
            b.position(b.position() + m * 16 + 1);           // skip m 16-byte records and one byte
            if (!b.hasRemaining()) return null;
            // Flag byte 1 means n 4-byte values follow.
            if ((b.get() & 0xFF) == 1) b.position(b.position() + n * 4); // optional 4 bytes per record
            if (b.remaining() < 2) return null;
            int num = b.get() & 0xFF;                        // entry count
            // Byte after the entry count is not used.
            b.get();
            if (b.remaining() != num * 16) return null;      // entries must fill the rest exactly
            List<Item> out = new ArrayList<>();
            for (int i = 0; i < num; i++) {
                int e = b.position();                        // id at 0, type name at 4
                int id = b.getInt(e);
                String typeStr = new String(bytes, e + 4, 4, StandardCharsets.ISO_8859_1).trim();
                byte wh = bytes[e + 10];                     // width/height nibbles
                // Layout: 8 kind, 9 flags, 10 width/height, 11 level, 12 extra, 13-14 index
                // (unsigned), 15 enabled.
                out.add(createItem(id, typeStr, bytes[e + 8] & 0xFF, bytes[e + 9] & 0xFF, (wh & 0xFF) >> 4, wh & 0xF,
                        bytes[e + 11] & 0xFF, bytes[e + 12] & 0xFF, b.getShort(e + 13) & 0xFFFF,
                        bytes[e + 15] != 0));
                // Absolute reads don't move the position, so it is advanced by hand.
                b.position(e + 16);
            }
            return out;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Counts items of category 3 by name, in first-seen order.
     */
    public Map<String, Integer> countType3() {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (Item it : items) {
            if (it.category == 3) {
                map.merge(it.name, 1, Integer::sum);
            }
        }
        return map;
    }

    /**
     * Among the enabled recipes whose ingredients take up every category-3 item, returns the first one
     * that needs nothing more, else the one with the fewest missing units.  The missing count is
     * written to {@code missingOut[0]} (0 when nothing is found).  Returns {@code null} when there are
     * no category-3 items.
     */
    public ItemData.ItemRecord findBest(List<ItemData.ItemRecord> tc, int[] missingOut) {
        List<Item> jm = new ArrayList<>();
        // Only category-3 items count; with none, missingOut is left untouched.
        for (Item it : items) if (it.category == 3) jm.add(it);
        if (jm.isEmpty()) return null;
        int bestMissing = Integer.MAX_VALUE;
        ItemData.ItemRecord bestPartial = null;
        for (ItemData.ItemRecord recipe : tc) {
            if (recipe.isDisabled()) continue;
            boolean[] used = new boolean[jm.size()];
            int missing = 0;
            for (ItemData.ItemRequirement ing : recipe.requirements) {
                int m = 0;
                for (int i = 0; i < jm.size() && m < ing.count; i++) {
                    if (used[i] || !matches(ing, jm.get(i))) continue;
                    used[i] = true;
                    m++;
                }
                missing += ing.count - m;
            }
            boolean full = true;
            // Recipes that leave any category-3 item unused are skipped whatever their missing
            // count.
            for (boolean u : used) full &= u;
            if (!full) continue;
            if (missing == 0) { missingOut[0] = 0; return recipe; }
            // Strict less-than keeps the earliest recipe among equal partial matches.
            if (missing < bestMissing) { bestMissing = missing; bestPartial = recipe; }
        }
        // missingOut needs at least one element.
        missingOut[0] = bestPartial != null ? bestMissing : 0;
        return bestPartial;
    }

    // checks one item against an ingredient: by group, else by name list or linked index, then
    // kind, flag bits and limit.  Ingredients with flag 0x40 never match.
    boolean matches(ItemData.ItemRequirement ing, Item item) {
        // Without lookup, rec is null, so group and linked-index ingredients never match.
        ItemTable.ItemRecord rec = lookup != null ? lookup.findByName(item.name) : null;
        if (ing.isGroup()) return matchesByGroup(ing, item, rec);
        // A name list takes precedence over linkIndex; with neither, any name passes this step.
        if (ing.codes != null) {
            boolean any = false;
            for (String n : ing.codes) any |= n.equals(item.name);
            if (!any) return false;
        } else if (ing.linkIndex >= 0) {
            if (rec == null || !lookup.isLinked(rec, ing.linkIndex)) return false;
        }
        int f = ing.flags;
        // Kind 0 in the ingredient accepts any kind.
        if (ing.kind != 0 && item.kind != ing.kind) return false;
        // 0x04 wants level <= 0 and flag 0x02 clear; 0x08 wants level > 0 or flag 0x02; 0x10 and
        // 0x20 want flag 0x01 set and clear.
        if ((f & 0x04) != 0 && (item.level > 0 || (item.flags & 0x02) != 0)) return false;
        if ((f & 0x08) != 0 && (item.flags & 0x02) == 0 && item.level <= 0) return false;
        if ((f & 0x10) != 0 && (item.flags & 0x01) == 0) return false;
        if ((f & 0x20) != 0 && (item.flags & 0x01) != 0) return false;
        // an unset limit falls back to the record's value, or 255 without a record.
        int limit = item.limit;
        if (limit < 0) {
            limit = rec != null ? rec.resolveKind() : 255;
        }
        // 0x100, 0x200 and 0x400 require a limit of 0, 1 and 2.
        if ((f & 0x100) != 0 && limit != 0) return false;
        if ((f & 0x200) != 0 && limit != 1) return false;
        if ((f & 0x400) != 0 && limit != 2) return false;
        return (f & 0x40) == 0;
    }

    // whether a pooled name can serve as the ingredient; only plain ingredients without a kind qualify.
    boolean matchesName(ItemData.ItemRequirement ing, String target) {
        // Pooled entries are bare names, so group and kind checks can't apply and such ingredients
        // take nothing from the pool.
        if (ing.isGroup() || ing.kind != 0) return false;
        if (ing.codes != null) {
            for (String n : ing.codes) if (n.equals(target)) return true;
            return false;
        }
        ItemTable.ItemRecord rec = lookup != null ? lookup.findByName(target) : null;
        // Unlike matches(), an ingredient with neither names nor linkIndex matches no pooled name.
        return ing.linkIndex >= 0 && rec != null && lookup.isLinked(rec, ing.linkIndex);
    }

    public List<Item> getItems() {
        return items;
    }

    // cached match result for the recipe, computed on first request.
    public MatchResult getResult(ItemData.ItemRecord recipe) {
        // Results depend on the items, counts and indexed recipes at first request; only
        // indexCandidates clears them.
        MatchResult r = resultCache.get(recipe);
        if (r == null) { resultCache.put(recipe, r = resolve(recipe)); }
        return r;
    }

    // indexes, by result name, the first enabled recipe of type 0 or 1 whose ingredients are all
    // named and none is its own result; clears the result cache.
    public void indexCandidates(List<ItemData.ItemRecord> snap) {
        candidateSets.clear();
        resultCache.clear();
        for (ItemData.ItemRecord recipe : snap) {
            if (recipe.code != null && !recipe.isDisabled() && (recipe.type == 0 || recipe.type == 1)) {
                boolean ok = true;
                for (ItemData.ItemRequirement ing : recipe.requirements)
                    ok &= ing.name() != null && !ing.name().equals(recipe.code);
                // The first qualifying recipe for a result name wins.
                if (ok) candidateSets.putIfAbsent(recipe.code, recipe);
            }
        }
    }

    // the counted pool given at construction.
    Map<String, Integer> getWeights() {
        // Returned as is; matching works on a copy and never changes it.
        return counts;
    }

    public List<Item> getExtraItems() {
        return extraItems;
    }
}
