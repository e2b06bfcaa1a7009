/*
 * Reduces strings to characters in the range 0–255 so that each one can index a per-character
 * width table, and sums those widths for measuring.
 */
package com.caltania.diablo2;

abstract class TextSanitizer {
   /**
    * Entries line up by index with the lookup string in toAsciiSafe; both hold 12 items.
    */
   private static final String[] ASCII_REPLACEMENTS = new String[]{"\"", "\"", "\"", "'", "'", "'", "-", "-", ">", "<", "...", "="};

   // Keeps Latin-1 characters, maps common typographic punctuation to ASCII and replaces anything else with '?'.
   static String toAsciiSafe(String s) {
      int len = s.length();
      int i = 0;

      // Strings that are already in range are returned unchanged, without copying.
      while (i < len && s.charAt(i) <= 255) {
         i++;
      }

      if (i == len) {
         return s;
      } else {
         // The scanned prefix is copied once; for example, "a—b" copies "a", maps the dash to "-"
         // and returns "a-b".
         StringBuilder out = new StringBuilder(len + 8).append(s, 0, i);

         while (i < len) {
            char c = s.charAt(i);
            if (c <= 255) {
               out.append(c);
            } else {
               int idx = "“”„‚‘’–—→←…≡".indexOf(c);
               if (idx >= 0) {
                  out.append(ASCII_REPLACEMENTS[idx]);
               } else {
                  out.append("?");
                  // A surrogate pair becomes a single '?' because its low half is skipped.
                  if (Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
                     i++;
                  }
               }
            }

            i++;
         }

         return out.toString();
      }
   }

   /**
    * widths needs at least 256 entries, since sanitized characters can reach 255.
    */
   static int measureAsciiWidth(int[] widths, String s) {
      String safe = toAsciiSafe(s);
      int width = 0;

      for (int i = 0; i < safe.length(); i++) {
         width += widths[safe.charAt(i)];
      }

      return width;
   }
}
