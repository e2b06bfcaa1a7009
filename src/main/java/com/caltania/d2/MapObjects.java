package com.caltania.d2;

import com.caltania.diablo2.BlobHeader;

import java.util.List;

/** The objects around the hero as the state record lists them (shrines are type codes 128 to 137). */
public final class MapObjects {
    private MapObjects() {
    }

    public static final class MapObject {
        public final long id;
        public final int typeCode, x, y;

        MapObject(long id, int typeCode, int x, int y) {
            this.id = id;
            this.typeCode = typeCode;
            this.x = x;
            this.y = y;
        }
    }

    /** The objects of a state record's object list; null without a list. */
    public static MapObject[] from(List<BlobHeader.TableEntry> objects) {
        if (objects == null) return null;
        MapObject[] out = new MapObject[objects.size()];
        for (int i = 0; i < out.length; i++) {
            BlobHeader.TableEntry e = objects.get(i);
            out[i] = new MapObject(e.id, e.type, e.x, e.y);
        }
        return out;
    }
}
