package com.caltania.diablo2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cooldowns per item, keyed by category and id, with their expiry times.
 */
final class CooldownTracker {

    private static final long GEM_COOLDOWN_MS = 3000L;

    private static final long CHARM_COOLDOWN_MS = 4000L;

    // Expiry time per key "(category << 32) | id".
    private final Map<Long, Long> expiryTimes = new HashMap<>();

    private static long packKey(int type, long id) {
        // The category goes in the upper 32 bits and the low 32 bits of the id below it; type 6
        // with id 7 gives (5 << 32) | 7. Ids that differ only above bit 31 share a key.
        return (((long) categoryOf(type)) << 32) | (id & 0xFFFFFFFFL);
    }

    /*
     * The category of a type: 6 gives 5, 7 gives 0, everything else 2.
     */
    static int categoryOf(int type) {
		return type == 6 ? 5
				: (type == 7 ? 0 : 2);
	}

    /**
     * Whether the state lists an entry with this id in the given category.
     */
    static boolean hasItem(BlobHeader state, int category, long id) {
		if (state == null) {
			return false;
		}
		if (category == 4) {
			for (BlobHeader.RecordEntry rec : state.monsters) {
				if (rec.id == id) {
					return true;
				}
			}
			return false;
		}
		if (category == 1) {
			for (BlobHeader.TableEntry rec : state.items) {
				if (rec.id == id) {
					return true;
				}
			}
			return false;
		}
		// Any other category searches objects, matching on both the id and the type's
		// category.
		for (BlobHeader.TableEntry rec : state.objects) {
			if (rec.id == id && categoryOf(rec.type) == category) {
				return true;
			}
		}
		return false;
	}

    /**
     * The expiry time of a new cooldown, or -1 when this type needs none.
     */
    static long expiryFor(int type, boolean clickCharm, long now) {
		if (type == 2) {
			return now + GEM_COOLDOWN_MS;
		}
		if (type == 1 && clickCharm) {
			return now + CHARM_COOLDOWN_MS;
		}
		return -1L;
	}

    void clearAll() {
		expiryTimes.clear();
	}

    /**
     * Drops all cooldowns that have run out.
     */
    void removeExpired(long now) {
		Iterator<Map.Entry<Long, Long>> it = expiryTimes.entrySet().iterator();
		while (it.hasNext()) {
			// An expiry equal to now counts as run out, which matches isBlocked.
			if (now >= it.next().getValue()) {
				it.remove();
			}
		}
	}

    boolean isBlocked(int type, long id, long now) {
        Long until = expiryTimes.get(packKey(type, id));
		return until != null && now < until;
    }

    /**
     * Returns the ids of all running cooldowns in category 2.
     */
    Set<Long> collectActive(long now) {
		Set<Long> result = new HashSet<>();
		for (Map.Entry<Long, Long> entry : expiryTimes.entrySet()) {
			if (now < entry.getValue()
					&& (int) (entry.getKey() >>> 32) == 2) {
				result.add(entry.getKey() & 0xFFFFFFFFL);
			}
		}
		return result;
	}

    long getExpiry(int type, long id) {
        Long until = expiryTimes.get(packKey(type, id));
		// Entries past their expiry but not yet removed still return their stored time.
		return until != null ? until : -1L;
	}

    void setExpiry(int type, long id, long until) {
		expiryTimes.put(packKey(type, id), until);
    }
}
