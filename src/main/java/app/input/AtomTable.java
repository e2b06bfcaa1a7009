package app.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atoms: X11's 68 predefined ones (PRIMARY = 1 … WM_TRANSIENT_FOR = 68), then those clients intern.
 */
public class AtomTable {
    private static final String[] PREDEFINED = {
            "PRIMARY", "SECONDARY", "ARC", "ATOM", "BITMAP", "CARDINAL", "COLORMAP", "CURSOR",
            "CUT_BUFFER0", "CUT_BUFFER1", "CUT_BUFFER2", "CUT_BUFFER3", "CUT_BUFFER4", "CUT_BUFFER5",
            "CUT_BUFFER6", "CUT_BUFFER7", "DRAWABLE", "FONT", "INTEGER", "PIXMAP", "POINT", "RECTANGLE",
            "RESOURCE_MANAGER", "RGB_COLOR_MAP", "RGB_BEST_MAP", "RGB_BLUE_MAP", "RGB_DEFAULT_MAP",
            "RGB_GRAY_MAP", "RGB_GREEN_MAP", "RGB_RED_MAP", "STRING", "VISUALID", "WINDOW", "WM_COMMAND",
            "WM_HINTS", "WM_CLIENT_MACHINE", "WM_ICON_NAME", "WM_ICON_SIZE", "WM_NAME", "WM_NORMAL_HINTS",
            "WM_SIZE_HINTS", "WM_ZOOM_HINTS", "MIN_SPACE", "NORM_SPACE", "MAX_SPACE", "END_SPACE",
            "SUPERSCRIPT_X", "SUPERSCRIPT_Y", "SUBSCRIPT_X", "SUBSCRIPT_Y", "UNDERLINE_POSITION",
            "UNDERLINE_THICKNESS", "STRIKEOUT_ASCENT", "STRIKEOUT_DESCENT", "ITALIC_ANGLE", "X_HEIGHT",
            "QUAD_WIDTH", "WEIGHT", "POINT_SIZE", "RESOLUTION", "COPYRIGHT", "NOTICE", "FONT_NAME",
            "FAMILY_NAME", "FULL_NAME", "CAP_HEIGHT", "WM_CLASS", "WM_TRANSIENT_FOR"
    };

    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    public AtomTable() {
        for (String name : PREDEFINED) {
            intern(name, false);
        }
    }

    /** The atom for name; 0 (None) when it does not exist and onlyIfExists is set. */
    public synchronized int intern(String name, boolean onlyIfExists) {
        Integer id = ids.get(name);
        if (id != null) {
            return id;
        }
        if (onlyIfExists) {
            return 0;
        }
        names.add(name);
        ids.put(name, names.size());
        return names.size();
    }

    /** The atom's name, or null for an unknown atom. */
    public synchronized String getName(int atom) {
        return atom >= 1 && atom <= names.size() ? names.get(atom - 1) : null;
    }

    public boolean exists(int atom) {
        return getName(atom) != null;
    }
}
