package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text colors, tooltip side choice and fitting of text lines into a measured width.
 */
public abstract class TextLayout {

    public static int getTextColor(int unitType, int stackable, boolean isSameItem, boolean isKey32, boolean isKey10) {
        if (stackable == 10) {
            return 16754688; // orange
        } else if (isKey10) {
            return 13087607; // gold
        } else if (unitType == 4) {
            return 6908415; // light blue
        } else if (unitType == 5) {
            return 65280; // green
        } else if (unitType == 6) {
            return 16777060; // yellow
        } else if (unitType == 7) {
            return 13087607; // gold
        } else if (unitType == 8) {
            return 16754688; // orange
        } else if (isKey32 || isSameItem) {
            return 6908265; // grey
        } else {
            return 16777215; // white
        }
    }

    static String ellipsize(String text, TextMeasurer measurer, int maxWidth) {
        if (fits(text, measurer, maxWidth)) {
            return text;
        }

        String res = text;
        while (res.length() > 1 && !fits(res.trim() + "...", measurer, maxWidth)) {
            res = res.substring(0, res.length() - 1);
        }
        return (res.trim() + "...");
    }

    public static boolean isLatin1(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return false;
            }
        }
        return true;
    }

    static boolean fits(String text, TextMeasurer measurer, int maxWidth) {
        return measurer.measure(text) <= maxWidth;
    }

    static String stripPrefix(String s) {
        if (s == null) {
            return null;
        }
        String res = s;
        while (res.startsWith("[") && res.length() >= 4 && res.charAt(3) == ']') {
            res = res.substring(4);
        }
        int i = res.indexOf('[');
        res = (i > 0 ? res.substring(0, i) : res).trim();
        return res.isEmpty() ? null : res;
    }

    public static boolean pickSide(float x, float w, float screenW, float dialogW, float position) {
        boolean right = x >= screenW / 2f;
        float rightOffset = computeOffset(x, w, screenW, dialogW, right);
        float leftOffset = computeOffset(x, w, screenW, dialogW, !right);
        if (position <= rightOffset) {
            return right;
        }
        if (position <= leftOffset) {
            return !right;
        }
        return rightOffset >= leftOffset ? right : !right;
    }

    public static float computeOffset(float x, float w, float screenW, float dialogW, boolean toRight) {
        float rawOffset = toRight ? screenW - dialogW - (x - w) : (x + w) - dialogW;
        return Math.min(w * 4f, Math.max(rawOffset, w * 2f));
    }

    public static String wrapText(String raw, int unitType, boolean isSockets, String title, TextMeasurer measurer, int maxWidth, int mode) {
        List<String> lines = new ArrayList<>();
        for (String line : raw.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        if (lines.isEmpty()) return "";

        boolean structured = lines.size() > 1 && (isSockets || unitType == 7 || unitType == 5 || unitType == 6 || unitType == 8);
        String info;
        String descLine = null;
        if (structured) {
            info = lines.get(lines.size() - 1);
            descLine = lines.get(lines.size() - 2);
        } else {
            info = String.join(" ", lines);
        }

        String cleanVendor = stripPrefix(title);
        int vendorIdx = (cleanVendor != null && !structured) ? info.indexOf(cleanVendor) : -1;

        switch (mode) {
            case 2:
                if (descLine != null) {
                    return ellipsize(info, measurer, maxWidth) + "\n" + ellipsize(descLine, measurer, maxWidth);
                }
                if (!fits(info, measurer, maxWidth) && vendorIdx >= 0) {
                    String before = info.substring(0, vendorIdx + cleanVendor.length()).trim();
                    String after = info.substring(vendorIdx + cleanVendor.length()).trim();

                    if (!fits(before, measurer, maxWidth)) {
                        before = cleanVendor;
                    }

                    return ellipsize(before, measurer, maxWidth) + (after.isEmpty() ? "" : "\n" + ellipsize(after, measurer, maxWidth));
                }
                return ellipsize(info, measurer, maxWidth);
            case 0:
                return ellipsize(info, measurer, maxWidth);
            default:
                if (fits(info, measurer, maxWidth)) return info;
                if (vendorIdx < 0) return ellipsize(info, measurer, maxWidth);
                String vendorLine = info.substring(vendorIdx).trim();
                if (fits(vendorLine, measurer, maxWidth)) return vendorLine;
                return ellipsize(cleanVendor, measurer, maxWidth);
        }
    }

    public interface TextMeasurer {
        int measure(String text);
    }

    /**
     * LRU cache (up to 64 entries) of wrapText results, keyed by all inputs except the measurer.
     */
    public static final class TextLayoutCache {
        private final LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry entry) {
                return size() > 64;
            }
        };

        public String layout(String title, int unitType, boolean isSockets, String longName,
                             TextMeasurer measurer, int maxWidth, int mode) {
            String key = title + '\u0001' + unitType + '\u0001' + isSockets + '\u0001'
                    + longName + '\u0001' + maxWidth + '\u0001' + mode;
            String cached = (String) cache.get(key);
            if (cached == null) {
                cached = wrapText(title, unitType, isSockets, longName, measurer, maxWidth, mode);
                cache.put(key, cached);
            }
            return cached;
        }
    }
}
