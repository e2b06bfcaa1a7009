/*
 * Checks whether a character save has resumable state, by passing the save file's size and
 * modification time, the canonical path of the active mod (or of the save directory), the
 * character name, the difficulty and one flag bit to ResumeManager.loadSnapshot. The snapshot is
 * read from the "d2resume" SharedPreferences through a store that can only load. hasResumeSave
 * reads the save from disk first, and resolveResumeName turns the snapshot's level into a string
 * through a LevelTable; in both, a null snapshot means no resume.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

abstract class SaveResolver {
   private static ResumeManager.SaveSnapshot buildResumeResult(Context context, File dir, SaveFiles.SaveInfo info, int difficulty) {
      // Missing arguments or resume being disabled in LaunchSettings give null, which callers
      // treat as no resume.
      if (dir != null && info != null && LaunchSettings.isResumeAllowed(context)) {
         ModIds.ModEntry mod = StoragePaths.activeMod(context);
         // Canonical paths let different spellings of the same directory produce the same key.
         String modDir = mod != null ? canonicalPath(mod.root) : canonicalPath(dir);
         // For a file that does not exist, File.length and lastModified both return 0.
         File sav = new File(StoragePaths.saveDir(context, dir), info.fileName + ".d2s");
         SharedPreferences prefs = context.getSharedPreferences("d2resume", Context.MODE_PRIVATE);
         // read-only store: writes and removals are ignored here
         return new ResumeManager(new ResumeManager.ResumeStore() {
            @Override
            public String load(String key) {
               return prefs.getString(key, null);
            }

            @Override
            public void save(String key, String value) {
            }

            @Override
            public void remove(String key) {
            }
         }).loadSnapshot(true, modDir, info.charName, difficulty, sav.length(), sav.lastModified(), (info.flags & 4) != 0);
      } else {
         return null;
      }
   }

   static boolean hasResumeSave(Context context, File dir, String charName, int difficulty) {
      if (dir != null && charName != null) {
         File sav = new File(StoragePaths.saveDir(context, dir), charName + ".d2s");
         // A null result from readSave reaches buildResumeResult, which then returns null, so the
         // method answers false.
         SaveFiles.SaveInfo info = SaveFiles.readSave(sav);
         return buildResumeResult(context, dir, info, difficulty) != null;
      } else {
         return false;
      }
   }

   /**
    * An IOException during canonicalization falls back to the absolute path, which is not
    * resolved.
    */
   static String canonicalPath(File file) {
      try {
         return file.getCanonicalPath();
      } catch (IOException e) {
         return file.getAbsolutePath();
      }
   }

   static String resolveResumeName(Context context, File dir, SaveFiles.SaveInfo info, int difficulty, LevelTable levels) {
      if (levels == null) {
         return null;
      } else {
         ResumeManager.SaveSnapshot snap = buildResumeResult(context, dir, info, difficulty);
         return snap == null ? null : levels.getString(snap.level);
      }
   }
}
